/*
 * Acts as the app's single entry point for pubs, locations, sightings, background-service
 * bookkeeping and the call blacklist, and hands almost all of the work to other singletons.
 * Personal-directory calls go to UserProfile, backend calls go through UberCloudAdapterImpl and
 * its RestApi, and location comes from CachedFusedLocationProvider and
 * CachedUserAndBeaconLocations. Sightings go to SightingManager and TimeLineApiImpl. Service
 * counters and the blacklist are kept in PreferencesStorage. A new place is saved locally at once,
 * and a background thread later replaces its temporary uuid with one from the backend.
 */
package com.veldevel.UberController;

import android.accounts.NetworkErrorException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.CombinedRankingComparator;
import com.veldevel.Common.Constants;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Call;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestResponse;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.Services.BeaconScanner;
import com.veldevel.Services.CombinedService;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.Services.Location.CachedLocation;
import com.veldevel.Services.Location.CachedUserAndBeaconLocations;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.Storage.Sighting;
import com.veldevel.Storage.SightingManager;
import com.veldevel.Storage.UserProfile;
import com.veldevel.TimeLine.TimeLineApiImpl;
import com.veldevel.UI.Misc.PubActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A UberController facade to abstract pub directory and other subcomponents.
 */
public class Controller implements ControllerApi {
  private static String TAG = Controller.class.getName();

  private static Controller instance = null;

  private Set<PubId> mostRecentReportedNearbyPlaces = new HashSet<>();

  /**
   * Creates the one Controller lazily on the first call and returns that same object afterwards;
   * the constructor is private, so this is the only way to get an instance.
   */
  public static ControllerApi api() {
    if (instance == null) {
      instance = new Controller();
    }
    return instance;
  }

  @Override
  public String lookupNameById(PubId pubId) {
    Pub pub = lookupPersonalPubById(pubId, true /* includeDeleted */);
    String name;
    if (pub != null) {
      name = pub.getName();
    } else {
      if (pubId.isUser()) {
        name = Utils.getContactName(pubId.getPhoneNumber());
        // An empty contact name counts as missing, so a user with no usable contact falls through
        // to details().
        if (name != null && name.length() > 0) {
          return name;
        }
      }
      name = pubId.details();
    }
    return name;
  }

  public void addToPersonalDirectory(Pub pub) {
    UserProfile.getInstance().addToPersonalDirectory(pub);
  }

  @Override
  public void addPendingPubToPersonalDirectory(Pub pub) {
    UserProfile.getInstance().addPendingPubToPersonalDirectory(pub);
  }

  @Override
  public void deleteFromPersonalDirectory(Pub pub) {
    UserProfile.getInstance().deleteFromPersonalDirectory(pub);
  }

  @Override
  public Pub updateInPersonalDirectory(Pub pub, String newName, Icon newIcon,
                                        boolean makePublic) {
    return UserProfile.getInstance().updateInPersonalDirectory(
        pub, newName, newIcon, makePublic);
  }

  /**
   * Deleted pubs are left out here, unlike the lookups in this class, which pass includeDeleted
   * true.
   */
  @Override
  public Collection<Pub> getAllPersonalPubs() {
    return UserProfile.getInstance().getAllPersonalPubs(
        false /* includeDeleted */);
  }

  @Override
  public boolean isInPersonalDirectory(Pub pub) {
    return UserProfile.getInstance().isInPersonalDirectory(pub);
  }

  @Override
  public Pub lookupPersonalPubById(PubId pubId, boolean includeDeleted) {
    return UserProfile.getInstance().lookupPersonalPubById(pubId, includeDeleted);
  }

  @Override
  public Pub lookupPersonalPubByUuid(String uuid, boolean includeDeleted) {
    return UserProfile.getInstance().lookupPersonalPubByUuid(uuid, includeDeleted);
  }

  @Override
  public Pub allocateAndSaveNewPlace(final Pub pub,
      String name, Icon icon, boolean makePublic) {
    // Precondition: the pub is the user's own and has no backend identity yet; otherwise the
    // assertion fails before anything is saved.
    Assertions.checkState(!pub.isKnownToBackend() && pub.isMine(),
        "already allocated pub");

    // Initialize the current pub with the new values.
    pub.update(name, icon, makePublic);

    // Add the new place to the personal directory right away; the real uuid
    // is allocated in the background.
    addToPersonalDirectory(pub);
    // The backend calls run on a new thread and the caller does not wait, so the pub returned
    // below may still hold its temporary uuid.
    new Thread(new Runnable() {
      @Override
      public void run() {
        allocateRealUuid(pub);
      }}).start();
    return pub;
  }

