/*
 * Declares the REST operations the app needs from its backend. These cover connection and login,
 * creating image containers and uploading to them, reading and searching users, places and
 * beacons, creating, updating and deleting places and beacons, updating users, and fetching events
 * per topic.
 */
package com.veldevel.NetWork.REST;

import com.veldevel.NetWork.ResponseContent;

import java.util.List;

public interface RestApi {
    void connect();
    boolean isConnected();
    String getToken();
    String getUuid();
    boolean login(String phoneNumber);
    String createCollection();
    /**
     * Takes a collection identifier. The returned container is read through getImageContainerUuid
     * and getImageContainerUrl.
     */
    ResponseContent createImageContainer(String collectionUuid, double latitude,
                                           double longitude);
    void uploadImageToContainer(String imageUri, String containerUuid);
    String getImageContainerUuid(ResponseContent container);
    String getImageContainerUrl(ResponseContent container);

    RestResponse readUser(String uuid);
    RestResponse readPlace(String uuid);
    RestResponse lookupBeacon(String beaconName);
    RestResponse readBeacon(String uuid);
    List<RestResponse> searchPlacesNearLatLong(Double latitude, Double longitude, double maxDistance);

    RestResponse searchUserByPhoneNumber(String phoneNumber);

    String createPlace(Double latitude, Double longitude, boolean open, String placeName);
    String createBeacon(String mac, boolean openStatus, String comment);

    boolean updatePlace(String uuid, boolean open, String longDescription);
    boolean updateBeacon(String uuid, boolean openStatus, String comment);
    boolean updateUser(String uuid, String nickname);

    boolean deleteBeacon(String uuid);
    boolean deletePlace(String uuid);

    List<RestResponse> getAllBeacons();

    /**
     * Returns at most amount events for the topic.
     */
    List<RestResponse> getLatestEvents(String topic, int amount);
    /**
     * Unlike getLatestEvents, this takes no count limit and selects events by a timestamp instead.
     */
    List<RestResponse> getEventsSinceTimestamp(String topic, long lastEventTimestamp);
}
