/*
 * Builds the overview lists from the data behind Controller.api() and adds device contacts through
 * the server. Most getters take all personal pubs, keep those of one id kind, sort them with
 * CombinedRankingComparator and return them copied into an ArrayList. The nearby list instead
 * merges snapped saved places or the current location, nearby beacons, and recently reported
 * nearby friends. addContactFromDevice checks the number and looks for a duplicate on the calling
 * thread, then searches the server on a new thread and posts the results and dialog handling back
 * to the caller's activity.
 */
package com.veldevel.UI.Overview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.veldevel.Common.App;
import com.veldevel.Common.CombinedRankingComparator;
import com.veldevel.Common.Constants;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestResponse;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.Services.Location.CachedLocation;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Common.ClickableIconWithLocation;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OverviewControllerImpl implements OverviewController {
    private static final String TAG = OverviewControllerImpl.class.getName();
    private static OverviewControllerImpl instance = null;

    /**
     * Created on the first call and returned on every later one.
     */
    public static OverviewControllerImpl getInstance() {
        if (instance == null) {
            instance = new OverviewControllerImpl();
        }

        return instance;
    }

    @Override
    public Place getCurrentLocationAsNewPlace() {
        Place place;

        PlaceLocation lastLocation = Controller.api().getRecentLocation();
        if (lastLocation == null || lastLocation.getLocation() == null) {
            place = null;
        } else {
            final String preciseAddress = Utils.preciseAddressStr(lastLocation.getAddress());
            if (preciseAddress == null) {
                place = new Place(lastLocation, "Location without address", new Icon(Icon.Type.UNKNOWN_PLACE), Utils.generateTempUuid(), UserProfile.getInstance().getDbUuid(), true);
            } else {
                place = new Place(lastLocation, preciseAddress, new Icon(Icon.Type.LOCATION), Utils.generateTempUuid(), UserProfile.getInstance().getDbUuid(), true);
            }
        }

        return place;
    }

    @Override
    public List<ClickableIconWithLocation> getNearbyPubsToDisplay() {
        List<Pub> result = new LinkedList<>();

        // Add up to 3 saved places the current location snaps to, otherwise the current location itself
        Pub currentAddress = getCurrentLocationAsNewPlace();

        if (currentAddress != null) {
            List<Pub> snapToSaved = Controller.api().snapGeoLocationToSavedPlaces(currentAddress.getId());
            int numNearbyPlacesAdded = 0;
            for (Pub snapped : snapToSaved) {
                result.add(snapped);
                // Counting after each add keeps at most three: with five snapped places the first
                // three are taken, and with none the current location is added instead.
                if (++numNearbyPlacesAdded >= 3) {
                    break;
                }
            }
            if (numNearbyPlacesAdded == 0) {
                result.add(currentAddress);
            }
        }

        // Add the beacons we got
        if (Constants.thingsOn()) {
            Set<PubId> nearbyBeacons = Controller.api().getNearbyBeacons();
            for (PubId pId : nearbyBeacons) {
                // Skips beacons whose id is already in the list and beacons the lookup cannot
                // find.
                if (!Utils.contains(result, pId)) {
                    Pub pub = Controller.api().lookupPersonalPubById(pId, true);
                    if (pub != null) {
                        result.add(pub);
                    }
                }
            }
        }

        // Also consider friends that are nearby (within 100m and report within the last 30 min)
        Location loc = CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
        // Without a real-time fix, no friends are considered. A friend is added when reported
        // under 30 minutes ago and under 100 m away: one reported 20 minutes ago at 80 m
        // qualifies, while one reported 35 minutes ago does not.
        if (loc != null) {
            Collection<Pub> savedPubs = Controller.api().getAllPersonalPubs();
            for (Pub pub : savedPubs) {
                // Add friends near by
                if (pub.getId().isUser()) {
                    CachedLocation cl = Controller.api().getLatestUserOrBeaconLocation(pub, true);
                    if (cl != null &&
                            Utils.timePastSince(cl.timeReported()) < TimeUnit.MINUTES.toMillis(30) &&
                            Utils.computeLatLngDistanceMeters(cl.getLat(), cl.getLon(), loc.getLatitude(), loc.getLongitude()) < 100) {
                        result.add(pub);
                    }
                }
            }
        }

        Log.i(TAG, "Nearby pubs to display: " + result.size());
        // The sort works in place; copying into an ArrayList yields the list type the interface
        // returns.
        return new ArrayList<>(sortByRanking(result));
    }

    @Override
    public List<ClickableIconWithLocation> getPlacesToDisplay() {
        List<Pub> result = new LinkedList<>();
        Collection<Pub> savedPubs = Controller.api().getAllPersonalPubs();
        for (Pub pub : savedPubs) {
            // Keeps landmark and geo-location pubs; beacons and users go to their own lists.
            if (pub.getId().isLandmark() || pub.getId().isGeoLocation()) {
                result.add(pub);
            }
        }

        Log.i(TAG, "Places to display: " + result.size());
        return new ArrayList<>(sortByRanking(result));
    }

    @Override
    public List<ClickableIconWithLocation> getBeaconsToDisplay() {
        List<Pub> result = new LinkedList<>();
        Collection<Pub> savedPubs = Controller.api().getAllPersonalPubs();
        for (Pub pub : savedPubs) {
            if (pub.getId().isBeacon()) {
                result.add(pub);
            }
        }

        Log.i(TAG, "Beacons to display: " + result.size());
        return new ArrayList<>(sortByRanking(result));
    }

    /**
     * Sorts the given list in place and returns the same list.
     */
    private List<Pub> sortByRanking(List<Pub> list) {
        Collections.sort(list, new CombinedRankingComparator());
        return list;
    }

    @Override
    public List<ClickableIconWithLocation> getContactsToDisplay() {
        List<Pub> result = new LinkedList<>();
        Collection<Pub> savedPubs = Controller.api().getAllPersonalPubs();
        for (Pub pub : savedPubs) {
            if (pub.getId().isUser()) {
                result.add(pub);
            }
        }

        Log.i(TAG, "Users to display: " + result.size());
        return new ArrayList<>(sortByRanking(result));
    }

    @Override
    public List<ClickableIconWithLocation> getPhotosToDisplay(final boolean omitItemsOnMap) {
        // Every photo, as a timeline photo event (a ClickableIconWithLocation item).
        return new ArrayList<ClickableIconWithLocation>(PhotoFetcher.getAllPhotos(Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Override
    public void addContactFromDevice(final String numberStr, String name, final TilesOverviewFragment caller) {
        final String cleanNumber = Utils.extractPhoneNumberFromRawString(numberStr);
        // When the cleaned number is empty, only a toast is shown and nothing is added.
        if (Utils.empty(cleanNumber)) {
            Toast.makeText(App.getContext(), "Invalid number (must be 11 digits and start with +1): " + numberStr, Toast.LENGTH_LONG).show();
        } else {
            // A user id built from the cleaned number detects a contact already in the directory,
            // in which case only a toast is shown.
            Pub user = Controller.api().lookupPersonalPubById(PubId.makeUserId(cleanNumber), false);
            if (user != null) {
                Toast.makeText(App.getContext(), "Already in contacts list: " + numberStr, Toast.LENGTH_LONG).show();
            } else {
                // Show a progress dialog. The activity is kept: the fragment may be detached
                // (getActivity() null) before the background work ends.
                final Activity activity = caller.getActivity();
                // The dialog needs the caller's activity, so the fragment must be attached when
                // this runs.
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage("Fetching profile from server...");
                dialog.show();

                // Do the real work in the background: look for the user on the network
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Blocks this background thread until connected; a null adapter means the
                        // network is unavailable.
                        UberCloudAdapter cloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
                        if (cloudAdapter == null) {
                            showError("Network not available");
                        } else {
                            RestApi rest = cloudAdapter.getLoggedInConnectedRestApi();
                            RestResponse response = rest.searchUserByPhoneNumber(cleanNumber);
                            // A null response is reported as the user not being found.
                            if (response == null) {
                                showError("User not found - please invite her :)");
                            } else {
                                // Get the user string out of the query result
                                String userStr = null;
                                // A parse failure or a missing user key leaves userStr null, which
                                // ends in the profile-not-found error.
                                try {
                                    userStr = new JSONObject(response.getData()).getString("user");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Get actual User record
                                User addedUser = null;
                                if (userStr != null) {
                                    Log.i(TAG, "Parsing user: " + userStr);
                                    addedUser = new GsonBuilder().create().fromJson(userStr, User.class);
                                }

                                if (addedUser == null) {
                                    showError("User profile not found...");
                                } else {
                                    // Finally, add to contacts and dismiss dialog
                                    Controller.api().addToPersonalDirectory(addedUser);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dialog.isShowing()) {
                                                dialog.dismiss();
                                            }

                                            // Refreshes with a network fetch so the new contact
                                            // appears, while the fragment is still shown.
                                            if (caller.isAdded()) {
                                                caller.update(false);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // Called from the background thread, so the toast and the dialog dismissal are
                    // posted to the saved activity's UI thread.
                    private void showError(final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(App.getContext(), "Error: " + msg, Toast.LENGTH_LONG).show();

                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }
}
