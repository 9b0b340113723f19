/*
 * Turns raw physical-presence sightings into timeline presence events by running a per-place state
 * machine over the events in list order. Every other event passes through unchanged. Each sighting
 * first drops places not seen for too long, then records itself, then promotes places that have
 * stayed long enough or are personal places, appending one presence event per promotion. The three
 * maps share the same keys and are added to and removed from together, while currentTimeStampInMs
 * carries the sighting time into setPlaceSeenInState. filterLocations resets all state first, so
 * one instance can be reused across calls.
 */
package com.veldevel.TimeLine;

import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.UI.Misc.PubActions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationFilter {
    private static String TAG = LocationFilter.class.getName();

    /**
     * A possibly occupied place must have been seen over a span longer than this, measured from
     * first to last sighting, before it is promoted.
     */
    protected static final long POSSIBLY_OCCUPIED_TO_OCCUPIED_IN_MS = 10 * 60 * 1000;

    protected static final long POSSIBLY_OCCUPIED_TO_OCCUPIED_FOR_PERSONAL_PUB_MS = 30 * 1000;
    /**
     * A possibly occupied place is dropped once the next sighting of any place comes more than
     * this long after its own last sighting.
     */
    protected static final long POSSIBLY_OCCUPIED_TO_ABANDONED_IN_MS = 10 * 60 * 1000;
    /**
     * An occupied place gets a longer grace period than a possibly occupied one before it is
     * dropped.
     */
    protected static final long OCCUPIED_TO_ABANDONED_IN_MS = 30 * 60 * 1000;

    private Map<PubId, PlaceState> placeStateMap;
    private Map<PubId, Long> firstSeenInStateInMsMap;
    private Map<PubId, Long> lastSeenInStateInMsMap;
    private long currentTimeStampInMs;

    private List<TimeLineEvent> filteredEvents;
    private Set<PubId> personalPlacesPubId;

    /**
     * A place absent from the maps counts as not present, and its first sighting adds it as
     * POSSIBLY_OCCUPIED.
     */
    public enum PlaceState {POSSIBLY_OCCUPIED, OCCUPIED};

    public List<TimeLineEvent> filterLocations(List<TimeLineEvent> eventList,Collection<Pub> personalPubs) {
        this.placeStateMap = new HashMap<PubId, PlaceState>();
        this.lastSeenInStateInMsMap = new HashMap<PubId, Long>();
        this.firstSeenInStateInMsMap = new HashMap<PubId, Long>();
        this.filteredEvents = new ArrayList<TimeLineEvent>();
        this.personalPlacesPubId = new HashSet<PubId>();
        if(personalPubs != null) {
            for(Pub pub : personalPubs) {
                // Only Place personal pubs are kept; they are promoted on their first sighting,
                // with no wait.
                if (pub instanceof Place) {
                    personalPlacesPubId.add(pub.getId());
                }
            }
        }

        for (TimeLineEvent timeLineEvent : eventList) {
            // Anything other than a physical-presence PubEvent is copied straight to the output at
            // its position in the list.
            if(!((timeLineEvent instanceof PubEvent) && (((PubEvent) timeLineEvent).getActionType() == PubActions.Type.PHYSICAL_PRESENCE))) {
                filteredEvents.add(timeLineEvent);
                continue;
            }

            addEvent((PubEvent) timeLineEvent);
        }
        // The output holds the passed-through events and the promotion events in the order they
        // were produced; the raw sightings themselves are not included.
        return new ArrayList<>(filteredEvents);
    }

    private void addEvent(PubEvent pubEvent) {
        long currentTimeInMs = pubEvent.getEnterTimestampInMs();

        this.currentTimeStampInMs = pubEvent.getEnterTimestampInMs();

        // Expiry runs with the new sighting's time before that sighting is recorded, so a place
        // that returns after a long gap starts over as POSSIBLY_OCCUPIED instead of stretching its
        // old span.
        downGradeTimeLineState(currentTimeInMs);

        PlaceState placeState = placeStateMap.get(pubEvent.getPubId());
        if(placeState == null) {
            setPlaceSeenInState(pubEvent.getPubId(), null, PlaceState.POSSIBLY_OCCUPIED);
        }
        else {
            setPlaceSeenInState(pubEvent.getPubId(), placeState, placeState);
        }

        upGradeTimeLineState();
    }

    private void upGradeTimeLineState() {
        Set<PubId> allPlaces = placeStateMap.keySet();
        // Iterating the live key set works because setPlaceSeenInState only replaces the values of
        // keys already in the map and never adds or removes any.
        for(PubId pubId: allPlaces) {
            long timeInPlaceInMs = getTimeInPlaceInMs(pubId);
            PlaceState placeState = placeStateMap.get(pubId);
            boolean upGradePossibleToOccupied=false;
            // Example: sightings at 0, 6 and 11 minutes give an 11-minute span at the third one,
            // which is over 10, so the place is promoted then.
            if((placeState == PlaceState.POSSIBLY_OCCUPIED)&&
                    (personalPlacesPubId.contains(pubId) || (timeInPlaceInMs > LocationFilter.POSSIBLY_OCCUPIED_TO_OCCUPIED_IN_MS))) {
                upGradePossibleToOccupied=true;
            }


            if(upGradePossibleToOccupied) {
                setPlaceSeenInState(pubId, PlaceState.POSSIBLY_OCCUPIED, PlaceState.OCCUPIED);
                // setPlaceSeenInState has just reset first-seen to the current sighting's time, so
                // the emitted event carries that time. Later sightings while OCCUPIED only refresh
                // last-seen, so a place emits again only after it is dropped and seen anew.
                filteredEvents.add(new PubEvent(firstSeenInStateInMsMap.get(pubId), pubId));
            }
        }
    }

    private long getTimeInPlaceInMs(PubId pubId) {
        // Both maps hold this key whenever placeStateMap does, so unboxing finds a value.
        return lastSeenInStateInMsMap.get(pubId) - firstSeenInStateInMsMap.get(pubId);
    }

    private void downGradeTimeLineState(long currentTimeInMs) {
        // The keys are copied because entries are removed inside the loop.
        Set<PubId> allPlaces = new HashSet<>(placeStateMap.keySet());
        for(PubId pubId: allPlaces) {
            long outOfState = getTimeOutOfPlaceInMs(pubId, currentTimeInMs);
            PlaceState placeState = placeStateMap.get(pubId);
            // Example: an OCCUPIED place last seen at minute 0 is dropped when the next sighting
            // comes at minute 31, since 31 exceeds 30; a sighting at minute 30 keeps it.
            boolean downGradePossibleOccupied = (placeState == PlaceState.POSSIBLY_OCCUPIED) &&
                    (outOfState > LocationFilter.POSSIBLY_OCCUPIED_TO_ABANDONED_IN_MS);
            boolean downGradeOccupied = (placeState == PlaceState.OCCUPIED) &&
                                         (outOfState > LocationFilter.OCCUPIED_TO_ABANDONED_IN_MS);


            if(downGradeOccupied || downGradePossibleOccupied) {
                placeStateMap.remove(pubId);
                lastSeenInStateInMsMap.remove(pubId);
                firstSeenInStateInMsMap.remove(pubId);
            }
        }
    }

    private long getTimeOutOfPlaceInMs(PubId pubId, long currentTimeInMs) {
        return currentTimeInMs - lastSeenInStateInMsMap.get(pubId);
    }

    private void setPlaceSeenInState(PubId pubId, PlaceState previousState, PlaceState newState) {
        // If the state is unchanged, only last-seen moves. On a state change both timestamps
        // reset, so the span counts from entry into the new state.
        if(previousState == newState) {
            lastSeenInStateInMsMap.put(pubId, currentTimeStampInMs);
        }
        else {
            placeStateMap.put(pubId, newState);
            firstSeenInStateInMsMap.put(pubId,  currentTimeStampInMs);
            lastSeenInStateInMsMap.put(pubId,  currentTimeStampInMs);
        }
    }

    @Override
    public String toString() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String result = "";
        result += "placeStateMap size" + placeStateMap.size() + "\n";
        result += "lastSeenInStateInMsMap size" + lastSeenInStateInMsMap.size() + "\n";
        result += "firstSeenInStateInMsMap size" + firstSeenInStateInMsMap.size() + "\n\n\n";
        result += "placeStateMap: {\n" ;
        for(Map.Entry<PubId, PlaceState> entry: placeStateMap.entrySet()) {

            String strFirstSeen = dateFormat.format(new Date(firstSeenInStateInMsMap.get(entry.getKey())));
            String strLastSeen = dateFormat.format(new Date(lastSeenInStateInMsMap.get(entry.getKey())));

            PubId pubId = entry.getKey();
            result += "  (" ;
            result += pubId.details() + ", ";
            result += entry.getValue() + " first:"  + strFirstSeen + " last:"  + strLastSeen;
            result += ")\n";
        }
        result += "}\n";

        return result;
    }
}
