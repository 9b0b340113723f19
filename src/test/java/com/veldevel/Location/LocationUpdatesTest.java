/*
 * Checks that a fix injected through Robolectric's shadow LocationManager reaches the
 * CachedFusedLocationProvider singleton. The test takes the provider and lets queued main-thread
 * work run. It then simulates a network fix and polls for up to ten seconds for the provider's
 * most recent location before comparing its latitude.
 */
package com.veldevel.Location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.veldevel.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location provider that MainActivity connects: once connected, the device's fixes reach it. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesTest {
    @Test
    public void fixFromTheDeviceBecomesTheMostRecentPlace() throws Exception {
        CachedFusedLocationProvider provider = CachedFusedLocationProvider.getInstance();
        AppRun.waitFor(0); // connected
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.0853);
        here.setLongitude(34.7818);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // If the deadline passes with nothing stored, the assertion below fails with a
        // NullPointerException rather than a value mismatch.
        long end = System.currentTimeMillis() + 10000; // the place is handled (geocoded) off the main thread
        while (provider.fetchMostRecentLocation() == null && System.currentTimeMillis() < end) AppRun.waitFor(0);
        // The 1e-9 tolerance requires 32.0853 to come through essentially unchanged.
        assertEquals(32.0853, provider.fetchMostRecentLocation().getLocation().getLatitude(), 1e-9);
    }
}
