/*
 * Reconciles a personal directory of pubs with the cloud backend. Pubs the backend already knows,
 * including deleted ones, are read back by type. If name, icon or visibility differ, the local
 * copy is overwritten when someone else created the pub, and the server copy is overwritten when
 * it is the user's own. Pubs the backend does not know are created with placeholder content, then
 * updated locally with the uuid the server returns, and then written with their real data. The
 * method returns whether anything differed or was created, and false when offline or when there is
 * no REST API.
 */
package com.veldevel.Storage;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestResponse;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    private static final String TAG = SyncManager.class.getName();

    public static synchronized boolean
    syncPersonalDirectoryFromCloud(PubDirectory savedPlaces) {
        Log.i(TAG, "Syncing saved places from cloud");

        boolean changed = false;
        // Null here means no connection; the sync then returns without touching the directory.
        UberCloudAdapter uberCloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
        if (uberCloudAdapter == null) {
            Log.i(TAG, "Offline");
            return false;
        }

        RestApi restApi = uberCloudAdapter.getLoggedInConnectedRestApi();
        if (restApi == null) {
            Log.e(TAG, "Rest api is null");
            return false;
        }

        // Iterates over a new list from getAllPubs, so updatePub and setRealUuid calls on the
        // directory during the loop do not disturb the iteration.
        for (Pub pub : savedPlaces.getAllPubs(true)) {
            // Beacon pubs are skipped unless Constants.thingsOn() is true.
            if (pub.getId().isBeacon() && !Constants.thingsOn()) {
                continue;
            }

            if (pub.isKnownToBackend()) {
                Pub fromCloud = null;
                if(pub.getId().isUser()) {
                    fromCloud = getUserFromRestResponse(restApi.readUser(pub.getUuid()));

                } else if(pub.getId().isBeacon()) {
                    fromCloud = getFromRestResponse(restApi.readBeacon(pub.getUuid()));

                } else if(pub.getId().isGeoLocation()) {
                    fromCloud = getFromRestResponse(restApi.readPlace(pub.getUuid()));

                } else {
                    // Any id that is not a user, beacon or geolocation fails an assertion.
                    Assertions.failed("Wrong type in placebook: " + pub.toString());
                }

                if (fromCloud != null) {
                    // A difference in any one of name, icon or visibility counts as a change.
                    if( !fromCloud.getName().equals(pub.getName()) ||
                        !fromCloud.getIcon().equals(pub.getIcon()) ||
                        fromCloud.getIsPublic() != pub.getIsPublic()) {
                        changed = true;

                        // if we didn't create it, it's not ours to change!
                        if (!pub.isMine()) {
                            savedPlaces.updatePub(pub, fromCloud.getName(), fromCloud.getIcon(), fromCloud.getIsPublic());
                        } else {
                            if (pub.getId().isBeacon()) {
                                // For the user's own pub, the local JSON is pushed and overwrites
                                // the server copy.
                                restApi.updateBeacon(pub.getUuid(), pub.getIsPublic(), pub.toJson());
                            } else {
                                restApi.updatePlace(pub.getUuid(), pub.getIsPublic(), pub.toJson());
                            }
                        }

                    }

                } else {
                    // A failed or invalid read is only logged and does not set changed.
                    Log.e(TAG, "Pub from profile not found in the DB: " + pub.toString());
                }

            } else {
                // create entry on the cloud and save updates to phone
                if(pub.getId().isBeacon()) {
                    // Creation takes two steps: the beacon is created as non-public with
                    // placeholder JSON, then the local uuid is replaced and the real data is
                    // written using the returned pub, which carries the new uuid.
                    String uuid = restApi.createBeacon(pub.getId().getMac(), false,
                            Utils.makePlaceHolderBeacon().toJson());
                    Assertions.checkState(uuid != null, "missing uuid");

                    pub = savedPlaces.setRealUuid(pub, uuid);
                    restApi.updateBeacon(uuid, pub.getIsPublic(), pub.toJson());

                } else {
                    Assertions.checkState(pub.getId().isGeoLocation(), "can't allocate: " + pub.toString());
                    String uuid = restApi.createPlace(pub.getId().getLat(), pub.getId().getLng(), false,
                            Utils.makePlaceHolderPlace().toJson());
                    Assertions.checkState(uuid != null, "missing uuid");

                    // Geolocation pubs get their uuid set through UserProfile's personal directory
                    // rather than through the savedPlaces argument.
                    pub = UserProfile.getInstance().setRealUuidForPubInPersonalDirectory(pub, uuid);
                    restApi.updatePlace(uuid, pub.getIsPublic(), pub.toJson());
                }

                changed = true;
            }
        }

        return changed;
    }

    private static Pub
    getFromRestResponse(RestResponse restResponse) {
        Pub pub;
        if( !restResponseHasValidData(restResponse)) {
            Log.e(TAG, "invalid rest response");
            pub = null;

        } else {
            pub = Pub.fromJson(restResponse.getData());
        }

        return pub;
    }

    private static boolean
    restResponseHasValidData(RestResponse restResponse) {
        // Data of 20 characters or fewer counts as no data; for example, "{}" is rejected.
        return (restResponse != null &&
                restResponse.getData() != null &&
                restResponse.getData().length() > 20);
    }

    /**
     * Expects a JSON object whose "user" field holds the user JSON. Invalid data, or a missing or
     * unparsable field, results in null.
     */
    private static Pub
    getUserFromRestResponse(RestResponse restResponse) {
        Pub pub = null;

        if( !restResponseHasValidData(restResponse)) {
            Log.e(TAG, "invalid user rest response");

        } else {
            try {
                String userStr = new JSONObject(restResponse.getData()).getString("user");
                if (userStr != null) {
                    pub = new GsonBuilder().create().fromJson(userStr, User.class);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return pub;
    }
}
