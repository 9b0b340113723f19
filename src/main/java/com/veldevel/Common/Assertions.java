/*
 * Runtime checks that report failures instead of throwing. Every public check funnels into
 * failIfFalse, which logs to CloudLogger and records an error in EngagementScore. On debuggable
 * builds it also emails the team, unless the device is plugged in over USB, and writes to logcat.
 * Overload pairs take the message and the value in either order. uncaughtException follows the
 * same reporting path for crashes.
 */
package com.veldevel.Common;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;

import com.veldevel.Cloud.CloudLogger;

public class Assertions {

    private static final String TAG = Assertions.class.getName();

    public static void checkState(boolean state, final String what) {
        // The message is built even when the check passes; checkState(false, "ready") reports
        // "ready is false".
        failIfFalse(state, what + " is false");
    }

    public static void checkState(final String what, boolean state) {
        checkState(state, what);
    }

    public static void assertNotNull(final Object o, final String what) {
        failIfFalse(o != null, what + " is null");
    }

    public static void assertNotNull(final String what, final Object o) {
        assertNotNull(o, what);
    }

    public static void assertNull(final Object o, final String what) {
        failIfFalse(o == null, what + " should be null");
    }

    public static void assertNull(final String what, final Object o) {
        assertNull(o, what);
    }

    public static void failed(final String what) {
        failIfFalse(false, what);
    }

    /**
     * A thread without a Looper gets null from myLooper, which differs from the main looper, so
     * such a thread passes.
     */
    public static void checkNotOnUiThread() {
        // Thread should not be UI thread.
        failIfFalse(Looper.myLooper() != Looper.getMainLooper(), "On UI thread unintentionally");
    }

    public static void uncaughtException(Throwable ex) {
        String trace = Log.getStackTraceString(ex);

        CloudLogger.logError("Exception", trace);
        EngagementScore.reportError();
        if (isDebuggable()) {
            if (Utils.isPlugged() != Utils.PlugType.USB) {
                Utils.sendEmailToPoloTeam("Uncaught exception", trace);
            }
            Log.e(TAG, "Uncaught exception: " + trace);
        }
    }

    // Logs the failure; on debuggable builds also emails the team (unless plugged via USB) and logs locally.
    // Does not throw - can be used in production code.
    private static void failIfFalse(boolean val, String msg) {
        if (!val) {
            CloudLogger.logError("Assertion", msg);
            EngagementScore.reportError();
            if (isDebuggable()) {
                // The new Exception captures the stack at the failing check, so the report shows
                // who called it.
                String assertionInfo = msg + " stacktrace: " + Log.getStackTraceString(new Exception());
                if (Utils.isPlugged() != Utils.PlugType.USB) {
                    Utils.sendEmailToPoloTeam("Assertion failed", assertionInfo);
                }
                Log.e(TAG, assertionInfo);
            }
        }
    }

    public static boolean isDebuggable() {
        // Reads FLAG_DEBUGGABLE from the application info, so App.getContext must already be set
        // by App.onCreate.
        return (0 != (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
