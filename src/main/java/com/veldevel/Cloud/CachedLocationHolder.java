/*
 * Keeps a process-wide snapshot of the device's last known location from the fused location
 * provider. init creates the single holder and starts a GoogleApiClient connection, and
 * onConnected stores getLastLocation in mostRecentLocation when that connection comes up.
 * fetchMostRecentLocation reads that field. Once the holder is more than ten minutes old, it
 * disconnects the holder and builds a new one, so the cached location is refreshed about every ten
 * minutes of use. Both static methods are synchronized on the class.
 */
package com.veldevel.Cloud;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;
import com.veldevel.Common.App;
import com.veldevel.Common.Utils;

import java.util.concurrent.TimeUnit;

public class CachedLocationHolder implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static CachedLocationHolder instance;
    private static final String TAG = CachedLocationHolder.class.getName();

    public static synchronized void init(){
        if (instance == null){
            instance = new CachedLocationHolder();
            instance.connectToLocationProvider();
        }
    }

    public static synchronized Location fetchMostRecentLocation(){
        init();

        // Read before any refresh, so the caller gets the cached value as it stands. It is null
        // until the first onConnected has run, and a location from a replacement holder only shows
        // up on a later call.
        Location res = instance.mostRecentLocation;

        // Reconnect once the cached holder is older than ten minutes
        if (Utils.timePastSince(instance.timeCreated) > TimeUnit.MINUTES.toMillis(10)) {
            instance.googleApiClient.disconnect();
            instance = null;
            init();
        }

        return res;
    }

    private GoogleApiClient googleApiClient;
    private Location mostRecentLocation;

    /**
     * Set when the holder is constructed, so the ten-minute age counts from creation, not from
     * when a location arrived.
     */
    private long timeCreated = Utils.currentTimestamp();

    private void connectToLocationProvider() {
        googleApiClient = new GoogleApiClient.Builder(App.getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        FusedLocationProviderApi fusedLocationProviderApi;
        fusedLocationProviderApi = LocationServices.FusedLocationApi;
        // Runs when the client connects; getLastLocation returns null if the provider has no fix
        // yet.
        mostRecentLocation = fusedLocationProviderApi.getLastLocation(googleApiClient);
        Log.d(TAG, "Location: " + mostRecentLocation);
    }

    /**
     * Suspension and failure leave mostRecentLocation unchanged, so callers keep the old value
     * until the holder is replaced.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
