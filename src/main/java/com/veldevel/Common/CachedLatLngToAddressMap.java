/*
 * Resolves a LatLng to an Address through a lazily created singleton, checking in order the map
 * loaded from PersistedLatLngToAddress, an in-memory map of earlier nearby matches, and a scan of
 * stored points within Constants.locationNearbyMinMeters. On a full miss it starts a background
 * Geocoder lookup, at most one at a time, and returns null. A found address is added to the loaded
 * map and to the persisted store, then handed to the callback, so callers get null first and the
 * address later.
 */
package com.veldevel.Common;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Common.PhotoUtils.PersistedLatLngToAddress;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// cache of geocoded addresses by location; a location close to a cached one reuses its address

public class CachedLatLngToAddressMap {
  private static final String TAG = CachedLatLngToAddressMap.class.getName();

  /**
   * Created on the first getInstance call; getInstance is synchronized so concurrent first calls
   * build only one instance.
   */
  private static CachedLatLngToAddressMap instance = null;
  private Map<LatLng, Address> latLngToAddressOriginal;
  /**
   * Memory only: maps a query point to the address of a stored point near it, so repeating the
   * same query hits exactly without the distance scan.
   */
  private Map<LatLng, Address> latLngToAddressExtended = new HashMap<LatLng, Address>();
  private PersistedLatLngToAddress persistedLatLngToAddress;
  /**
   * Set before a lookup starts and cleared in onPostExecute whether or not an address came back;
   * while set, misses return null and their callbacks are dropped.
   */
  private boolean fetchingFromCloud = false;

  private CachedLatLngToAddressMap() {
    persistedLatLngToAddress = PersistedLatLngToAddress.getInstance();
    latLngToAddressOriginal = persistedLatLngToAddress.toMap();
  }

  public static synchronized CachedLatLngToAddressMap getInstance() {
    if (instance == null)
      instance = new CachedLatLngToAddressMap();

    return instance;
  }

  private class FetchAddress extends AsyncTask<LatLng, Void, Address> {

    LatLng latLng;
    AddressReadyCallback addressReadyCallback;
    public FetchAddress( AddressReadyCallback cb ) {
      addressReadyCallback = cb;
    }

    protected Address doInBackground(LatLng... params) {
      Log.i(TAG, "Fetching address with geocoder...");
      Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());

      latLng = params[0];
      List<Address> addresses = null;
      try {
        // Asks for at most one result; I/O errors and out-of-range coordinates leave addresses
        // null, so the task yields null.
        addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
      } catch (IOException|IllegalArgumentException exception) {
      }

      return addresses != null && addresses.size() > 0 ? addresses.get(0) : null;
    }

    protected void onPostExecute(Address address) {
      Log.i(TAG, "New address: " + address);
      if (address != null) {
        latLngToAddressOriginal.put(latLng, address);
        persistedLatLngToAddress.add(latLng, address);
        if (addressReadyCallback != null )
          addressReadyCallback.onAddressReady( address );
      }

      // A failed lookup also clears the flag, so the next miss can try again.
      fetchingFromCloud = false;
    }
  }

  public synchronized Address getAddressFromLatLng(LatLng latLng, AddressReadyCallback addressReadyCallback) {

    // not found
    if (latLng == null)
      return null;

    // found exact in local cache
    Address address = latLngToAddressOriginal.get(latLng);
    if (address != null) {
      Log.i(TAG, "found exact: " + address );
      return address;
    }

    // found near in extended local cache
    address = latLngToAddressExtended.get(latLng);
    if (address != null) {
      Log.i(TAG, "found extended: " + address );
      return address;
    }

    // created extended
    for (Map.Entry<LatLng,Address> entry : latLngToAddressOriginal.entrySet()) {
      double distMeters = Utils.computeLatLngDistanceMeters(entry.getKey(), latLng);
      // Strictly below the threshold: with 150 m, a stored point 120 m away matches but one
      // exactly 150 m away does not; the first match in iteration order wins, not necessarily the
      // nearest.
      if (distMeters < Constants.locationNearbyMinMeters) {
        address = entry.getValue();
        if (address == null) {
          Assertions.failed("null address cached");
          continue;
        }

        latLngToAddressExtended.put(latLng, address);
        Log.i(TAG, "created extended: " + address );
        return address;
      }
    }

    // fetch near from cloud
    if (!fetchingFromCloud) {
      fetchingFromCloud = true;
      Log.i(TAG, "fetching from cloud..." );
      // Runs on the thread pool executor so the lookup is not queued behind other AsyncTasks on
      // the default serial executor.
      new FetchAddress( addressReadyCallback ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
    }
    else
      Log.i(TAG, "Busy..." );

    return null;
  }
}
