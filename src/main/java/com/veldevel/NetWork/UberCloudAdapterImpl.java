/*
 * Singleton that fronts three remote channels: a key/value map store (networkWrapper), a REST API
 * and an MQTT adapter. Outgoing position reports, messages and shares are MQTT publishes on topics
 * built from a fixed prefix plus a uuid. Message history is read back over REST as events filtered
 * by that same topic string. Latest locations, whitelist entries and activity logs live in named
 * maps. getInstanceInner starts a background connect that, under connectionLock, connects the map
 * store, then REST, logs in, then connects MQTT, so REST-dependent calls depend on that sequence
 * having finished.
 */
package com.veldevel.NetWork;

import android.accounts.NetworkErrorException;
import android.location.Location;
import android.util.Log;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.EngagementScore;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Message;
import com.veldevel.Entities.PositionReport;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.AppEngine.NetworkWrapperImpl;
import com.veldevel.NetWork.MQTT.CloudMqttAdapter;
import com.veldevel.NetWork.MQTT.CloudMqttAdapterApi;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestImpl;
import com.veldevel.NetWork.REST.RestResponse;
import com.veldevel.R;
import com.veldevel.UI.Common.ClickableIconWithLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Facilitates connecting to all cloud servers.
 */

public class UberCloudAdapterImpl implements UberCloudAdapter {

  private static String TAG = UberCloudAdapterImpl.class.getName();
  /**
   * Written only by login() and read by getLoggedInConnectedRestApi; stays false until a login
   * attempt on a connected REST API succeeds.
   */
  private boolean loginSuccess = false;

  /**
   * Held while connecting the adapters and while checking their connection state.
   */
  private Object connectionLock = new Object();

  private static UberCloudAdapterImpl instance = null;

  private NetworkWrapper networkWrapper = NetworkWrapperImpl.getInstance(App.getContext());
  private CloudMqttAdapterApi mqttAdapter = CloudMqttAdapter.api();
  private RestApi restApi = new RestImpl();
  protected UberCloudAdapterImpl() {}

  public static UberCloudAdapter getInstance() {
    // Once an instance exists this returns it directly without starting another connect; only the
    // first path goes through getInstanceInner.
    return (instance == null) ? getInstanceInner() : instance;
  }

  private static synchronized UberCloudAdapter getInstanceInner() {
    Assertions.checkNotOnUiThread();
    if (instance == null) {
      instance = new UberCloudAdapterImpl();
    }
    // Runs on every call of getInstanceInner, not only when the instance is created, so each call
    // starts another connect thread.
    instance.connectOnNewThread();
    return instance;
  }

  public static UberCloudAdapter getInstanceWaitUntilConnected() {
    // Tries at most 10 times, 500 ms apart, so a caller waits about 5 seconds before getting null.
    for (int i = 0; i < 10; i++ ) {
      getInstanceInner();
      // Taking connectionLock blocks until any connect thread holding it has finished, so the
      // state read here is not mid-connection. Only the map store and REST are checked; login and
      // MQTT are not.
      synchronized (instance.connectionLock) {
        if (!instance.networkWrapper.getConnectionState().equals(CloudHttpAdapter.ConnectionState.CONNECTED)) {
          Log.e(TAG, "Appengine not connected");
        } else if (!instance.restApi.isConnected()) {
          Log.e(TAG, "REST not connected");
        } else {
          return instance;
        }
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }
    }
    return null;
  }

