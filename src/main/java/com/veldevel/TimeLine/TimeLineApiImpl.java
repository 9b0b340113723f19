/*
 * Front end of the timeline. It records events into day storage unless incognito mode is on. It
 * answers interval queries by reading stored events, removing the caller's action types, then
 * shaping the list by verbosity through beacon removal, LocationFilter, merging of repeated
 * geo-location presence, and interleaving of photos. The incognito flag is the persisted state:
 * the whole object is saved as JSON under a fixed preferences key and restored when the shared
 * instance is first created.
 */
package com.veldevel.TimeLine;

import com.google.gson.Gson;
import com.veldevel.Common.Constants;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.TimeLine.Events.PhotoEvent;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.UI.Misc.PubActions;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimeLineApiImpl implements TimeLineApi {
    private static String TAG = TimeLineApiImpl.class.getName();
    private static TimeLineApiImpl instance=null;
    private boolean timeLineIncognito=false;

    private TimeLineApiImpl() {
    }

    public static TimeLineApiImpl getInstance() {
        if (instance == null) {
            // setTimeLineIncognito saved the flag, so a new process reads it back.
            instance = fromJson(PreferencesStorage.getString("prefsTimeLineImageName", ""));
            // When nothing decodes, start fresh with incognito off.
            if (instance == null) {
                instance = new TimeLineApiImpl();
            }
        }

        return instance;
    }

    @Override
    public boolean isTimeLineIncognito() {
        return timeLineIncognito;
    }

    @Override
    public void setTimeLineIncognito(boolean timeLineIncognito) {
        this.timeLineIncognito = timeLineIncognito;
        saveToDisk();
    }

    @Override
    public void addEvent(PubId pubId, PubActions.Type pubAction) {
        // In incognito mode events are dropped, not held back for later.
        if (!isTimeLineIncognito()) {
            // Stamped with the current time, so it lands in the current day's bucket.
            PubEvent pubEvent = new PubEvent(Utils.currentTimestamp(), pubId, pubAction);
            AllDayEvents.getInstance().addEvent(pubEvent);
        }
    }

    @Override
    public void addEvent(TimeLineEvent timeLineEvent) {
        if (!isTimeLineIncognito()) {
            AllDayEvents.getInstance().addEvent(timeLineEvent);
        }
    }

    @Override
    public List<TimeLineEvent> getEventsInInterval(long startMs, long endMs, Set<PubActions.Type> actionsFilter, Verbosity verbosity) {
        List<TimeLineEvent> rawEvents = AllDayEvents.getInstance().getEventsInInterval(startMs, endMs);
        // The caller's filter runs before verbosity processing, so a removed presence event never
        // reaches LocationFilter.
        if (actionsFilter != null) {
            rawEvents = filterActions(rawEvents, actionsFilter);
        }

        return processEvents(startMs, endMs, rawEvents, verbosity);
    }

    @Override
    public List<TimeLineEvent> getDailyEvents(Calendar calendar, Set<PubActions.Type> actionsFilter, Verbosity verbosity) {
        // The bounds come from the Utils midnight helpers around the calendar's day and are passed
        // on as an inclusive range.
        return getEventsInInterval(Utils.prevMidnightMs(calendar),
                Utils.nextMidnightMs(calendar),
                actionsFilter,
                verbosity);
    }

    private List<TimeLineEvent> processEvents(long startMs, long endMs, List<TimeLineEvent> rawEvents, Verbosity verbosity) {
        Set<PubActions.Type> actionFilters = new HashSet<>();
        List<TimeLineEvent> result = new ArrayList<>(rawEvents);
        LocationFilter locationFilter = new LocationFilter();

        Collection<Pub> personalPubs = Controller.api().getAllPersonalPubs();

        switch (verbosity) {
            // The tersest level drops photo, call and navigation PubEvents and adds no fetched
            // photos.
            case V_MIN:
                actionFilters.add(PubActions.Type.PHOTO);
                actionFilters.add(PubActions.Type.INCOMING_CALL);
                actionFilters.add(PubActions.Type.OUTGOING_CALL);
                actionFilters.add(PubActions.Type.NAVIGATE);
                result = filterActions(result, actionFilters);

                // Beacons are removed before LocationFilter, so beacon sightings never count
                // toward presence.
                result = filterBeaconEvents(result);

                result = locationFilter.filterLocations(result, personalPubs);
                result = mergeDuplicateGeoLocationEvents(result);
                break;
            // Keeps calls and photo-type PubEvents, drops beacons and navigation, and interleaves
            // fetched photos.
            case V_1:
                result = filterBeaconEvents(result);

                actionFilters.add(PubActions.Type.NAVIGATE);
                result = filterActions(result, actionFilters);
                result = locationFilter.filterLocations(result, personalPubs);
                result = mergeDuplicateGeoLocationEvents(result);
                result = addPhotoEvents(startMs, endMs, result);
                break;
            // Same as V_1 but keeps beacon events, so beacon sightings do feed LocationFilter.
            case V_2:
                actionFilters.add(PubActions.Type.NAVIGATE);
                result = filterActions(result, actionFilters);
                result = locationFilter.filterLocations(result, personalPubs);
                result = mergeDuplicateGeoLocationEvents(result);
                result = addPhotoEvents(startMs, endMs, result);
                break;
            case V_MAX:
                // Discards the list built so far and returns the raw events, after the caller's
                // filter, with photos added and no presence filtering.
                result = new ArrayList<>(rawEvents);
                result = addPhotoEvents(startMs, endMs, result);
                break;
        }

        return result;
    }

    private List<TimeLineEvent> mergeDuplicateGeoLocationEvents(List<TimeLineEvent> eventList) {
        // Last kept geo location. Events that are not geo-location presence leave it unchanged.
        PubId currentLocation = null;
        List<TimeLineEvent> result = new ArrayList<>();
        for(TimeLineEvent event : eventList) {
            // Example: geo A, call, geo A, geo B, geo A yields A, call, B, A; the second A is
            // dropped because the call does not reset currentLocation.
            if(!(event instanceof PubEvent) || !((PubEvent)event).getPubId().isGeoLocation() ||
                    (((PubEvent) event).getActionType() != PubActions.Type.PHYSICAL_PRESENCE)) {
                result.add(event);
                continue;
            }

            if(currentLocation == null) {
                currentLocation = ((PubEvent)event).getPubId();
            }
            else {
                if(!((PubEvent) event).getPubId().equals(currentLocation)) {
                    currentLocation = ((PubEvent) event).getPubId();
                }
                else {
                    continue;
                }
            }

            result.add(event);
        }
        return result;
    }

    private List<TimeLineEvent> filterActions(List<TimeLineEvent> eventList, Set<PubActions.Type> actionFilters) {
        List<TimeLineEvent> result = new ArrayList<>();
        for(TimeLineEvent event : eventList) {
            // Only PubEvents can be removed; other event kinds always stay.
            if((event instanceof PubEvent) && actionFilters.contains(((PubEvent)event).getActionType())) {
                continue;
            }

            result.add(event);
        }
        return result;
    }


    private List<TimeLineEvent> addPhotoEvents(long startMs, long endMs, List<TimeLineEvent> allEvents) {
        List<TimeLineEvent> result = new ArrayList<>();
        if(Constants.photosOn()) {
            List<PhotoEvent> allPhotos = PhotoFetcher.getAllPhotos(startMs, endMs);

            int photoIterator=0;
            int eventIterator=0;
            // A two-pointer merge by enter time, which gives ordered output only if both lists are
            // already sorted. Ties go to the event: a photo and an event both at t come out event
            // first.
            while(photoIterator < allPhotos.size() && eventIterator < allEvents.size()) {
                if(allPhotos.get(photoIterator).getEnterTimestampInMs() < allEvents.get(eventIterator).getEnterTimestampInMs()) {
                    result.add(allPhotos.get(photoIterator++));
                    continue;
                }

                result.add(allEvents.get(eventIterator++));
            }

            // Once one list runs out, the rest of the other is appended in its existing order.
            for(; photoIterator < allPhotos.size(); result.add(allPhotos.get(photoIterator++)));
            for(; eventIterator < allEvents.size(); result.add(allEvents.get(eventIterator++)));
        }
        else {
            // With photos off, the result is a copy of the events unchanged.
            result.addAll(allEvents);
        }

        return result;
    }

    private List<TimeLineEvent> filterBeaconEvents(List<TimeLineEvent> eventList) {
        List<TimeLineEvent> result = new ArrayList<>();
        for(TimeLineEvent event : eventList) {
            // Drops any PubEvent whose id is a beacon, whatever its action type.
            if((event instanceof PubEvent) && ((PubEvent)event).getPubId().isBeacon()) {
                continue;
            }

            result.add(event);
        }
        return result;
    }

    private void saveToDisk() {
        // Writes the whole object, which carries timeLineIncognito, under the key getInstance
        // reads back.
        PreferencesStorage.putString("prefsTimeLineImageName", toJson());
    }

    private String toJson() {
        return getGson().toJson(this, TimeLineApiImpl.class);

    }
    private static TimeLineApiImpl fromJson(String wire) {
        return getGson().fromJson(wire, TimeLineApiImpl.class);
    }

    private static Gson getGson() {
        return GsonHelper.getCustomGson();
    }
}
