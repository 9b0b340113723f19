/*
 * Holds app-wide constants: preference key names, numeric limits, and feature switches exposed as
 * static methods with fixed results.
 */
package com.veldevel.Common;

import java.util.concurrent.TimeUnit;

public class Constants {
  public static final String YES = "YES";

  public static final String mxArieNumber = "15550100001";
  public static final String n5ArieNumber = "15550100002";
  public static final String OdedNumber = "15550100003";

  /**
   * These strings name stored preferences; changing one leaves values saved under the old name
   * unreachable.
   */
  public static final String prefsLastLatLngBounds = "prefsLastLatLngBounds";
  public static final String prefsPreviousLocation = "prefsPreviousLocation";
  public static final String prefsNumFbShares = "prefsNumFbShares";
  public static final String prefsPhotoLocations = "prefsPhotoLocations";
  public static final String prefsPhotoCaptions = "prefsPhotoCaptions";
  public static final String prefsBlacklistedPhotos = "prefsBlacklistedPhotos";
  public static final String prefsEngagementScore = "prefsEngagementScore";
  public static final String prefsEngagementErrorsExperienced = "prefsEngagementErrorsExperienced";
  public static final String prefsEngagementNumPhotos = "prefsEngagementNumPhotos";
  public static final String prefsEngagementNumLaunches = "prefsEngagementNumLaunches";
  public static final String prefsEngagementRateAppRequested = "prefsEngagementRateAppRequested";
  public static final String prefsNeverAskToRateApp = "prefsNeverAskToRateApp";
  public static final String prefsNeverShowShareExplanation = "prefsNeverShowShareExplanation";
  public static final String prefsUsageStats = "prefsUsageStats";

  public static final boolean photosWithNoData = false;
  /**
   * Distance in meters below which CachedLatLngToAddressMap reuses a stored address for a nearby
   * point.
   */
  public static final double locationNearbyMinMeters = 150;
  /**
   * Upper bound of 6 images for one share.
   */
  public static final int faceBookShareNumImagesLimit = 6;
  public static final int maxPhotosOnMap = 2000;

  /**
   * What this app shows: photos on the map only. The other version's places, people, things
   * (beacons) and background services are off.
   */
  public static final boolean debugInstance = false;
  /**
   * Ten minutes, which is 600000 ms.
   */
  public static final long serviceAlarmIntervalMillis = TimeUnit.MINUTES.toMillis(10);

  /**
   * Each switch returns a constant, so code branching on it takes the same path on every call in
   * this build.
   */
  public static boolean photosOnMapOnly() { return true; }
  public static boolean photosOn() { return true; }
  public static boolean placesOn() { return false; }
  public static boolean peopleOn() { return false; }
  public static boolean thingsOn() { return false; }
  public static boolean servicesDisabled() { return true; }
}
