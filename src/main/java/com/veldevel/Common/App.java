package com.veldevel.Common;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.veldevel.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

//generic class for accessing application resources from any activity
public class App extends Application {

    /**
     * Reports the exception, then hands it to the previous default handler so the usual crash
     * handling still runs, even when reporting throws.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                Assertions.uncaughtException(ex);
            } finally {
                // Null where no handler was set before ours (a plain JVM).
                if (defaultUEH != null) defaultUEH.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so this captures the handler that was in
     * place before ours.
     */
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    public App() {
        super();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }
    /**
     * Null until onCreate, so static users must not run before that.
     */
    private static Context context;
    private static Tracker tracker;
    private static InteractionState currentInteractionState = InteractionState.BACKGROUND;
    private static MotionState currentMotionState = MotionState.MOVING;
    private static boolean serviceRunning = false;

    // Holds last timestamp time when device was moving.
    private static long lastMovedTimestamp;

    // one of two states: foreground app vs background app
    public static enum InteractionState {
        FOREGROUND,
        BACKGROUND;
    }

    // moving, or still during daytime or nighttime
    public static enum MotionState {
        MOVING,
        STILL_DAYTIME,
        STILL_NIGHTTIME;
    }

    // Needed only because we need to use multidex.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = this;
    }

    public static Context getContext() {
        return App.context;
    }

    /**
     * Builds the tracker once. It needs context, so it must not be called before onCreate. The
     * client id is set again on every call, so it follows the current user identifier.
     */
    public synchronized static Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        tracker.setClientId(Utils.getUserIdentifier());
        return tracker;
    }

    public static InteractionState getCurrentInteractionState() {
        return currentInteractionState;
    }

    public static void setCurrentInteractionState(InteractionState current) {
        currentInteractionState = current;
    }

    public static MotionState getCurrentMotionState() {
        return currentMotionState;
    }

    private static void setCurrentMotionState(MotionState current) {
        currentMotionState = current;
    }

    // shared business logic for motion detection:
    // a reported move sets MOVING; after 3 minutes without moves the state becomes still (daytime 8-22 or nighttime).
    public static void updateMotionState(boolean receivedLocationUpdate) {
        if (receivedLocationUpdate) {
            lastMovedTimestamp = Utils.currentTimestamp();
            setCurrentMotionState(MotionState.MOVING);
        } else if (MotionState.MOVING == App.getCurrentMotionState()) {
            if(Utils.timePastSince(lastMovedTimestamp) > TimeUnit.MINUTES.toMillis(3)) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                boolean daytime = hour >= 8 && hour <= 22;
                setCurrentMotionState(daytime ? MotionState.STILL_DAYTIME : MotionState.STILL_NIGHTTIME);
            }
        }
    }

    public static boolean getServiceRunning() {
        return serviceRunning;
    }
    public static void setServiceRunning(final boolean state) {
        serviceRunning = state;
    }
}
