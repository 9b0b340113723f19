/*
 * Keeps a process-wide tally of app events, one TimeSequence per event type, and persists it as
 * JSON in preferences. getInstance loads the stored copy on first use. incEvent records a
 * timestamp and writes the whole object back at most once a minute. Events recorded since the last
 * save stay only in memory until a later incEvent passes the one-minute check. toString reports
 * every event type in declaration order.
 */
package com.veldevel.Common.UsageStats;

import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Storage.PreferencesStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UsageStats {

    public enum Event {
        MQTT_PUBLISH,
        MQTT_SUBSCRIBE,
        MQTT_UNSUBSCRIBE,
        MQTT_PROCESS_NEW_INFO,
        MQTT_CONNECT,
        MQTT_DISCONNECT,
        MQTT_ERROR,

        REST_WRITE,
        REST_READ,
        REST_LOGIN,
        REST_ERROR,

        APPENGINE_WRITE,
        APPENGINE_READ,

        LOCATION_REQUEST,
        LOCATION_UPDATE,
        HANDLE_NEW_LOCATION,

        NEARBY_PLACES_FETCHED,
        FETCH_PUB_LOCATION,

        START_SCAN,
        STOP_SCAN,
        SCAN_RESULT
    }

    private static UsageStats instance;
    /**
     * Entries exist only for event types that have occurred at least once.
     */
    private Map<Event, TimeSequence> eventCounts = new HashMap<Event, TimeSequence>();
    private long timeStampLastBackup;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UsageStats getInstance() {
        if (instance == null) {
            instance = UsageStats.loadFromDisk();
        }
        return instance;
    }

    public synchronized void incEvent(Event e) {
        TimeSequence timeSequence = eventCounts.get(e);
        if (timeSequence == null) {
            timeSequence = new TimeSequence();
        }
        timeSequence.add();
        // The put is needed on the first occurrence, where the sequence was just created and is
        // not yet in the map.
        eventCounts.put(e, timeSequence);
        if (Utils.timePastSince(timeStampLastBackup) > TimeUnit.MINUTES.toMillis(1)) {
            timeStampLastBackup = Utils.currentTimestamp();
            saveToDisk();
        }
    }

    public synchronized String toString() {
        String res = "Event stats:\n";
        for (Event e : Event.values()) {
            TimeSequence ts = eventCounts.get(e);
            // "na" marks an event type that has never been recorded.
            String s = ts == null ? "na" : ts.toString();
            res += "\n" + e.toString() + " - " + s + "\n";
        }
        return res;
    }


    private UsageStats() {
    }

    private static UsageStats loadFromDisk() {
        String wire = PreferencesStorage.getString(Constants.prefsUsageStats, "");
        // An absent or empty stored value yields a fresh, empty instance.
        return wire != null && !wire.equals("") ? JsonHelper.fromJson(wire, UsageStats.class) : new UsageStats();
    }

    private void saveToDisk() {
        PreferencesStorage.putString(Constants.prefsUsageStats, JsonHelper.toJson(this));
    }

}
