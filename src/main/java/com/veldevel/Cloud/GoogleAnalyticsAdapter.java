/*
 * Reports screen views and events to Google Analytics through App.getDefaultTracker, or only to
 * logcat in debuggable builds. Each real report sends two hits: the event or screen view itself,
 * and a second event. That second event's category is the user identifier and its action is a
 * multi-line text with the time, the online state and the event or screen. reportScreen and the
 * String overload of reportEvent both increment the shared numReports counter, which decides when
 * the agent and location are added to that text.
 */
package com.veldevel.Cloud;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldevel.Common.App;
import com.veldevel.Common.Utils;

import java.util.Date;

public class GoogleAnalyticsAdapter {

    //TODO -- thread safe
    private static int numReports = 0;

    /**
     * Real hits are sent only when the build is not debuggable; otherwise the call just logs
     * "(mock)".
     */
    private static boolean doReport(){
        return !Utils.isDebuggable();
    }

    /**
     * The Activity overloads end in the String overload, so every event shares its counting and
     * logging.
     */
    @SuppressWarnings("deprecation")
    public static void reportEvent(Activity activity, String category, String action) {
        reportEvent(activity, category, action, 0);
    }

    @SuppressWarnings("deprecation")
    public static void reportEvent(Activity activity, String category, String action,
                                   long value) {
        // A null activity gives the label "NotActivity"; any other activity gives its class's
        // simple name.
        String label = activity != null ? activity.getClass().getSimpleName() : "NotActivity";
        reportEvent(label, category, action, value);
    }

    @SuppressWarnings("deprecation")
    public static void reportEvent(String label, String category, String action,
                                   long value) {
        numReports++;
        boolean reportToGA = doReport();

        Log.i(label, "(GA) Reporting event: " + category + " / " + action
                + (reportToGA ? " (real)" : " (mock)"));

        if (reportToGA) {

            App.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());

            String user = Utils.getUserIdentifier();
            String time = "Time: " + new Date().toString();
            String extraLogging = time
                    + "\nCategory: " + category
                    + "\nAction: " + action
                    + "\nOnline: " + Utils.isOnline();

            // Agent and location are attached to every tenth report only
            if (numReports % 10 == 1){
                // The counter is incremented before this check, so it passes on reports 1, 11, 21
                // and so on, with screen views counted too.
                String agent = "\nAgent: " + Utils.getAgent();
                String loc = "\nLocation: " + Utils.getMapLinkWithUserLocation();

                extraLogging += agent + loc;
            }

            App.getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(user)
                            .setAction(extraLogging)
                            .setLabel(label)
                            .setValue(value)
                            .build()
            );
        }
    }




    /**
     * Needs a non-null activity, since its class name is read without a check. The follow-up event
     * uses the label "screen view" and the value 0.
     */
    @SuppressWarnings("deprecation")
    public static void reportScreen(Activity activity) {
        numReports++;
        boolean reportToGA = doReport();
        String className = activity.getClass().getSimpleName();
        Log.i(className, "(GA) onCreate " + (reportToGA ? "(real)" : "(mock)"));

        if (reportToGA) {
            Tracker t = App.getDefaultTracker();
            // The screen name stays set on the shared tracker, so it also applies to later hits
            // sent through it.
            t.setScreenName(className);
            t.send(new HitBuilders.ScreenViewBuilder().build());

            String user = Utils.getUserIdentifier();
            String time = "Time: " + new Date().toString();
            String extraLogging = time
                    + "\nScreen: " + className
                    + "\nOnline: " + Utils.isOnline();

            if (numReports % 10 == 1){
                String agent = "\nAgent: " + Utils.getAgent();
                String loc = "\nLocation: " + Utils.getMapLinkWithUserLocation();

                extraLogging += agent + loc;
            }

            App.getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(user)
                            .setAction(extraLogging)
                            .setLabel("screen view")
                            .setValue(0)
                            .build()
            );
        }
    }
}
