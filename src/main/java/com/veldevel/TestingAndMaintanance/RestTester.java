/*
 * Exercises a REST client against a live backend, checking each call by reading the result back
 * and comparing it with what was sent. The entry point test() opens one RestImpl connection and
 * passes that same instance to each check in turn, so the login done first supplies the user token
 * that later checks compare owners against. The place and beacon checks are grouped by testPlaces
 * and testBeacons, which stop at the first failing step. Several checks cast the RestApi to
 * RestImpl to reach its token and counting helpers.
 */
package com.veldevel.TestingAndMaintanance;

import android.util.Log;

import com.veldevel.Common.Utils;
import com.veldevel.NetWork.MQTT.CloudMqttAdapter;
import com.veldevel.NetWork.MQTT.CloudMqttAdapterTestingApi;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestImpl;
import com.veldevel.NetWork.REST.RestResponse;

import java.util.UUID;

public class RestTester {
    private static String TAG = RestTester.class.getName();


    /**
     * Logs in, then checks the events historian, stopping at the first failure; returns true only
     * when both pass. The place and beacon groups are not run from here.
     */
    public boolean test() {
        RestApi rest = new RestImpl();
        // Connected once here; every check below shares this instance and the login state it
        // gains.
        rest.connect();

        if ( ! testLogin(rest)) {
            Log.e(TAG, "failed login.");
        } else if (! testEventsHistorian(rest)) {
            Log.e(TAG, "failed testEventsHistorian.");
        } else {
            Log.e(TAG, "all ok");
            return true;
        }
        return false;
    }

    /**
     * Publishes one message through a short-lived MQTT testing client: connect, wait for the
     * connection, publish, then disconnect.
     */
    private void publish(String topic, String payload) {
        CloudMqttAdapterTestingApi cloudMqttAdapter = CloudMqttAdapter.testingApi();
        String clientId = "testClient";

        Log.i(TAG, "publishSomething");
        cloudMqttAdapter.connect(clientId);
        // Spins with no sleep or timeout until the client reports connected, so this call blocks
        // the calling thread for as long as the connection takes and does not return if it never
        // comes up.
        while (! cloudMqttAdapter.isConnected(clientId)) {}

        Log.i(TAG, "connected");
        cloudMqttAdapter.publish(clientId, topic, payload);
        Log.i(TAG, "published");
        cloudMqttAdapter.disconnect(clientId);
    }

    /**
     * Logs the event count for the topic before and after publishing one payload to it, so the two
     * log lines show whether the publish was recorded; it returns true whatever the counts are.
     */
    private boolean testEventsHistorian(RestApi rest) {
        String topic = "/event/message/personal/R9e2tXWRZcSpw2n2eMmmxL";
        String payload = "{\"oh\":\"yea!\"}";

        Log.i(TAG, "JJJ number of events: " + ((RestImpl)rest).getNumberOfEvents(topic));
        publish(topic, payload);
        Log.i(TAG, "JJJ number of events: " + ((RestImpl)rest).getNumberOfEvents(topic));


        return true;
    }

    /**
     * The first number is expected to be rejected, so a valid token after that login fails the
     * check. The second number must then yield a valid token, which stays on the client for later
     * owner comparisons.
     */
    private boolean testLogin(RestApi rest) {
        rest.login("+12121111111");
        if (((RestImpl)rest).getUserToken().isValid()) {
            return false;
        }
        rest.login("+12122111111");
        if (!((RestImpl)rest).getUserToken().isValid()) {
            Log.i(TAG, "token = " + ((RestImpl)rest).getUserToken().toString());
            return false;
        }

        return true;
    }

    /**
     * A search by the logged-in number must return the current user's uuid, and a search for a
     * different number must return null.
     */
    private boolean testLookupUser(RestApi rest) {
        RestResponse restResponse = rest.searchUserByPhoneNumber("+12122111111");
        if ( ! restResponse.getUuid().equals(((RestImpl)rest).getUserToken().getUuid())) {
            return false;
        }
        if ( rest.searchUserByPhoneNumber("+12122111112") != null) {
            return false;
        }

        return true;
    }

    /**
     * Writes a fresh random UUID string as the user's data and reads it back; because each run
     * uses a new string, a match shows this update reached the server rather than an older value
     * coming back.
     */
    private boolean updateReadUser(RestApi rest) {
        String data = UUID.randomUUID().toString();
        String currentUserId = ((RestImpl)rest).getUserToken().getUuid();
        // Without a uuid there is no user id to update or read.
        if (currentUserId == null) {
            return false;
        }
        rest.updateUser(currentUserId, data);
        RestResponse readResponse = rest.readUser(currentUserId);
        if ( ! readResponse.getData().equals(data)) {
            return false;
        }

        return true;
    }


