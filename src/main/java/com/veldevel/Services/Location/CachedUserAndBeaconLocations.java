package com.veldevel.Services.Location;

import android.accounts.NetworkErrorException;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Constants;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.Services.CombinedService;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.UberController.Controller;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Singleton map from pub uuid to last known position, for user and beacon pubs only. The whole map
 * is written to preferences after each change.
 */
public class CachedUserAndBeaconLocations {
    private static CachedUserAndBeaconLocations instance;
    private static final String TAG = CachedUserAndBeaconLocations.class.getName();

    private static final long CACHE_NEEDS_REFRESH = TimeUnit.SECONDS.toMillis(30);

    private Map<String, CachedLocation> keyToCachedLocation = new HashMap<>();

    /**
     * First access reads from disk; a missing or empty stored value starts an empty map.
     */
    public static synchronized CachedUserAndBeaconLocations getInstance(){
        if(instance == null)
            instance = loadFromDisk();
        return instance;
    }

    public synchronized CachedLocation getCachedLocation(Pub pub){
        // Only user and beacon pubs may be looked up; static places are rejected.
        Assertions.checkState(pub.getId().isUser() || pub.getId().isBeacon(), "fetching static place location!");
        return keyToCachedLocation.get(pub.getUuid());
    }


    public synchronized void cacheLocation(Pub pub, double lat, double lon, long timeReported){
        Assertions.checkState(pub.getId().isUser() || pub.getId().isBeacon(), "caching static place location!");
        Assertions.checkState(pub.getUuid() != null, "Pub has no uuid: "+pub.toString());
        keyToCachedLocation.put(pub.getUuid(), new CachedLocation(lat, lon, timeReported, true));
        saveToDisk();
    }

    /** Instead of downloading updateLocations from cloud to get the location,
     *
     *  Walk through all pubs and user and assume everyone is in the same place as the user...
     *      (1) except old/outdated updateLocations
     *      (2) and static places
     *
     *  The above most prominent use case is set of beacons in the vicinity
     */
    public synchronized void updateLocallyCachedLocations(){
        Location loc = CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
        if(loc != null) {
            Collection<Pub> savedPubs = Controller.api().getAllPersonalPubs();
            for (Pub pub : savedPubs) {
                PubId id = pub.getId();
                // Pubs unknown to the backend and static places are never moved.
                if (!pub.isKnownToBackend() || !(id.isUser() || id.isBeacon())) continue;

                CachedLocation cl = getCachedLocation(pub);
                if (cl != null && cl.isCachedLocally()) { // we don't upscale cloud cached updateLocations to current location
                    long timeSinceLastSeen = Utils.timePastSince(cl.timeReported());
                    // Example: with a 10 min service interval, an entry reported 4 min ago moves
                    // to the device position, but one reported 12 min ago stays put. Because
                    // timeReported is kept, an entry stops following the device once it is older
                    // than the interval.
                    if (timeSinceLastSeen <= CombinedService.getServiceInterval()) {
                        // A new CachedLocation resets timeCached to now, which puts off the next
                        // cloud refresh by another 30 s.
                        keyToCachedLocation.put(pub.getUuid(), new CachedLocation(loc.getLatitude(), loc.getLongitude(), cl.timeReported(), true));
                    }
                }
            }
            // Written once after the loop, even if no entry changed.
            saveToDisk();
        }
    }

    public synchronized void fetchAndCacheLocationFromCloud(Pub pub){
        UsageStats.getInstance().incEvent(UsageStats.Event.FETCH_PUB_LOCATION);
        Location loc = null;
        try {
            loc = UberCloudAdapterImpl.getInstance().getPubLocation(pub);
            if(loc != null){
                CachedLocation cached = getCachedLocation(pub);
                // The cloud value replaces the cached one only if its time is equal or newer.
                // Otherwise timeCached stays old, so the next refresh check fetches again.
                if(cached == null || cached.timeReported() <= loc.getTime()){ // we got fresh/up-to-date updateLocations
                    keyToCachedLocation.put(pub.getUuid(),
                            new CachedLocation(loc.getLatitude(), loc.getLongitude(), loc.getTime(), false));
                    saveToDisk();
                }
            }

            Log.i(TAG, "Fetched location from cloud for "+pub.toString()+((loc==null)?" (null)":""));
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        }
    }

    public synchronized void refreshLocationsIfNeeded(){

        Collection<Pub> savedPubs = Controller.api().getAllPersonalPubs();
        for(Pub pub : savedPubs){
            PubId id = pub.getId();
            if(!pub.isKnownToBackend()) {
                continue;
            } else if(id.isUser() || (Constants.thingsOn() && id.isBeacon())){
                fetchLocationFromCloudIfNeeded(pub);
            }else{
                continue;
            }
        }
    }


    /* *****  Persistence (disk storage) **************************************************************************************** */
    private static CachedUserAndBeaconLocations loadFromDisk(){
        String wire = PreferencesStorage.getString("prefsCachedLocations", "");
        return (wire!=null && !wire.equals("")) ? fromJson(wire): new CachedUserAndBeaconLocations();
    }

    // Called after each modification
    private void saveToDisk(){
        PreferencesStorage.putString(
                "prefsCachedLocations",
                toJson());
    }

    private String toJson() {
        Gson gson = getGson();
        return gson.toJson(this, CachedUserAndBeaconLocations.class);
    }

    private static CachedUserAndBeaconLocations fromJson(String wire) {
        Gson gson = getGson();
        return gson.fromJson(wire, CachedUserAndBeaconLocations.class);
    }

    private static Gson getGson() {
        return GsonHelper.getPlainGson();
    }


    // TODO: maybe we should do it async here.
    private synchronized void fetchLocationFromCloudIfNeeded(Pub pub){
        CachedLocation cl = getCachedLocation(pub);
        // Refresh when no entry exists or the entry was built more than 30 s ago. Age is measured
        // from timeCached, not timeReported.
        if(cl == null || Utils.timePastSince(cl.timeCached()) > CACHE_NEEDS_REFRESH){
            fetchAndCacheLocationFromCloud(pub);
        }
    }
}
