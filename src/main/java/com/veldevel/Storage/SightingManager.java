/*
 * Records beacon sightings in a queue with a fixed maximum length, oldest first, and derives the
 * set of beacon ids seen in the last three minutes. It is a singleton loaded from preferences on
 * first use and saved after each batch of pushes. The nearby set is a cache: each push adds to it
 * at once, while reads rebuild it from the queue at most once every five seconds.
 */
package com.veldevel.Storage;

import com.google.gson.Gson;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.PubId;

import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SightingManager {
    /**
     * Pushing the 301st sighting drops the oldest one.
     */
    private static final int MAX_QUEUE_LENGTH = 300;
    /**
     * 180,000 ms, that is three minutes.
     */
    private static final int NEARBY_TIME_WINDOW = 180 * 1000;

    private static SightingManager instance = null;

    // A LinkedList, not a Deque, so Gson reads it back as a LinkedList and equals holds.
    private LinkedList<Sighting> sightingQueue = new LinkedList<>();

    // three minutes window for nearby
    private Set<PubId> cachedNearbyBeaconIds = new HashSet<>();
    /**
     * Starting at 0 makes the first read rebuild the cache.
     */
    private long lastCacheTimeStamp = 0;

    /**
     * Returns a copy, so the caller's iteration is not affected by later pushes.
     */
    public Deque<Sighting> getSightingQueueCopy() {
        return new LinkedList<>(sightingQueue);
    }

    public synchronized void
    pushBeaconSightings(Map<String, Integer> beaconsSightings) {
        for(Map.Entry<String, Integer> e : beaconsSightings.entrySet()) {
            // Each map entry becomes a sighting stamped at the moment it is created.
            Sighting sighting = new Sighting(e.getKey(), e.getValue(), Utils.currentTimestamp());
            pushSighting(sighting);
        }

        // save sightings to disk on every push
        saveToDisk();
    }

    /**
     * Rebuilds when the cache is more than 5 seconds old. The walk goes from newest to oldest and
     * stops at the first sighting older than the window, which relies on pushes appending in time
     * order. For example, sightings taken 10 s, 100 s and 200 s ago keep the first two, and the
     * walk stops at the third.
     */
    public synchronized Set<PubId>
    getNearbyBeaconIds() {
        if(Utils.timePastSince(lastCacheTimeStamp) > 5 * 1000) {
            cachedNearbyBeaconIds.clear();
            Iterator<Sighting> descItr = sightingQueue.descendingIterator();

            while(descItr.hasNext()) {
                Sighting s = descItr.next();
                if(Utils.timePastSince(s.getTimeStamp()) > NEARBY_TIME_WINDOW) {
                    break;
                }

                cachedNearbyBeaconIds.add(PubId.makeFromSighting(s));
            }

            lastCacheTimeStamp = Utils.currentTimestamp();
        }

        return new HashSet<>(cachedNearbyBeaconIds);
    }

    public synchronized String toJson() {
        return getGson().toJson(this, SightingManager.class);
    }

    /**
     * Any parse failure yields null, which loadFromDisk replaces with a fresh instance.
     */
    public static SightingManager fromJson(String wire) {
        SightingManager manager;
        try {
            manager = getGson().fromJson(wire, SightingManager.class);

        } catch(Exception e) {
            e.printStackTrace();
            manager = null;
        }

        return manager;
    }

    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof SightingManager) {
            SightingManager another = (SightingManager) o;

            result = Objects.equals(this.sightingQueue, another.sightingQueue) &&
                    Objects.equals(this.cachedNearbyBeaconIds, another.cachedNearbyBeaconIds) &&
                    this.lastCacheTimeStamp == another.lastCacheTimeStamp;
        }
        return result;
    }

    private SightingManager() {
    }

    public static SightingManager getInstance() {
        if(instance == null) {
            loadFromDisk();
        }

        return instance;
    }

    private static void loadFromDisk() {
        // Asserts that no instance has been loaded yet.
        Assertions.assertNull(instance, "overriding live instance");

        String wire = PreferencesStorage.getString("prefsSightings", "");
        if (wire != null && wire.length() > 0) {
            instance = fromJson(wire);
        }

        if (instance == null) {
            instance = new SightingManager();
        }
    }

    private synchronized void saveToDisk() {
        PreferencesStorage.putString("prefsSightings", this.toJson());
    }

    private synchronized void
    pushSighting(Sighting s) {
        // Appends first, then trims from the front, so the newest sighting is always kept.
        sightingQueue.addLast(s);
        while(sightingQueue.size() > MAX_QUEUE_LENGTH) {
            sightingQueue.removeFirst();
        }

        // A pushed beacon counts as nearby immediately, before the next rebuild.
        cachedNearbyBeaconIds.add(PubId.makeFromSighting(s));
    }

    private static Gson getGson() {
        return GsonHelper.getPlainGson();
    }

    /**
     * Returns a fresh instance that is neither loaded from disk nor stored as the singleton.
     */
    public static SightingManager getInstanceForTesting() {
        return new SightingManager();
    }
}
