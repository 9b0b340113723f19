/*
 * Turns a day's events from the timeline API into tiles, and gives calendar helpers for the
 * current day, moving one day forward or back, and comparing days. The fragment calls createTiles
 * from a background task.
 */
package com.veldevel.UI.Timeline;

import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.TimeLine.TimeLineApi;
import com.veldevel.TimeLine.TimeLineApiImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TimeLineViewController
{
    private static final String TAG = TimeLineViewController.class.getName();

    private static TimeLineViewController instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static TimeLineViewController getInstance()
    {
        if (instance == null)
        {
            instance = new TimeLineViewController();
        }

        return instance;
    }

    /**
     * Passes null as the second argument and the given verbosity to the API. It keeps the API's
     * event order and makes one tile per event, each with the same callback.
     */
    public List<TimeLineTile> createTiles(Calendar displayedDay, TimeLineApi.Verbosity verbosity,
                                          TimeLineCallBack timeLineCallBack)
    {
        List<TimeLineTile> result = new ArrayList<TimeLineTile>();

        // Create events first

        List<TimeLineEvent> eventList = TimeLineApiImpl.getInstance().getDailyEvents(displayedDay, null, verbosity);

        for (TimeLineEvent timeLineEvent : eventList)
        {
            result.add(new TimeLineTile(timeLineEvent, timeLineCallBack));
        }

        return result;
    }

    /**
     * Uses the default time zone and locale and the current instant, so the result includes the
     * time of day.
     */
    public static Calendar getCurrentDay()
    {
        Calendar result = new GregorianCalendar();
        result.setTimeInMillis(System.currentTimeMillis());
        return result;
    }

    /**
     * Works on a clone, so the caller's calendar does not change. Adding one day carries into the
     * year, so the last day of a year becomes the first day of the next.
     */
    public static Calendar tomorrow(Calendar day)
    {
        Calendar result = (Calendar) day.clone();
        result.add(Calendar.DAY_OF_YEAR, 1);
        return result;
    }

    /**
     * Same as tomorrow but one day back; the clone leaves the argument as it was.
     */
    public static Calendar yesterday(Calendar day)
    {
        Calendar result = (Calendar) day.clone();
        result.add(Calendar.DAY_OF_YEAR, -1);
        return result;
    }

    /**
     * Compares only the year and the day of the year, so two instants on the same calendar day
     * match whatever their times.
     */
    public static boolean sameDay(Calendar day0, Calendar day1)
    {
        return day0.get(Calendar.YEAR) == day1.get(Calendar.YEAR) &&
            day0.get(Calendar.DAY_OF_YEAR) == day1.get(Calendar.DAY_OF_YEAR);
    }
}