  /**
   * This method doesn't add the places to the pub directory.
   *
   * @return places near the given location; an empty list if none could be fetched.
   */
  @Override
  public synchronized List<Pub> downloadNearbyPlaces(
      Location location, double delta, boolean includeKnown) {
    // Stays empty on every failure path (no adapter, no logged-in RestApi, null search result), so
    // callers never get null; the method is synchronized, so concurrent downloads run one at a
    // time.
    List<Pub> result = new ArrayList<>();
    UberCloudAdapter cloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
    if (cloudAdapter == null) {
      Log.e(TAG, "No network");
    } else {
      RestApi restApi = cloudAdapter.getLoggedInConnectedRestApi();
      if (restApi == null) {
        Log.e(TAG, "Rest not connected");
      } else {
        List<RestResponse> placesNearby = restApi.searchPlacesNearLatLong(
            location.getLatitude(), location.getLongitude(), delta);
        if (placesNearby == null) {
          Log.e(TAG, "No nearby places");
        } else {
          Log.i(TAG, "fetched " + placesNearby.size());

          int knownPlaces = 0;
          for (RestResponse rr : placesNearby) {
            // Counted for every response, malformed ones included, because it runs before the
            // validity check.
            UsageStats.getInstance().incEvent(UsageStats.Event.NEARBY_PLACES_FETCHED);
            // A null response, null data, or data shorter than 20 characters is logged and skipped
            // without parsing.
            if (rr == null || rr.getData() == null || rr.getData().length() < 20) {
              Log.e(TAG, "bad rr: " + rr);
              continue;
            } else {
              Pub place = Pub.fromJson(rr.getData());
              if (place != null) {
                // With includeKnown false, places already in the personal directory (deleted ones
                // included) are counted but not returned; e.g. 5 valid responses with 2 known give
                // a result of 3 and log "3/2".
                if (!includeKnown && lookupPersonalPubByUuid(
                    place.getUuid(), true /* includeDeleted */) != null) {
                  knownPlaces++;
                } else {
                  Log.i(TAG, "Adding " + place.toString());
                  result.add(place);
                }
              } else {
                Log.e(TAG, "bad place: " + rr.getData());
              }
            }
          }
          Log.i(TAG, "Fetched total/known places: " + result.size() + "/" + knownPlaces);
        }
      }
    }
    return result;
  }

