/*
 * Supplies device location from the fused location API, caching the last polled fix briefly and
 * keeping the most recent geocoded place in memory and in preferences. Construction starts an
 * asynchronous connect, and onConnected configures a request whose interval follows foreground and
 * motion state; the API then delivers fixes to onLocationChanged. That method updates the motion
 * state and geocodes the fix on a background thread when the device moved more than 150 m or the
 * stored place is over 5 minutes old. onPostExecute stores the new place and reconfigures the
 * request so the interval tracks the new motion state. fetchRealTimeLocation feeds its polled
 * fixes through the same path.
 */
package com.veldevel.Location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.App;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.Common.Utils;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.PreferencesStorage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CachedFusedLocationProvider implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created on the first getInstance call; it holds the connection to the location API.
     */
    private static CachedFusedLocationProvider instance = null;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private static final String TAG = CachedFusedLocationProvider.class.getName();

    private static final long INTERVAL_WHEN_IN_FOREGROUND = TimeUnit.SECONDS.toMillis(10);
    private static final long INTERVAL_WHEN_MOVING = TimeUnit.MINUTES.toMillis(1);
    private static final long INTERVAL_WHEN_STILL_DAYTIME = TimeUnit.MINUTES.toMillis(5);
    private static final long INTERVAL_WHEN_STILL_NIGHTTIME = TimeUnit.MINUTES.toMillis(30);
    private static final long FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    /**
     * Last geocoded place, restored from preferences and replaced after each handled fix; its fix
     * time decides whether a nearby fix is worth handling.
     */
    private PlaceLocation mostRecentPlaceLocation;

    /**
     * Result of the last getLastLocation poll, reused for 5 seconds after
     * cachedRealtimeLocationUpdateTime.
     */
    private Location cachedRealtimeLocation;
    private long cachedRealtimeLocationUpdateTime;


    private CachedFusedLocationProvider() {
        googleApiClient = new GoogleApiClient.Builder(App.getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
        // Restores the stored place before any fix arrives, so the first onLocationChanged can
        // compare against it.
        fetchMostRecentLocation();
        Log.i(TAG, "Created and connect request sent");
    }

    public synchronized Location fetchRealTimeLocation() {
        // Polls again when nothing is cached or the cache is over 5 s old; a null result leaves
        // the cache empty, so the next call polls again.
        if (cachedRealtimeLocation == null || Utils.timePastSince(cachedRealtimeLocationUpdateTime) > TimeUnit.SECONDS.toMillis(5)) {
            UsageStats.getInstance().incEvent(UsageStats.Event.LOCATION_REQUEST);
            // Until the asynchronous connect completes there is no location to ask for.
            cachedRealtimeLocation = googleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
            if (cachedRealtimeLocation != null) {
                cachedRealtimeLocationUpdateTime = Utils.currentTimestamp();
                onLocationChanged(cachedRealtimeLocation);   // this may also cache the location in the preference storage
            }
        }
        CloudLogger.logInfo(this, "Location:" + cachedRealtimeLocation);
        return cachedRealtimeLocation;
    }


    /**
     * Returns the in-memory place and reads the stored JSON only while nothing is in memory;
     * returns null when neither exists.
     */
    public synchronized PlaceLocation fetchMostRecentLocation() {
        if (mostRecentPlaceLocation == null) {
            // Same key that saveMostRecentLocationToDisk writes.
            String prevLocStr = PreferencesStorage.getString("prefsPreviousLocation", "");
            if (prevLocStr != null && prevLocStr.length() > 0) {
                mostRecentPlaceLocation = JsonHelper.fromJson(prevLocStr, PlaceLocation.class);
            }
        }
        return mostRecentPlaceLocation;
    }

    private void saveMostRecentLocationToDisk() {
        if (mostRecentPlaceLocation != null) {
            String prevLocStr = JsonHelper.toJson(mostRecentPlaceLocation);
            PreferencesStorage.putString("prefsPreviousLocation", prevLocStr);
            Log.i(TAG, "Saved location to disc: " + prevLocStr);
        }
    }


    public static CachedFusedLocationProvider getInstance() {
        if (instance == null)
            instance = new CachedFusedLocationProvider();
        return instance;
    }




    /**
     * Foreground uses 10 s at high accuracy. Background uses 1, 5 or 30 minutes by motion state at
     * balanced power. The fastest interval caps delivery at one fix per 10 s. The request is handed
     * to the API while the client is connected.
     */
    protected void configureLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // A displacement of 0 lets fixes through however little the device moved.
        locationRequest.setSmallestDisplacement(0);

        if (App.getCurrentInteractionState() == App.InteractionState.FOREGROUND) {
            locationRequest.setInterval(INTERVAL_WHEN_IN_FOREGROUND);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            if (App.getCurrentMotionState() == App.MotionState.MOVING) {
                Log.i(TAG, "Configuring for moving rates");
                locationRequest.setInterval(INTERVAL_WHEN_MOVING);
            } else if (App.getCurrentMotionState() == App.MotionState.STILL_DAYTIME){
                Log.i(TAG, "Configuring for daytime rates");
                locationRequest.setInterval(INTERVAL_WHEN_STILL_DAYTIME);
            } else {
                Log.i(TAG, "Configuring for nighttime rates");
                locationRequest.setInterval(INTERVAL_WHEN_STILL_NIGHTTIME);
            }
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        // Registering with the same listener replaces its earlier request, so each call puts the
        // new interval in place; before connection, onConnected calls this method again.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    public void connect() {
        // Does nothing while already connected.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
            Log.i(TAG, "connecting");
        }
    }

    public void disconnect() {
        // Updates are removed through the client, so this must run before the client disconnects.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

        googleApiClient.disconnect();
        Log.i(TAG, "disconnecting");
    }


    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected - isConnected = " + googleApiClient.isConnected());
        configureLocationRequest();
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; nothing here reconnects, but connect() can be called again later.
        Log.i(TAG, "onConnectionSuspended i=" + i);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: " + connectionResult.toString());
    }


    @Override
    public void onLocationChanged(Location location) {
        UsageStats.getInstance().incEvent(UsageStats.Event.LOCATION_UPDATE);

        Log.d(TAG, "onLocationChanged " + location);

        boolean moved = true;


        // With no stored place, every fix counts as moved.
        if (mostRecentPlaceLocation != null) {
            moved = (location.distanceTo(mostRecentPlaceLocation.getLocation()) > 150); // meters
        }
        App.updateMotionState(moved);

        // The short-circuit on !moved keeps a null mostRecentPlaceLocation from being
        // dereferenced, since moved is then true. A fix 100 m from a place whose fix is 3 minutes
        // old is skipped; the same fix against a place 10 minutes old is handled.
        if (!moved && Utils.timePastSince(mostRecentPlaceLocation.getLocation().getTime()) <= TimeUnit.MINUTES.toMillis(5)) {
            Log.i(TAG, "New location is not exciting: moved=" + moved + ", time past: " +
                    Utils.timestampToHumanReadableDateTime(mostRecentPlaceLocation.getLocation().getTime(), false));
        } else {
            // The thread pool executor lets geocoding run in parallel instead of queueing behind
            // other AsyncTasks.
            new HandleNewLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
        }
    }


    private class HandleNewLocation extends AsyncTask<Location, Void, Address> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * main thread.
         */
        Location location;

        @Override
        protected Address doInBackground(Location... params) {
            Log.i(TAG, "Handling new location...");
            UsageStats.getInstance().incEvent(UsageStats.Event.HANDLE_NEW_LOCATION);
            Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());
            location = params[0];

            List<Address> allAddresses = null;

            try {
                // Asks for at most one address.
                allAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException | IllegalArgumentException e) {
                // no address available; continue with null
            }


            // Null when geocoding failed or found nothing; the place is then stored without an
            // address.
            return (allAddresses != null && allAddresses.size() > 0) ? allAddresses.get(0) : null;
        }


        @Override
        protected void onPostExecute(Address address) {
            Log.i(TAG, "new address: " + address);
            mostRecentPlaceLocation = new PlaceLocation(location, address);
            saveMostRecentLocationToDisk();
            // onLocationChanged may have changed the motion state, which picks the background
            // interval, so the request is rebuilt.
            configureLocationRequest();
        }
    }
}
