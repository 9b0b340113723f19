/*
 * A process-wide cache of reverse-geocoded addresses, restored from preferences on first access
 * and rewritten in full after each add. add flattens an Address into a plain StoredAddress record
 * that Gson can write, and toMap rebuilds Address objects from those records keyed by LatLng.
 * getInstance is synchronized on the class, and toMap and add are synchronized on the instance.
 */
package com.veldevel.Common.PhotoUtils;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Storage.PreferencesStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The geocoded addresses kept across starts, by the point that was looked up. Only what the app
 * reads of an Address is kept: its lines, locality, admin area and country name.
 */
public class PersistedLatLngToAddress {
    /**
     * The preferences key holding the JSON of the whole instance.
     */
    private static final String PREFS_TAG = "prefsLatLngToAddress";
    private static PersistedLatLngToAddress instance;
    private List<StoredAddress> addresses = new ArrayList<>();

    /**
     * Plain fields, so Gson writes this record instead of the Address object itself.
     */
    private static class StoredAddress {
        double lat;
        double lng;
        List<String> lines = new ArrayList<>();
        String locality;
        String adminArea;
        String countryName;
    }

    private PersistedLatLngToAddress() {
    }

    public static synchronized PersistedLatLngToAddress getInstance() {
        if (instance == null) {
            String wire = PreferencesStorage.getString(PREFS_TAG, "");
            // When nothing is stored, or the parse gives null, a fresh empty instance is created
            // below.
            instance = Utils.nonEmpty(wire) ? JsonHelper.fromJson(wire, PersistedLatLngToAddress.class) : null;
            if (instance == null) {
                instance = new PersistedLatLngToAddress();
            }
        }
        return instance;
    }

    // A new map each call; a point stored twice keeps its last address.
    public synchronized Map<LatLng, Address> toMap() {
        Map<LatLng, Address> res = new HashMap<>();
        for (StoredAddress s : addresses) {
            // Rebuilt with the device's current locale, which may differ from the locale in use
            // when the address was looked up.
            Address address = new Address(Locale.getDefault());
            for (int i = 0; i < s.lines.size(); i++) {
                address.setAddressLine(i, s.lines.get(i));
            }
            address.setLocality(s.locality);
            address.setAdminArea(s.adminArea);
            address.setCountryName(s.countryName);
            // LatLng equality decides duplicates, and later records overwrite earlier ones in list
            // order.
            res.put(new LatLng(s.lat, s.lng), address);
        }
        return res;
    }

    public synchronized void add(LatLng latLng, Address address) {
        StoredAddress s = new StoredAddress();
        s.lat = latLng.latitude;
        s.lng = latLng.longitude;
        // getMaxAddressLineIndex is -1 when there are no lines, so none are stored; a maximum
        // index of 2 stores three lines.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            s.lines.add(address.getAddressLine(i));
        }
        s.locality = address.getLocality();
        s.adminArea = address.getAdminArea();
        s.countryName = address.getCountryName();
        // Appended even when the point is already stored, so the list can hold several records for
        // one point.
        addresses.add(s);
        // The whole instance is rewritten on each add, so the cost grows with the number of stored
        // addresses.
        PreferencesStorage.putString(PREFS_TAG, JsonHelper.toJson(this));
    }
}