  protected void connectOnNewThread() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (connectionLock) {
          networkWrapper.connect();
          restApi.connect();
          // Login must come after restApi.connect(), because login() only calls the REST login
          // when the API already reports itself connected.
          login();
          mqttAdapter.connect();
        }
      }
    }).start();
  }

  @Override
  public void reportNearByBeacons(Pub user, Location myLocation, Collection<Beacon> nearByBeacons) throws NetworkErrorException {
    incGlobalPubActivity(user);
    for (Pub beacon :  nearByBeacons) {
      // Stored as "lat,lng,time", e.g. "52.5,13.4,1000"; parseLocationFromCloud expects exactly
      // these three comma-separated fields. Java prints doubles with a dot, so the commas stay
      // unambiguous. Each beacon gets the reporter's position, not its own.
      networkWrapper.putInMap("pubIdToMostRecentLatLong", beacon.getUuid(), myLocation.getLatitude() + "," + myLocation.getLongitude() + "," + myLocation.getTime());
      PositionReport pr = new PositionReport(myLocation.getLatitude(), myLocation.getLongitude(), myLocation.getTime(), user.getUuid());
      mqttAdapter.publish("/event/position/beacon/" + beacon.getUuid(), pr.toJson());
    }
    Log.i(TAG, "done reporting beacon locations");
  }

  @Override
  public void reportSelfLocation(User user, Location myLocation) throws NetworkErrorException {
    incGlobalPubActivity(user);
    // Same three-field format as for beacons, keyed by the user's uuid, so getPubLocation works
    // for users and beacons alike.
    networkWrapper.putInMap("pubIdToMostRecentLatLong", user.getUuid(), myLocation.getLatitude() + "," + myLocation.getLongitude() + "," + myLocation.getTime());
    PositionReport pr = new PositionReport(myLocation.getLatitude(), myLocation.getLongitude(), myLocation.getTime(), user.getUuid());
    mqttAdapter.publish("/event/position/user/" + user.getUuid(), pr.toJson());
    Log.i(TAG, "done reporting self location");
  }

  @Override
  public void clearMap(String mapId) throws NetworkErrorException {
    networkWrapper.wipeoutMap(mapId);
  }

  @Override
  public Message sendMessage(User user, Pub place, MessageContent messageContent) throws NetworkErrorException {
    incGlobalPubActivity(user);
    Message message = Message.makeNew(user, place, messageContent);
    // Must use the same prefixes as getAllMessages, or fetched history would miss these messages.
    // Any place whose id is not a beacon goes to the place prefix.
    String topicPrefix = place.getId().isBeacon() ? "/event/message/beacon/" : "/event/message/place/";
    mqttAdapter.publish(topicPrefix + place.getUuid(), message.toJson());
    return message;
  }

  @Override
  public List<Message> getAllMessages(Pub place, long sinceTimeStamp) throws NetworkErrorException {
    // Only beacon and geolocation places are accepted here, while sendMessage accepts any place.
    Assertions.checkState(place.getId().isBeacon() || place.getId().isGeoLocation(), "Wrong api for fetching messages");
    return getAllMessages( (place.getId().isBeacon() ? "/event/message/beacon/" : "/event/message/place/") + place.getUuid(), sinceTimeStamp);
  }

  private List<Message> getAllMessages(String mqttTopic, long sinceTimeStamp) throws NetworkErrorException {
    List<Message> allMessages = new ArrayList<>();
    RestApi rest = getLoggedInConnectedRestApi();
    if (rest == null) {
      throw new NetworkErrorException("Rest API not connected");
    }
    // The topic string doubles as the REST event filter, so it must match the published topic
    // exactly.
    List<RestResponse> events = rest.getEventsSinceTimestamp(mqttTopic, sinceTimeStamp);
    if (events == null) {
      throw new NetworkErrorException("Events not read");
    }
    for (RestResponse rr : events) {
        // Responses that are null, have no data, or have data under 20 characters are logged and
        // skipped instead of failing the whole fetch.
        if (rr == null || rr.getData() == null || rr.getData().length() < 20) {
          Log.e(TAG, "Bad rest response: " + rr);
          continue;
        }
      Message msg = Message.fromJson(rr.getData());
      if (msg == null) {
          Log.e(TAG, "Bad msg: " + rr.getData());
          continue;
        }
      // The server's creation time replaces whatever timestamp the message JSON carried.
      msg.setTimestamp(rr.getCreatedAt());
      allMessages.add(msg);
      }
    Log.i(TAG, "Fetched " + allMessages.size() + " messages");
    return allMessages;
    }

  @Override
  public Message sendMessage(User fromUser, User toUser, MessageContent messageContent) throws NetworkErrorException {
    incGlobalPubActivity(fromUser);
    Message message = Message.makeNew(fromUser, toUser, messageContent);
    // Published twice: once to the recipient's own topic and once to the conversation topic, which
    // is the one getAllMessages reads for personal history.
    mqttAdapter.publish("/event/message/personal/" + toUser.getUuid(), message.toJson());
    mqttAdapter.publish("/event/message/personal/" + encodePairOfUsers(fromUser, toUser), message.toJson());
    return message;
  }

  private String encodePairOfUsers(User fromUser, User toUser) {
    // Orders the two uuids with String.compareTo so both directions give the same key: sender "b",
    // recipient "a" and the reverse both yield "a,b".
    return fromUser.getUuid().compareTo(toUser.getUuid()) < 0 ?
            fromUser.getUuid() + "," + toUser.getUuid() : toUser.getUuid() + "," + fromUser.getUuid() ;
  }

  @Override
  public List<Message> getAllMessages(User fromUser, User toUser, long sinceTimeStamp) throws NetworkErrorException {
    return getAllMessages("/event/message/personal/" + encodePairOfUsers(fromUser, toUser) , sinceTimeStamp);
  }

  @Override
  public SharePlaceIntent sharePlace(User fromUser, User toUser, Pub pub, MessageContent msg) throws NetworkErrorException {
    incGlobalPubActivity(fromUser);
    SharePlaceIntent shareIntent = SharePlaceIntent.makeNew(fromUser, toUser, pub, msg);
    mqttAdapter.publish("/event/share/" + toUser.getUuid(), shareIntent.toJson());
    return shareIntent;
  }

  @Override
  public List<SharePlaceIntent> getAllIncomingSharedPlaces(User user) throws NetworkErrorException {
    List<SharePlaceIntent> allShares = new ArrayList<>();
    return allShares;
  }

  @Override
  public long checkGlobalPubActivity(Pub pub) throws NetworkErrorException {
    long activity = 0;
    String activityStr = networkWrapper.getFromMap("userToActivityMapId", pub.getUuid());

    // A missing entry or a value that is not a valid long both give 0.
    if (activityStr != null) {
      try {
        activity = Long.parseLong(activityStr);
      } catch (NumberFormatException e) {}
    }
    return activity;
  }

  @Override
  public void setWhitelistedUsers() throws NetworkErrorException {
    String whiteListedUserStr =
            "15550100001," +
            "15550100002," +
            "15550100003," +
            "15550100004," +
            "15550100005," +
            "15550100006," +
            "15550100007," +
            "15550100008," +
            "15550100009," +
            "15550100010," +
            "15550100011," +
            "15550100012"
            ;

    String[] phoneNumbers = whiteListedUserStr.split(",");
    Log.i(TAG, "Whitelisting: " + phoneNumbers);
    for (String phoneNumber : phoneNumbers) {
      // Each number is stored with the value "YES", which isWhitelisted compares against.
      networkWrapper.putInMap("whitelistedUsersMapId", phoneNumber, "YES");
    }
  }

  @Override
  public boolean isWhitelisted(String phoneNumber) throws NetworkErrorException {
    boolean isWhitelisted = false;
    String wl = networkWrapper.getFromMap("whitelistedUsersMapId", phoneNumber);
    // The comparison ignores case, so "yes" or "Yes" also grant access.
    if (wl != null && (wl.toLowerCase().equals("YES".toLowerCase()))) {
      isWhitelisted = true;
    } else {
      // Every failed check writes the number with a readable timestamp into refusedAccessMapId,
      // including numbers that have no whitelist entry at all.
      networkWrapper.putInMap("refusedAccessMapId", phoneNumber, Utils.timestampToHumanReadableDateTime(Utils.currentTimestamp(), false));
    }
    return isWhitelisted;
  }

  private void incGlobalPubActivity(Pub pub) throws NetworkErrorException {
  }

  @Override
  public Location getPubLocation(Pub pub) throws NetworkErrorException {
    String res = networkWrapper.getFromMap("pubIdToMostRecentLatLong", pub.getUuid());
    // A missing or empty record gives null, as does a record without exactly three fields.
    return (res == null || res.equals("")) ? null  : parseLocationFromCloud(res);
  }

  private Location parseLocationFromCloud(String locStr) {
    List<String> latLng = Arrays.asList(locStr.split(","));
    Location loc;
    if (latLng.size() != 3) {
      Log.e(TAG, "Corrupted location record, size should be 3 but is "
              + latLng.size() + ", record: " + locStr);
      loc = null;
    } else {
      // The Location carries only latitude, longitude and time; accuracy and other fields are left
      // unset.
      loc = new Location("");
      loc.setLatitude(Double.parseDouble(latLng.get(0)));
      loc.setLongitude(Double.parseDouble(latLng.get(1)));
      loc.setTime(Long.parseLong(latLng.get(2)));
    }
    return loc;
  }

  @Override
  public void updateMqttSubscriptions() {
    mqttAdapter.updateSubscriptions();
  }

  @Override
  public RestApi getLoggedInConnectedRestApi() {
    // Returns null until both the connection and a successful login are in place; getAllMessages
    // turns that null into a NetworkErrorException.
    return (restApi.isConnected() && loginSuccess) ? restApi : null;
  }

  private boolean login() {
    String defaultUserNameAsDevId = Utils.fetchDeviceId();
    // Without a device id, login returns false and leaves loginSuccess at its previous value.
    if (defaultUserNameAsDevId == null || defaultUserNameAsDevId.isEmpty()) {
      Log.e(TAG, "No device id!");
      return false;
    } else {
      Log.i(TAG, "Login...");
      if (restApi != null && restApi.isConnected()) {
        // If REST is not connected, no attempt is made and loginSuccess keeps its previous value.
        loginSuccess = restApi.login(defaultUserNameAsDevId);
      }
      Log.i(TAG, "Login success = " + loginSuccess);
    }
    return loginSuccess;
  }

  @Override
  public String getMyUuid() {
    // Only the connection is checked, not login, so the uuid may come from a session that has not
    // logged in.
    return (restApi != null && restApi.isConnected()) ? restApi.getUuid() : null;
  }

  @Override
  public String getMyRestToken() {
    return (restApi != null && restApi.isConnected()) ? restApi.getToken() : null;
  }

  @Override
  public void logActionWithDetails(String label) {
    Log.i(TAG, "logActionWithDetails: " + label);
    try {
      String uId = Utils.fetchUniqueIdForLogging();
      long ts = Utils.currentTimestamp();
      // If ts is in milliseconds this is whole days since the epoch: ts 172800000 gives dayStamp 2
      // and timeDetails "2:172800000".
      long dayStamp = ts / TimeUnit.DAYS.toMillis(1);
      String timeDetails = dayStamp + ":" + ts;
      String appName = App.getContext().getResources().getString(R.string.app_name);
      // Three sets are written per action: one per user, one per day, and one per day and label
      // prefix. If a later write fails, the earlier ones are already stored.
      networkWrapper.addToSetInMap("phoneNumberToActivityMapId_" + uId,
              label + ":" + appName, timeDetails);
      networkWrapper.addToSetInMap("dailyActivityMapId_" + dayStamp,
              label + ":" + appName + uId, timeDetails);
      // The text before the first colon, e.g. "share" for "share:pub". A label with no colon is
      // used whole.
      String labelPrefix = Arrays.asList(label.split(":")).get(0);
      networkWrapper.addToSetInMap("rareEventsMapId_" + dayStamp + "_" + labelPrefix,
              label + ":" + appName  + ":" + uId, EngagementScore.summarize() + ":" + timeDetails + ":" + uId);
    } catch (NetworkErrorException e) {
      // Network errors are printed and swallowed, so logging never reaches the caller as an
      // exception.
      e.printStackTrace();
    }
  }

  @Override
  public void publishCollection(List<ClickableIconWithLocation> selectedItems) {
    Assertions.checkNotOnUiThread();
    Assertions.assertNotNull(selectedItems, "");
    String collectionUuid = restApi.createCollection();
    // If no collection uuid comes back, nothing is uploaded and the caller gets no signal.
    if (collectionUuid != null) {
      // The loop sits inside the try, so the first exception ends processing of all remaining
      // items.
      try {
        for (ClickableIconWithLocation item : selectedItems) {
          Assertions.assertNotNull(item.latitude(), "");
          Assertions.assertNotNull(item.longitude(), "");
          Assertions.assertNotNull((Object) item.getImageSourceUriStr(), "");
          ResponseContent response = restApi.createImageContainer(collectionUuid, item.latitude(), item.longitude());
          // An item whose container could not be created is skipped, and the remaining items still
          // go through.
          if (response == null)
            continue;
          restApi.getImageContainerUrl(response);
          String containerUuid = restApi.getImageContainerUuid(response);
          // Each image is uploaded to the container created for it in the same iteration,
          // identified by the uuid taken from that container's response.
          restApi.uploadImageToContainer(item.getImageSourceUriStr(), containerUuid);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
