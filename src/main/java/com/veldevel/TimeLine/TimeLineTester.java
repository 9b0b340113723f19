/*
 * Self-check routines for the timeline: test runs three suites in turn and returns true only when
 * every one passes. The storage suites add beacon events at fixed millisecond offsets from time
 * zero and compare event counts over day-long intervals. The location-filter suites build short
 * PubEvent lists and check how many survive LocationFilter.filterLocations. Each check logs an
 * error and returns false at its first mismatch, and the storage suites change persisted day data
 * as they run.
 */
package com.veldevel.TimeLine;

import android.util.Log;

import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.TimeLine.Events.MorningEvent;
import com.veldevel.TimeLine.Events.OutgoingCallEvent;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeLineTester {
    private static final String TAG = TimeLineTester.class.getName();
    /**
     * One day is 86,400,000 ms, so TEN_DAYS_MS is 864,000,000 ms and the interval from TEN_DAYS_MS
     * to TEN_DAYS_MS + ONE_DAY_MS spans day 10 counted from time zero.
     */
    private final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
    private final long TEN_DAYS_MS = 10 * ONE_DAY_MS;

    public boolean test() {
        // && short-circuits, so a failing suite stops the later suites from running.
        return testDayEvents() && allDayEventsTest() && LocationFilterTester();
    }

    private boolean testDayEvents() {
        // Day index 10 lines up with TEN_DAYS_MS, so pe0 at TEN_DAYS_MS + 50 falls inside this
        // day.
        final int DAY_0 = 10;
        boolean isSucccess = false;
        SingleDayEvents dayEvents = new SingleDayEvents(DAY_0, true);
        PubEvent pe0 = new PubEvent(TEN_DAYS_MS + 50, PubId.makeBeaconId("456"));
        // Clear snippet
        {
            // Clearing first lets the count checks start from zero, whatever earlier runs left in
            // storage.
            dayEvents.clear();
            List<TimeLineEvent> events = dayEvents.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS);
            if (events.size() != 0) {
                Log.e(TAG, "DayEvents clear test failed");
                return isSucccess;
            }
        }

        // One event test snippet
        {
            dayEvents.addEvent(pe0);
            if (dayEvents.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS).size() != 1) {
                Log.e(TAG, "DayEvents add single event test failed");
                return isSucccess;
            }
        }

        SingleDayEvents dayEvents1;
        // Persistent write read snippet
        {
            // A second instance for the same day must report the event added through the first, so
            // the add has to reach storage that a new instance reads.
            dayEvents1 = new SingleDayEvents(DAY_0, true);
            if (dayEvents1.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS).size() != 1) {
                Log.e(TAG, "DayEvents persistent memory test failed");
                return isSucccess;
            }
        }

        // Clear restart snippet
        {
            // Clearing through the second instance must also empty the day, which leaves storage
            // as it was before the test.
            dayEvents1.clear();
            List<TimeLineEvent> events = dayEvents1.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS);
            Log.i(TAG, "test clear");
            if (events.size() != 0) {
                Log.e(TAG, "DayEvents clear test failed");
                return isSucccess;
            }
        }
        isSucccess = true;
        return isSucccess;
    }

    private boolean allDayEventsTest() {
        PubEvent peDay10 = new PubEvent(TEN_DAYS_MS + 50, PubId.makeBeaconId("456"));
        PubEvent peDay0 = new PubEvent(50, PubId.makeBeaconId("123"));
        // The checks compare counts before and after each add instead of absolute counts, because
        // the testing instance may already hold events.
        AllDayEvents allDayEvents = AllDayEvents.getTestingInstance();

        // Test snippet add event for one day
        {
            int eventsInDay10Pre = allDayEvents.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS).size();
            allDayEvents.addEvent(peDay10);
            int eventsInDay10Post = allDayEvents.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS).size();
            if (eventsInDay10Post != eventsInDay10Pre + 1) {
                Log.e(TAG, "AllDayEvents failed add event.");
                return false;
            }
        }

        // Test snippet add event for two different days
        {
            int eventsInDay10Pre = allDayEvents.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS).size();
            int eventsIn10DaysPre = allDayEvents.getEventsInInterval(0, TEN_DAYS_MS + ONE_DAY_MS).size();
            // peDay0 at 50 ms lies outside the day-10 interval but inside the range from 0 to
            // TEN_DAYS_MS + ONE_DAY_MS, so the day-10 count should rise by one and the wide count
            // by two.
            allDayEvents.addEvent(peDay0);
            // peDay10 is added again here and below, and each add must raise the count by one.
            // Equal events are expected to be stored again, not merged.
            allDayEvents.addEvent(peDay10);
            int eventsInDay10Post = allDayEvents.getEventsInInterval(TEN_DAYS_MS, TEN_DAYS_MS + ONE_DAY_MS).size();
            int eventsIn10DaysPost = allDayEvents.getEventsInInterval(0, TEN_DAYS_MS + ONE_DAY_MS).size();
            if (eventsInDay10Post != eventsInDay10Pre + 1) {
                Log.e(TAG, "AllDayEvents failed add event different day 0. Pre: " + eventsInDay10Pre + " Post: " + eventsInDay10Post);
                return false;
            }
            if (eventsIn10DaysPost != eventsIn10DaysPre + 2) {
                Log.e(TAG, "AllDayEvents failed add event different day 1. Pre: " + eventsIn10DaysPre + " Post: " + eventsIn10DaysPost);
                return false;
            }
        }

        // Test snippet using calendar
        {
            int eventsInDay10Pre;
            int eventsInDay10Post;
            // Calendar.getInstance uses the default time zone. The check asks getDailyEvents for
            // the day containing TEN_DAYS_MS + 10 and expects the third add of peDay10 to be
            // counted there.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(TEN_DAYS_MS + 10); // same day
            eventsInDay10Pre = allDayEvents.getDailyEvents(c).size();
            allDayEvents.addEvent(peDay10);
            eventsInDay10Post = allDayEvents.getDailyEvents(c).size();
            if (eventsInDay10Post != eventsInDay10Pre + 1) {
                Log.e(TAG, "AllDayEvents failed get DailyEvents using calendar.");
                return false;
            }
        }

        return true;
    }

    private PubId makePubId(double lat, double lng) {
        PlaceLocation pl =  new PlaceLocation(lat, lng, "Street", "City", "Country");
        return PubId.makeGeoId(pl);
    }

    private boolean LocationFilterTester() {
        // The two geo ids are about 16 m apart, and testLocationFilter3 expects a visit to the
        // neighbor to leave the result unchanged.
        PubId homePubId = makePubId(37.318181, -122.011753);
        PubId neighborPubId = makePubId(37.318202, -122.011574);
        return testLocationFilter1(homePubId) && testLocationFilter2(homePubId) && testLocationFilter3(homePubId, neighborPubId) && testLocationFilter4(homePubId);
    }

    // Don't filter a single location
    private boolean testLocationFilter1(PubId homePubId) {
        // Two home events 300,000 ms (5 minutes) apart are expected to produce an empty result;
        // every filter test passes null as the second argument.
        LocationFilter l = new LocationFilter();
        PubEvent peHomeBase = new PubEvent(0, homePubId);
        PubEvent peHomeFirst = new PubEvent(5 * 60 * 1000, homePubId);
        List<TimeLineEvent> rawEvents = new ArrayList<>();
        rawEvents.add(peHomeBase);
        rawEvents.add(peHomeFirst);

        List<TimeLineEvent> filtered = l.filterLocations(rawEvents, null);
        return filtered.size() == 0;
    }

    // Filter consecutive
    private boolean testLocationFilter2(PubId homePubId) {
        // Adding a third home event at 660,000 ms (11 minutes) must leave exactly one event.
        LocationFilter l = new LocationFilter();
        PubEvent peHomeBase = new PubEvent(0, homePubId);
        PubEvent peHomeFirst = new PubEvent(5 * 60 * 1000, homePubId);
        PubEvent peHomeSecond = new PubEvent(11 * 60 * 1000, homePubId);
        List<TimeLineEvent> rawEvents = new ArrayList<>();
        rawEvents.add(peHomeBase);
        rawEvents.add(peHomeFirst);
        rawEvents.add(peHomeSecond);
        List<TimeLineEvent> filtered = l.filterLocations(rawEvents, null);
        return filtered.size() == 1;
    }

    // Filter consecutive separated by one neighbor event
    private boolean testLocationFilter3(PubId homePubId, PubId neighborPubId) {
        LocationFilter l = new LocationFilter();
        PubEvent peHomeBase = new PubEvent(0, homePubId);
        PubEvent peHomeFirst = new PubEvent(5 * 60 * 1000, homePubId);
        // The neighbor event shares the 5-minute timestamp with peHomeFirst and is inserted just
        // before it, yet the expected count of one is the same as in testLocationFilter2.
        PubEvent neighborFirst = new PubEvent(5 * 60 * 1000, neighborPubId);
        PubEvent peHomeSecond = new PubEvent(11 * 60 * 1000, homePubId);
        List<TimeLineEvent> rawEvents = new ArrayList<>();
        rawEvents.add(peHomeBase);
        rawEvents.add(neighborFirst);
        rawEvents.add(peHomeFirst);
        rawEvents.add(peHomeSecond);
        List<TimeLineEvent> filtered = l.filterLocations(rawEvents, null);
        for (TimeLineEvent e : filtered) {
            Log.i(TAG, "event:" + e.toString());
        }
        return filtered.size() == 1;
    }

    // Filter consecutive with non-physical presence event separating them
    private boolean testLocationFilter4(PubId homePubId) {
        LocationFilter l = new LocationFilter();
        PubEvent peHomeBase = new PubEvent(0, homePubId);
        PubEvent peHomeFirst = new PubEvent(5 * 60 * 1000, homePubId);
        PubEvent peHomeSecond = new PubEvent(11 * 60 * 1000, homePubId);
        List<TimeLineEvent> rawEvents = new ArrayList<>();
        rawEvents.add(peHomeBase);
        // The call at 50 ms and the morning event at 100 ms carry no physical-presence action.
        // With them between the home events, three events are expected out, against one in
        // testLocationFilter2 where they are absent.
        rawEvents.add(new OutgoingCallEvent(50, "5555550100"));
        rawEvents.add(new MorningEvent(100));
        rawEvents.add(peHomeFirst);
        rawEvents.add(peHomeSecond);
        List<TimeLineEvent> filtered = l.filterLocations(rawEvents, null);
        return  filtered.size() == 3;
    }
}
