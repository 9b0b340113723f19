package com.veldevel.UberController;

import android.location.Location;

import com.veldevel.Entities.Call;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Services.Location.CachedLocation;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.Sighting;

import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ControllerApi {
  /**
   * Returns a display name even for unknown ids, falling back to the id's own details.
   */
  String lookupNameById(PubId pubId);

  void addToPersonalDirectory(Pub pub);

  void addPendingPubToPersonalDirectory(Pub pub);

  void deleteFromPersonalDirectory(Pub pub);

  /**
   * Updates the pub in the personal directory with the given name, icon and
   * public sharing flag.
   *
   * @return the updated pub.
   */
  Pub updateInPersonalDirectory(Pub oldPub, String nameValue, Icon iconValue,
                                             boolean makePublic);

  Collection<Pub> getAllPersonalPubs();

  boolean isInPersonalDirectory(Pub realPub);

  Pub lookupPersonalPubById(PubId pubId,
                                         boolean includeDeleted);

  Pub lookupPersonalPubByUuid(String placeUuid,
                                           boolean includeDeleted);

  /**
   * Saves a new place in the personal directory and allocates its backend
   * uuid in the background.
   */
  Pub allocateAndSaveNewPlace(Pub pub, String name, Icon newIcon, boolean makePublic);

  /**
   * Returns the parsed places without adding them to the directory. When includeKnown is false,
   * places already saved are left out.
   */
  List<Pub> downloadNearbyPlaces(
          Location location, double delta, boolean includeKnown);

  void reportSelfLocation();

  /**
   * Map passed in geolocation to Pubs.
   */
  List<Pub> snapGeoLocationToSavedPlaces(PubId loc);

  /**
   * Report beacons sightings for the beacons that exists in pub directory.
   *
   * Precondition: BeaconsSightings are the beacons nearby.
   * @param beaconsSightings - beacons mac->rssi
   * @return - the known beacon pubs among the sightings
   */
  List<Pub> processBeaconSightings(
      Map<String, Integer> beaconsSightings);

  /**
   * @return Sightings queue copy.
   */
  Deque<Sighting> getSightingQueueCopy();

  void pushGeoSighting(PlaceLocation locationScanData);

  PlaceLocation getRecentLocation();

  Set<PubId> getNearbyBeacons();

  boolean isBeaconNearby(PubId pubId);

  /**
   * Schedules the periodic background service alarm. If services are disabled, it cancels the
   * alarm instead.
   */
  void launchServiceAlarmManager();

  void resetState();

  /**
   * These persist counters of periodic executions. Starting and ending also toggle the app's
   * service-running flag.
   */
  void startingPeriodicExecute();
  void endingPeriodicExecute();
  void skippingPeriodicExecute();
  String fetchServiceStats();

  /**
   * Blacklist entries persist across restarts until resetState clears them.
   */
  void blacklist(Call call);
  boolean isBlacklisted(Call call);

  /**
   * @param uiThread When true will only query for the location thats available without
   *          eliciting future fetch.
   * @return Latest known user or beacon location, or null if none is known.
   */
  CachedLocation getLatestUserOrBeaconLocation(Pub tappedPub, boolean uiThread);

  /**
   * Syncs the user profile with the cloud if a sync is due.
   */
  void syncWithCloudIfItsTime();
}