  @Override
  public void reportSelfLocation() {
    UserProfile up = UserProfile.getInstance();
    if (up == null) {
      Log.e(TAG, "No user profile");
    } else {
      User user = up.myUser();
      if (user == null) {
        Log.e(TAG, "No user in profile");
      } else {
        // The provider is connected before the real-time fetch is requested.
        CachedFusedLocationProvider.getInstance().connect();
        Location recentLoc =
            CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();

        if (recentLoc != null) {
          UberCloudAdapter uberCloudAdapter = UberCloudAdapterImpl.getInstance();
          if (uberCloudAdapter != null) {
            try {
              uberCloudAdapter.reportSelfLocation(user, recentLoc);
            } catch (NetworkErrorException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Finds saved geo places that encompass the given location.
   *
   * @param pubId - a geo pubId.
   * @return List of Pubs from the pub directory that encompass the given
   *         location, sorted by combined ranking.
   */
  @Override
  public List<Pub> snapGeoLocationToSavedPlaces(PubId pubId) {
    // Callers must pass a geo id; any other id fails the assertion.
    Assertions.checkState(pubId.isGeoLocation(), "Can't snap non-geo: " + pubId.toString());
    List<Pub> results = new ArrayList<>();
    Collection<Pub> allSavedPlaces =
        UserProfile.getInstance().getAllPersonalPubs(true /* includeDeleted */);

    // Every saved place, deleted ones included, is checked; a place is kept only if it is a geo
    // pub and the given id lies within its id.
    for (Pub place : allSavedPlaces) {
      if (place.getId().isGeoLocation() &&
          pubId.within(place.getId())) {
        results.add(place);
      }
    }
    // Matches are ordered by CombinedRankingComparator, so the first element is the highest-ranked
    // enclosing place.
    Collections.sort(results, new CombinedRankingComparator());
    return results;
  }

  /**
   * Records sightings of known beacons, caches the current location for them
   * and pushes the known sightings to the sighting manager.
   *
   * @return List of Pubs that we know about that are in the vicinity.
   */
  @Override
  public List<Pub> processBeaconSightings(Map<String, Integer> beaconsSightings) {
    // Beacons map corresponding to the known beacons
    Map<String, Integer> knownBeaconsSightings = new HashMap<>();
    List<Pub> res = new ArrayList<>();

    // The location is fetched once, before the loop, so every known beacon in this batch is cached
    // at the same coordinates.
    Location loc =
        CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
    for (Map.Entry<String, Integer> e : beaconsSightings.entrySet()) {
      // Keys are beacon MACs; only beacons found in the personal directory (deleted included) are
      // kept, along with their signal values.
      PubId id = PubId.makeBeaconId(e.getKey());
      Pub beaconPub = api().lookupPersonalPubById(id, true /* includeDeleted */);
      if (beaconPub != null) {
        knownBeaconsSightings.put(e.getKey(), e.getValue());
        res.add(beaconPub);

        TimeLineApiImpl.getInstance().addEvent(
            id, PubActions.Type.PHYSICAL_PRESENCE);

        // Without a current location the beacon is still reported and recorded on the timeline,
        // but no position is cached for it.
        if (loc != null) {
          CachedUserAndBeaconLocations.getInstance().cacheLocation(
            beaconPub, loc.getLatitude(), loc.getLongitude(), Utils.currentTimestamp());
        }
      }
    }
    // Only known beacons are pushed, so the map may be empty when none of the sightings were saved
    // pubs.
    SightingManager.getInstance().pushBeaconSightings(knownBeaconsSightings);
    return res;
  }

  @Override
  public void pushGeoSighting(PlaceLocation locationScanData) {
    // Unlike beacon sightings, a geo sighting only adds a presence event to the timeline and is
    // not passed to SightingManager.
    PubId pubId = PubId.makeGeoId(locationScanData);
    TimeLineApiImpl.getInstance().addEvent(
        pubId, PubActions.Type.PHYSICAL_PRESENCE);
  }

  @Override
  public Deque<Sighting> getSightingQueueCopy() {
    return SightingManager.getInstance().getSightingQueueCopy();
  }

  @Override
  public PlaceLocation getRecentLocation() {
    // Quickly fetch the most recent GPS location(No need to contact sensors).
    return CachedFusedLocationProvider.getInstance().fetchMostRecentLocation();
  }

  /**
   * @return nearby beacon pub ids.
   */
  @Override
  public Set<PubId> getNearbyBeacons() {
    return SightingManager.getInstance().getNearbyBeaconIds();
  }

  @Override
  public boolean isBeaconNearby(PubId pubId) {
    // Precondition: pubId must be a beacon id, or the assertion fails.
    Assertions.checkState(pubId.isBeacon(), "this is not beacon");
    return getNearbyBeacons().contains(pubId);
  }

  @Override
  public void launchServiceAlarmManager() {
    // When services are disabled, an assertion failure is reported and any alarm already scheduled
    // is cancelled instead of a new one being set.
    if (Constants.servicesDisabled()) {
      Assertions.failed("Launching alarm manager while services disabled");
      cancelServiceAlarmManager();
    } else {
      // Built the same way as in cancelServiceAlarmManager (same service, request code 0), so that
      // method cancels the alarm set here.
      Intent intent = new Intent(App.getContext(), CombinedService.class);
      PendingIntent pIntent = PendingIntent.getService(App.getContext(), 0, intent, 0);
      AlarmManager alarm = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);

      // Repeat every service alarm interval
      alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Constants.serviceAlarmIntervalMillis,
          Constants.serviceAlarmIntervalMillis, pIntent);
      // The toast shows the count before the increment; on the very first launch it shows 0 and
      // the stored "numLaunches" becomes 1.
      int numLaunches = fetchNumLaunches();
      Toast.makeText(App.getContext(), "Launching alarm manager " + numLaunches, Toast.LENGTH_SHORT).show();
      incNumLaunches();
    }
  }

  private static void cancelServiceAlarmManager() {
    Intent intent = new Intent(App.getContext(), CombinedService.class);
    PendingIntent pIntent = PendingIntent.getService(App.getContext(), 0, intent, 0);
    AlarmManager alarm = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
    alarm.cancel(pIntent);
    // Cancels the repeating alarm that launchServiceAlarmManager set for CombinedService.
    Toast.makeText(App.getContext(), "Canceling alarm manager", Toast.LENGTH_LONG).show();
  }

  /**
   * Empties the blacklist and zeroes only the counters listed in resetServiceStats; the
   * periodic-execute counters read by fetchServiceStats are not touched.
   */
  public void resetState() {
    clearBlacklists();
    resetServiceStats();
  }

  private static void resetServiceStats() {
    // Remove old stats
    PreferencesStorage.putInt("numScansStarted", 0);
    PreferencesStorage.putInt("numPollsStarted", 0);
    PreferencesStorage.putInt("numScansEnded", 0);
    PreferencesStorage.putInt("numPollsEnded", 0);
    PreferencesStorage.putInt("numActivePolls", 0);
    PreferencesStorage.putInt("numLaunches", 0);
  }

  /**
   * Static synchronized methods lock on the class; the lock is reentrant, so incNumLaunches can
   * call this while it holds the lock, and the read-modify-write stays atomic against other
   * callers of these two methods.
   */
  private static synchronized int fetchNumLaunches() {
    return PreferencesStorage.getInt("numLaunches", 0);
  }

  private static synchronized void incNumLaunches() {
    PreferencesStorage.putInt("numLaunches", fetchNumLaunches() + 1);
  }

  @Override
  public void startingPeriodicExecute() {
    // Counts a started run in preferences and marks the service as running; endingPeriodicExecute
    // clears that flag.
    int numStarts =
        PreferencesStorage.getInt("prefsNumPeriodicExecutesStarted", 0);
    numStarts++;

    PreferencesStorage.putInt("prefsNumPeriodicExecutesStarted", numStarts);
    App.setServiceRunning(true);
  }

  @Override
  public void endingPeriodicExecute() {
    int numEnds =
        PreferencesStorage.getInt("prefsNumPeriodicExecutesEnded", 0);
    numEnds++;

    PreferencesStorage.putInt("prefsNumPeriodicExecutesEnded", numEnds);
    App.setServiceRunning(false);
  }

  @Override
  public void skippingPeriodicExecute() {
    // Counts a skipped run without changing the running flag.
    int numSkips =
        PreferencesStorage.getInt("prefsNumPeriodicExecutesSkipped", 0);
    numSkips++;

    PreferencesStorage.putInt("prefsNumPeriodicExecutesSkipped", numSkips);
  }

  @Override
  public synchronized String fetchServiceStats() {
    int numStarts =
        PreferencesStorage.getInt("prefsNumPeriodicExecutesStarted", 0);
    int numEnds =
        PreferencesStorage.getInt("prefsNumPeriodicExecutesEnded", 0);
    int numSkips =
        PreferencesStorage.getInt("prefsNumPeriodicExecutesSkipped", 0);
    int numNbBeacons = getNearbyBeacons().size();

    // E.g. 10 starts, 9 ends, 2 skips, 1 scanner client and 3 nearby beacons give
    // "st:10/e:9/sk:2/bleClients:1 nB:3".
    return "st:" + numStarts + "/e:" + numEnds + "/sk:" + numSkips + "/bleClients:" +
        BeaconScanner.getNumClients() + " nB:" + numNbBeacons;
  }

  @Override
  public synchronized void blacklist(Call call) {
    // The call's JSON form is the blacklist key, so two calls match only when they serialize to
    // the same string.
    blacklistStr(call.toJson());
  }

  @Override
  public synchronized boolean isBlacklisted(Call call) {
    return isBlacklistedStr(call.toJson());
  }

  @Override
  public CachedLocation getLatestUserOrBeaconLocation(Pub pub, boolean uiThread) {
    // For the user's own pub, the result is a fresh real-time fix stamped with the current time
    // and marked as physical presence. For any other pub the cache is read. On a cache miss off
    // the UI thread, the location is fetched from the cloud and the cache is read again, which may
    // still give null. On the UI thread a miss returns null with no network call.
    CachedLocation location = null;
    if (pub.equivalent(UserProfile.getInstance().myUser())) {
      Location recentLoc =
          CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
      if (recentLoc != null) {
        location = new CachedLocation(
            recentLoc.getLatitude(),
            recentLoc.getLongitude(),
            Utils.currentTimestamp(), true /* known physicalPresence */);
      }
    } else {
      CachedLocation cachedLocation =
          CachedUserAndBeaconLocations.getInstance().getCachedLocation(pub);
      if (cachedLocation != null) {
        location = cachedLocation;
      } else {
        if (!uiThread) {
          CachedUserAndBeaconLocations.getInstance()
            .fetchAndCacheLocationFromCloud(pub);
          location = CachedUserAndBeaconLocations.getInstance().getCachedLocation(pub);
        }
      }
    }
    return location;
  }

  private synchronized static void blacklistStr(String msgOrCallOrig) {
    // The blacklist is one comma-joined string under "blacklist", and "" means empty. The first
    // entry is stored bare, and later entries are appended only if absent: "" then a gives "a",
    // then b gives "a,b", and adding a again leaves "a,b".
    String msgOrCall = Utils.removeDelimiter(msgOrCallOrig);
    String blStr = PreferencesStorage.getString("blacklist", "");
    if (blStr.equals("")) {
      PreferencesStorage.putString("blacklist", msgOrCall);
    } else {
      Set<String> bl = new HashSet<String>();
      bl.addAll(Arrays.asList(blStr.split(",")));
      if (!bl.contains(msgOrCall)) {
        Log.i(TAG, "Updating blacklist: " + blStr + " += " + msgOrCall);
        PreferencesStorage.putString("blacklist", blStr + "," + msgOrCall);
      }
    }
  }

  private synchronized static boolean isBlacklistedStr(String msgOrCallOrig) {
    // The input is normalized the same way as in blacklistStr, so stored entries and queries are
    // compared in the same form.
    String msgOrCall = Utils.removeDelimiter(msgOrCallOrig);
    String blStr = PreferencesStorage.getString("blacklist", "");
    Log.i(TAG, "checking if " + msgOrCall + " is blacklisted in " + blStr);
    boolean res;
    // An empty stored string is treated as an empty list, without splitting.
    if (blStr.equals("")) {
      res = false;
    } else {
      Set<String> bl = new HashSet<String>();
      bl.addAll(Arrays.asList(blStr.split(",")));
      res = bl.contains(msgOrCall);
      Log.i(TAG, "Res = " + res);
    }
    return res;
  }

  private synchronized static void clearBlacklists() {
    // Writing "" is what both blacklist methods read as an empty list.
    PreferencesStorage.putString("blacklist", "");
  }

  private Controller() {

  }

  @Override
  public void syncWithCloudIfItsTime() {
    UserProfile.getInstance().syncWithCloudIfItsTime();
  }

  /**
   * Runs on the thread started by allocateAndSaveNewPlace.
   */
  private void allocateRealUuid(final Pub pub) {
    // Offline or logged out, the pub keeps its temporary uuid (SyncManager allocates such pubs when it syncs).
    UberCloudAdapter cloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
    if (cloudAdapter == null) {
      Log.e(TAG, "No network");
      return;
    }
    RestApi restApi = cloudAdapter.getLoggedInConnectedRestApi();
    if (restApi == null) {
      Log.e(TAG, "Rest not connected");
      return;
    }
    // A beacon is created on the backend as private with a placeholder body and no real name or
    // icon. Once the local pub holds the returned uuid, updateBeacon sends the pub's actual
    // contents and public flag.
    if (pub.getId().isBeacon()) {
      String uuid = restApi.createBeacon(
          pub.getId().getMac(), false /* isPublic */, Utils.makePlaceHolderBeacon().toJson());
      // A null uuid fails here, before the local pub is changed.
      Assertions.checkState(uuid != null, "missing uuid");

      Pub updatedPub = UserProfile.getInstance().setRealUuidForPubInPersonalDirectory(pub, uuid);
      restApi.updateBeacon(uuid, updatedPub.getIsPublic(), updatedPub.toJson());

    } else {
      // Any pub that is not a beacon must be a geo location; it is registered by latitude and
      // longitude, then updated the same way as a beacon.
      Assertions.checkState(pub.getId().isGeoLocation(), "can't allocate: " + pub.toString());
      String uuid = restApi.createPlace(
          pub.getId().getLat(), pub.getId().getLng(), false /* isPublic */,
          Utils.makePlaceHolderPlace().toJson());
      Assertions.checkState(uuid != null, "missing uuid");

      Pub updatedPub = UserProfile.getInstance().setRealUuidForPubInPersonalDirectory(pub, uuid);
      restApi.updatePlace(uuid, updatedPub.getIsPublic(), updatedPub.toJson());
    }
  }
}
