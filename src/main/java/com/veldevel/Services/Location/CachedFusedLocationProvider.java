package com.veldevel.Services.Location;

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
import com.google.gson.Gson;
import com.veldevel.Common.App;
import com.veldevel.Common.CloudLogger;
import com.veldevel.Common.Constants;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.UberController.Controller;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton around the fused location client. It caches the last real-time fix for
 * 5 s and keeps the last interesting place, stored under prefsPreviousLocation.
 */
public class CachedFusedLocationProvider implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private GoogleApiClient googleApiClient;
    private static CachedFusedLocationProvider instance;
    private PlaceLocation mostRecentPlaceLocation;


    private static final String TAG = CachedFusedLocationProvider.class.getName();
    /**
     * configureLocationRequest picks from these: 10 s in the foreground, otherwise 1, 5 or 30 min
     * depending on motion state.
     */
    private static final long INTERVAL_WHEN_IN_FOREGROUND = TimeUnit.SECONDS.toMillis(10);
    private static final long INTERVAL_WHEN_MOVING = TimeUnit.MINUTES.toMillis(1);
    private static final long INTERVAL_WHEN_STILL_DAYTIME = TimeUnit.MINUTES.toMillis(5);
    private static final long INTERVAL_WHEN_STILL_NIGHTTIME = TimeUnit.MINUTES.toMillis(30);
    private static final long FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    private LocationRequest locationRequest;
    private Location cachedRealtimeLocation;
    private long cachedRealtimeLocationUpdateTime;

    /**
     * Calls within 5 s of a successful fetch return the cached fix without asking the client. A
     * null result is asked for again on the next call.
     */
    public synchronized  Location fetchRealTimeLocation(){
        if(cachedRealtimeLocation == null || Utils.timePastSince(cachedRealtimeLocationUpdateTime) > TimeUnit.SECONDS.toMillis(5)) {
            UsageStats.getInstance().incEvent(UsageStats.Event.LOCATION_REQUEST);
            // Until the asynchronous connect completes there is no location to ask for.
            cachedRealtimeLocation = this.googleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient) : null;
            if(cachedRealtimeLocation != null){
                cachedRealtimeLocationUpdateTime = Utils.currentTimestamp();
                // Passing the fix through onLocationChanged means polling also updates motion
                // state and can start place handling.
                onLocationChanged(cachedRealtimeLocation);
            }
        }
        CloudLogger.log("Location:"+cachedRealtimeLocation);
        return cachedRealtimeLocation;
    }

    // Last location that was determined to be interesting
    public synchronized PlaceLocation fetchMostRecentLocation(){
        // Preferences are read only while no place is held; an empty stored string leaves it null.
        if(mostRecentPlaceLocation == null){
            String prevLocStr = PreferencesStorage.getString("prefsPreviousLocation", "");
            if(prevLocStr != null && prevLocStr.length()>0) {
                Gson gson = GsonHelper.getPlainGson();
                mostRecentPlaceLocation = gson.fromJson(prevLocStr, PlaceLocation.class);
            }
        }
        return mostRecentPlaceLocation;
    }

    private void saveMostRecentLocationToDisk(){
        if(mostRecentPlaceLocation != null){
            Gson gson = GsonHelper.getPlainGson();
            String prevLocStr = gson.toJson(mostRecentPlaceLocation, PlaceLocation.class);
            PreferencesStorage.putString("prefsPreviousLocation", prevLocStr);
            Log.i(TAG, "Saved location to disc: "+prevLocStr);
        }
    }

    public static CachedFusedLocationProvider getInstance(){
        if(instance == null)
            instance = new CachedFusedLocationProvider();
        return instance;
    }

    private CachedFusedLocationProvider() {
        this.googleApiClient = new GoogleApiClient.Builder(App.getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous; location updates are requested only once onConnected fires.
        this.googleApiClient.connect();

        // Read location from disk in case location is not updated before service is called
        this.fetchMostRecentLocation();

        Log.i(TAG, "Created and connect request sent");
    }

    /**
     * Builds a fresh request on every call. The client receives it only when startLocationUpdates
     * passes it on.
     */
    protected void configureLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Zero displacement means updates arrive however little the device has moved.
        locationRequest.setSmallestDisplacement(0);

        if(App.getCurrentInteractionState() == App.InteractionState.FOREGROUND){
            locationRequest.setInterval(INTERVAL_WHEN_IN_FOREGROUND);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }else{
            if(App.getCurrentMotionState() == App.MotionState.MOVING) {
                Log.i(TAG, "Configuring for moving rates");
                locationRequest.setInterval(INTERVAL_WHEN_MOVING);
            }else if(App.getCurrentMotionState() == App.MotionState.STILL_DAYTIME){
                Log.i(TAG, "Configuring for daytime rates");
                locationRequest.setInterval(INTERVAL_WHEN_STILL_DAYTIME);
            }else{
                Log.i(TAG, "Configuring for nighttime rates");
                locationRequest.setInterval(INTERVAL_WHEN_STILL_NIGHTTIME);
            }
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    public void connect() {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
            Log.i(TAG, "connecting");
        }
    }

    public void disconnect() {
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
        this.googleApiClient.disconnect();
        Log.i(TAG, "disconnecting");
    }

    /* Connection callback methods */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected - isConnected = " + googleApiClient.isConnected());
        // With services disabled the client stays connected but requests no updates.
        if(!Constants.servicesDisabled()) {
            startLocationUpdates();
        }
    }
    protected void startLocationUpdates() {
        configureLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, this);
        Log.i(TAG, "Location updates started");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended i=" + i);
    }
    /* END: Connection callback methods */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: " + connectionResult.toString());
    }


    @Override
    public void onLocationChanged(Location location) {
        UsageStats.getInstance().incEvent(UsageStats.Event.LOCATION_UPDATE);
        Log.d(TAG, "onLocationChanged " + location);

        /* Interesting cases:
           (1) it's a new location: more than 150m from known location
           (2) more than 5 minutes passed since the time of known location
         */
        boolean moved = mostRecentPlaceLocation==null ||
                location.distanceTo(mostRecentPlaceLocation.getLocation()) > Constants.locationNearbyMinMeters;
        // Motion state is updated before the early return, so uninteresting fixes still change it.
        App.updateMotionState(moved);
        // moved is false only when a place exists, so this dereference never sees null.
        if(moved == false && Utils.timePastSince(mostRecentPlaceLocation.getLocation().getTime()) <= TimeUnit.MINUTES.toMillis(5)) {
            Log.i(TAG, "New location is not exciting: moved=" + moved + ", time past: " + Utils.timestampToHumanReadableDateTime(mostRecentPlaceLocation.getLocation().getTime(), false));
            return;
        }

        // In photosOnMapOnly mode motion state is still tracked, but no place handling runs.
        if(Constants.photosOnMapOnly())return;
        new HandleNewLocation().execute(location);
    }

    /**
     * Downloads nearby places and reverse-geocodes off the main thread. The result is applied in
     * onPostExecute on the main thread.
     */
    private class HandleNewLocation extends AsyncTask<Location, Void, Address> {
        Location location;

        @Override
        protected Address doInBackground(Location... params) {
            Log.i(TAG, "Handling new location...");
            UsageStats.getInstance().incEvent(UsageStats.Event.HANDLE_NEW_LOCATION);

            // Geocoder might take some time to resolve address...
            Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());
            this.location = params[0];

            // This runs before geocoding, so a slow download also delays the address.
            fetchNearbyPlacesFromCloud(this.location);

            List<Address> allAddresses = null;
            try {
                allAddresses = geocoder.getFromLocation(
                        this.location.getLatitude(),
                        this.location.getLongitude(),
                        1);
            } catch (IOException ioException) {

            }catch(IllegalArgumentException illegalArgumentException){

            }

            // Null when geocoding throws or finds nothing; PlaceLocation then holds a null
            // address.
            return allAddresses!=null && allAddresses.size() > 0 ? allAddresses.get(0) : null;
        }

        private void fetchNearbyPlacesFromCloud(Location location){
            Log.i(TAG, "fetching new places from cloud");
            List<Pub> nearbyPlaces = Controller.api().downloadNearbyPlaces(location, 0.01, false);
            if(nearbyPlaces != null) {
                // TODO: consider queueing the request for pubs and downloading
                for (Pub p : nearbyPlaces)
                    // TODO: check if already in library. imagine this function called with same address twice.
                    Controller.api().addPendingPubToPersonalDirectory(p);
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            Log.i(TAG, "new address: "+address);
            // PlaceLocation sets the fix time to now. The 5-minute check in onLocationChanged
            // therefore counts from when handling finished.
            mostRecentPlaceLocation = new PlaceLocation(this.location, address);
            saveMostRecentLocationToDisk();

            Controller.api().pushGeoSighting(
                    CachedFusedLocationProvider.this.mostRecentPlaceLocation
            );

            // Update cached updateLocations on disk
            CachedUserAndBeaconLocations.getInstance().updateLocallyCachedLocations();

            // Config next location request when the current location is found, while updates run
            if(googleApiClient.isConnected() && !Constants.servicesDisabled()) startLocationUpdates();
        }
    }
}
