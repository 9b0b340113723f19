package com.veldevel.TimeLine;

import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.UI.Misc.PubActions;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public interface TimeLineApi {
    /**
     * Ordered from most filtered (V_MIN) to raw events plus photos (V_MAX).
     */
    enum Verbosity {V_MIN, V_1, V_2, V_MAX}

    boolean isTimeLineIncognito();
    void setTimeLineIncognito(boolean timeLineIncognito);

    void addEvent(PubId pubId, PubActions.Type pubAction);
    void addEvent(TimeLineEvent timeLineEvent);

    //return events that corresponds [startMs, endMs], without those whose action is in actionsFilter (null keeps all)
    List<TimeLineEvent> getEventsInInterval(long startMs, long endMs, Set<PubActions.Type> actionsFilter, Verbosity verbosity);
    /**
     * Covers the calendar day that contains calendar.
     */
    List<TimeLineEvent> getDailyEvents(Calendar calendar, Set<PubActions.Type> actionsFilter, Verbosity verbosity);
}
