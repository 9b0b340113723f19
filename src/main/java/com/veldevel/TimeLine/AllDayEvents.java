/*
 * Stores and reads timeline events in buckets of whole days since the epoch, each bucket backed by
 * a SingleDayEvents that loads and saves itself. A write goes to the bucket of the event's enter
 * time. An interval read walks every bucket from the start's day to the end's day and joins each
 * bucket's in-range events. One shared instance is kept, and asking for the other testing mode
 * replaces it, so testing and normal buckets live under separate storage names.
 */
package com.veldevel.TimeLine;

import com.veldevel.TimeLine.Events.TimeLineEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AllDayEvents {
    private static String TAG = AllDayEvents.class.getName();
    private static AllDayEvents instance = null;
    private static boolean testingInstance=false;
    /**
     * Days are counted by integer division of epoch milliseconds by this value, so buckets split
     * at UTC midnight, not at local midnight.
     */
    private long DAY_IN_MS = 24 * 60 * 60 * 1000;

    private AllDayEvents(boolean testingInstance) {
        this.testingInstance=testingInstance;
    }

    public static AllDayEvents getInstance() {
        return getInstance(false);
    }
    public static AllDayEvents getTestingInstance() {
        return getInstance(true);
    }

    public synchronized List<TimeLineEvent> getDailyEvents(Calendar day) {
        Calendar lastMidnight = (Calendar)day.clone();
        lastMidnight.set(Calendar.HOUR_OF_DAY, 0);
        lastMidnight.set(Calendar.MINUTE, 0);
        lastMidnight.set(Calendar.SECOND, 0);
        lastMidnight.set(Calendar.MILLISECOND, 0);

        long lastMidnightInMs = lastMidnight.getTimeInMillis();
        // The local-day window can straddle two UTC buckets; getEventsInInterval reads both, and
        // the end bound is inclusive.
        return getEventsInInterval(lastMidnightInMs, lastMidnightInMs + DAY_IN_MS);
    }

    public List<TimeLineEvent> getEventsInInterval(long startMs, long endMs) {
        long firstDay = daysSinceEpoch(startMs);
        long lastDay = daysSinceEpoch(endMs);

        List<TimeLineEvent> result = new ArrayList<>();
        // Both end days are included: a start at 1.5 days and an end at 2.2 days read buckets 1
        // and 2.
        for(long day = firstDay; day <= lastDay; ++day) {
            SingleDayEvents singleDayEvents = getDayEvents(day);
            result.addAll(singleDayEvents.getEventsInInterval(startMs, endMs));
        }

        return result;
    }


    public synchronized void addEvent(TimeLineEvent timeLineEvent) {
        long daysFromEpoch = daysSinceEpoch(timeLineEvent.getEnterTimestampInMs());

        SingleDayEvents dayEvents = getDayEvents(daysFromEpoch);
        dayEvents.addEvent(timeLineEvent);
    }

    private SingleDayEvents getDayEvents(long daysSinceEpoch) {
        // Each call builds a fresh bucket that reloads from storage, so no bucket is cached
        // between calls.
        return new SingleDayEvents(daysSinceEpoch, testingInstance);
    }

    private static AllDayEvents getInstance(boolean testingInstance) {
        // A request in the other mode discards the current instance instead of keeping one per
        // mode.
        if(instance == null || AllDayEvents.testingInstance!=testingInstance) {
            instance=new AllDayEvents(testingInstance);
        }

        return instance;
    }

    private long daysSinceEpoch(long timeInMs) {
        return timeInMs / DAY_IN_MS;
    }
}
