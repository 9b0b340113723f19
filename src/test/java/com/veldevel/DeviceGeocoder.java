/*
 * Robolectric shadow of Geocoder, enabled through @Config(shadows = ...): it returns one US-locale
 * Address whose locality depends only on latitude. Longitude and maxResults are ignored, so
 * 32.0853 gives Tel Aviv and 32.8191 gives Haifa.
 */
package com.veldevel;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The device's geocoder: north of 40 degrees Lauterbrunnen, north of 32.5 Haifa, else Tel Aviv. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setLocality(latitude > 40 ? "Lauterbrunnen" : latitude > 32.5 ? "Haifa" : "Tel Aviv");
        return Collections.singletonList(address);
    }
}