    /**
     * Creates a public place at 30.0, 40.0 and compares each field read back, including the owner
     * against the logged-in uuid. The place is deleted only when every comparison passes; a failed
     * comparison returns before the delete.
     */
    private boolean testCreateReadPlace(RestApi rest) {
        String placeData = "somePlaceData";
        Double latitude = 30.0;
        Double longitude = 40.0;
        boolean isPublic = true;

        String placeId = rest.createPlace(latitude, longitude, isPublic, placeData);
        if (placeId == null) {
            return false;
        }

        RestResponse response = rest.readPlace(placeId);
        if ( ! response.getData().equals(placeData)) {
            return false;
        }
        // Compared as Double with equals, so 30.0 must come back exactly, with no rounding.
        if ( ! response.getLatitude().equals(latitude)) {
            return false;
        }
        if ( ! response.getOwner().equals(((RestImpl)rest).getUserToken().getUuid())) {
            return false;
        }
        if ( ! response.getLongitude().equals(longitude)) {
            return false;
        }

        if ( response.isPublic() != isPublic) {
            return false;
        }


        rest.deletePlace(placeId);
        return true;
    }

    /**
     * Reads a freshly generated uuid that was never created; the check passes when the client
     * returns null or a response marked invalid, and fails only on a valid response.
     */
    private boolean testReadFabricatedPlace(RestApi rest) {
        String fakeId = getFakeUuid(rest);

        RestResponse response = rest.readPlace(fakeId);
        if (response == null) {
            return true;
        }
        if (response.isValid()) {
            return false;
        }
        return true;
    }

    /**
     * Create, confirm valid, delete, then read again; the final read calls isValid directly on the
     * result, so it relies on readPlace returning a response object for a deleted place.
     */
    private boolean testCreateDeletePlace(RestApi rest) {
        boolean isPublic = true;
        String placeId = rest.createPlace(30.0, 40.0, isPublic, "somePlaceData");
        if (placeId == null) {
            return false;
        }

        RestResponse response = rest.readPlace(placeId);
        if (! response.isValid()) {
            return false;
        }

        if ( ! rest.deletePlace(placeId)) {
            return false;
        }

        return ! rest.readPlace(placeId).isValid();
    }

    /**
     * Flips isPublic from true to false and replaces the data, then checks both changed while the
     * owner stayed the current user; every return after creation deletes the place.
     */
    private boolean testCreateUpdatePlace(RestApi rest) {
        boolean isPublic = true;
        String placeId = rest.createPlace(30.0, 40.0, isPublic, "somePlaceData");
        if (placeId == null) {
            return false;
        }

        boolean newIsPublic = false;
        String newData = "someNewPlaceData";
        rest.updatePlace(placeId, newIsPublic, newData);

        RestResponse response = rest.readPlace(placeId);

        if ( ! response.getData().equals(newData)) {
            rest.deletePlace(placeId);
            return false;
        }
        if ( response.isPublic() != newIsPublic) {
            rest.deletePlace(placeId);
            return false;
        }
        if ( ! response.getOwner().equals(((RestImpl)rest).getUserToken().getUuid())) {
            rest.deletePlace(placeId);
            return false;
        }

        rest.deletePlace(placeId);
        return true;
    }


    /**
     * The rest argument is not used; the id comes from Utils alone.
     */
    private String getFakeUuid(RestApi rest) {
        return Utils.generateTempUuid();

    }


    /**
     * Updating an id that was never created must report failure; the delete afterwards is
     * attempted anyway and its result ignored.
     */
    private boolean testFailUpdateFakePlace(RestApi rest) {
        String fakePlaceId = getFakeUuid(rest);

        boolean newIsPublic = false;
        String newData = "someNewPlaceData";

        boolean success = rest.updatePlace(fakePlaceId, newIsPublic, newData);

        rest.deletePlace(fakePlaceId);
        return !success;
    }

    /**
     * Compares the count from RestImpl's own helper with the size of the search result for a 0.01
     * range around 37.0, -122.0.
     */
    private boolean testSearchPlacesNearLatLong(RestApi rest) {
        Double lat = 37.0;
        Double lon = -122.0;
        double range = 0.01;

        int numberOfExpectedPlaces = ((RestImpl)rest).getNumberOfPlacesNear(lat, lon, range);
        int numberOfPlaces = rest.searchPlacesNearLatLong(lat, lon, range).size();

        return (numberOfExpectedPlaces == numberOfPlaces);
    }

