/*
 * Holds one day's events and mirrors them to preferences storage as JSON under a per-day key, with
 * a separate key prefix for testing. Construction loads the stored list, and every add or clear
 * rewrites the whole day. Adding a PubEvent for a personal pub also raises that pub's personal
 * ranking.
 */
package com.veldevel.TimeLine;

import com.google.gson.Gson;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Storage.CombinedRanking;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.List;

public class SingleDayEvents {
    private static String TAG =SingleDayEvents.class.getName();

    private List<TimeLineEvent> dayEvents = new ArrayList<>();
    boolean testingInstance=false;
    /**
     * Written into the JSON and compared on load, so a record read from this day's key must carry
     * the same day number.
     */
    long daySinceEpoch=0;

    public SingleDayEvents(long daySinceEpoch) {
        this.testingInstance=false;
        this.daySinceEpoch = daySinceEpoch;

        loadFromPersistentMemory();
    }

    public SingleDayEvents(long daySinceEpoch, boolean testingInstance) {
        this.testingInstance=testingInstance;
        this.daySinceEpoch = daySinceEpoch;

        loadFromPersistentMemory();
    }

    protected void clear() {
        dayEvents.clear();
        saveToPersistentMemory();
    }

    protected void addEvent(TimeLineEvent timeLineEvent) {
        dayEvents.add(timeLineEvent);
        if (timeLineEvent instanceof PubEvent) {
            // The ranking is raised only when the id resolves to a personal pub; other pub events
            // are stored without it.
            Pub pub = Controller.api().lookupPersonalPubById(((PubEvent) timeLineEvent).getPubId(), true);
            if (pub != null) {
                CombinedRanking.getInstance().incPersonalRankingForVisit(pub);
            }
        }

        // The whole list is rewritten on each add, so storage cost grows with the number of events
        // that day.
        saveToPersistentMemory();
    }

    public List<TimeLineEvent> getEventsInInterval(long startMs, long endMs) {
        List<TimeLineEvent> result = new ArrayList<>();
        for(TimeLineEvent event: dayEvents) {
            // Both bounds are inclusive, so an event exactly at endMs is returned, and the stored
            // order is kept.
            if(event.getEnterTimestampInMs() >= startMs && event.getEnterTimestampInMs() <= endMs) {
                result.add(event);
            }
        }

        return result;
    }

    private void saveToPersistentMemory() {
        PreferencesStorage.putString(getName(), toJson());
    }

    private String getName() {
        // Example: day 19000 in testing mode maps to the key
        // prefsTimeLineDailyEvent_TESTING_DAY_19000.
        return testingInstance? ("prefsTimeLineDailyEvent_TESTING_DAY_"+daySinceEpoch) : ("prefsTimeLineDailyEvent_DAY_"+daySinceEpoch);
    }

    private void loadFromPersistentMemory() {
        String wire=PreferencesStorage.getString(getName(), "");

        if(wire != null) {
            SingleDayEvents stored =fromJson(wire);
            // If nothing decodes, dayEvents keeps its starting empty list.
            if(stored!=null) {
                Assertions.checkState(stored.daySinceEpoch == this.daySinceEpoch, "");
                // Copies the stored events into a new list owned by this object.
                dayEvents=new ArrayList<>(stored.dayEvents);
            }
        }
        else {
            dayEvents.clear();
        }
    }

    private String toJson() {
        return getGson().toJson(this, SingleDayEvents.class);

    }
    private static SingleDayEvents fromJson(String wire) {
        return getGson().fromJson(wire, SingleDayEvents.class);
    }

    private static Gson getGson() {
        return GsonHelper.getCustomGson();
    }
}