    /**
     * Runs the six place checks in order, logs the first that fails and skips the rest; returns
     * true only if all pass.
     */
    boolean testPlaces(RestApi rest) {
        if ( ! testCreateReadPlace(rest)) {
            Log.i(TAG, "failed place create test.");
        } else if ( ! testReadFabricatedPlace(rest)) {
            Log.i(TAG, "failed read fabricated place test.");
        } else if ( ! testCreateDeletePlace(rest)) {
            Log.i(TAG, "failed place create and delete.");
        } else if ( ! testCreateUpdatePlace(rest)) {
            Log.i(TAG, "failed place create and update.");
        } else if ( ! testFailUpdateFakePlace(rest)) {
            Log.i(TAG, "failed update fake place.");
        } else if ( ! testSearchPlacesNearLatLong(rest)) {
            Log.i(TAG, "failed SearchPlacesNearLatLong.");
        } else {
            return true;
        }
        return false;
    }


    /**
     * Helper for the delete and update beacon checks, using the same mac, visibility and data as
     * testCreateReadBeacon.
     */
    private String createBeacon(RestApi rest) {
        String beaconMac = "someMac";
        boolean isPublic = true;
        String data = "someBeaconData";

        return rest.createBeacon(beaconMac, isPublic, data);
    }


    private boolean testCreateReadBeacon(RestApi rest) {
        String beaconMac = "someMac";
        boolean isPublic = true;
        String data = "someBeaconData";

        String beaconId = rest.createBeacon(beaconMac, isPublic, data);
        if (beaconId == null) {
            return false;
        }


        // An id prefixed with "wrongid" does not name the beacon just created, so this read must
        // return null, which fixes null as readBeacon's not-found result.
        RestResponse response = rest.readBeacon("wrongid" + beaconId);
        if (response != null) {
            return false;
        }

        response = rest.readBeacon(beaconId);
        if (response == null) {
            return false;
        }

        if ( ! response.getData().equals(data)) {
            return false;
        }

        if ( response.isPublic() != isPublic) {
            return false;
        }

        if ( ! response.getOwner().equals(((RestImpl)rest).getUserToken().getUuid())) {
            return false;
        }

        if ( ! response.getMac().equals(beaconMac)) {
            return false;
        }

        rest.deleteBeacon(beaconId);
        return true;
    }


    /**
     * Create, confirm valid, delete, then confirm the id no longer reads as a valid beacon.
     */
    private boolean testCreateDeleteBeacon(RestApi rest) {
        String beaconId = createBeacon(rest);

        RestResponse response = rest.readBeacon(beaconId);

        if (! response.isValid()) {
            return false;
        }

        if ( ! rest.deleteBeacon(beaconId)) {
            return false;
        }

        // A beacon that is not found reads as null (see testCreateReadBeacon).
        response = rest.readBeacon(beaconId);
        return response == null || ! response.isValid();
    }


    /**
     * Flips visibility to false and replaces the data, verifies the owner is unchanged, and
     * deletes the beacon on every return path.
     */
    private boolean testCreateUpdateBeacon(RestApi rest) {
        String beaconId = createBeacon(rest);

        boolean newIsPublic = false;
        String newData = "someNewBeaconData";

        rest.updateBeacon(beaconId, newIsPublic, newData);

        RestResponse response = rest.readBeacon(beaconId);

        if ( !response.getData().equals(newData)) {
            rest.deleteBeacon(beaconId);
            return false;
        }
        if ( ! response.getOwner().equals(((RestImpl)rest).getUserToken().getUuid())) {
            rest.deleteBeacon(beaconId);
            return false;
        }
        if ( response.isPublic() != newIsPublic) {
            rest.deleteBeacon(beaconId);
            return false;
        }

        rest.deleteBeacon(beaconId);
        return true;
    }

    /**
     * Passes when the beacon count from RestImpl's helper equals the number of beacons returned by
     * getAllBeacons.
     */
    private boolean testGetAllBeacons(RestApi rest) {
        int numberOfExpectedBeacons = ((RestImpl)rest).getNumberOfBeacons();

        return numberOfExpectedBeacons == rest.getAllBeacons().size();
    }





    /**
     * && short-circuits, so the checks run in create-read, delete, update, list order and a
     * failing check skips the later ones.
     */
    boolean testBeacons(RestApi rest) {
        return testCreateReadBeacon(rest) && testCreateDeleteBeacon(rest) && testCreateUpdateBeacon(rest) && testGetAllBeacons(rest);
    }


}
