package com.veldevel.Storage;

import android.util.Log;

import com.google.gson.Gson;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

// Singleton profile of logged in user. Thread Safe
public class UserProfile {
  /**
   * Fully qualified class name, used as the log tag for the cloud sync messages.
   */
  private static final String TAG = UserProfile.class.getName();

  private User user = null;
  private PubDirectory personalDirectory = null; // Pubs published by myUser
  private String dbToken = null; // The token used for Authorization
  private String dbUuid = null;
  /**
   * Stays 0 until the first syncPubsFromCloud completes; syncWithCloudIfItsTime measures its 10
   * minute gap from here.
   */
  private long lastDirectorySyncFromCloud = 0; // Allows to sync with some slack

  // Convenience getters
  public String myNumber() { return myUser().getId().getPhoneNumber(); }
  public PubId myUserId() { return myUser().getId(); }
  public User myUser() { return user; }
  public String getDbUuid() { return dbUuid; }

  /**
   * Writes only when the name or icon actually differs; the public flag is carried over unchanged.
   */
  public synchronized void updateProfile(String newName, Icon newIcon) {
    Assertions.assertNotNull(user, "updating null user");
    if (!(user.getName().equals(newName))
            || !user.getIcon().equals(newIcon)) {
      user.update(newName, newIcon, user.getIsPublic());
      // Saved locally first, because syncToCloud only starts a background thread and returns at
      // once.
      saveToDisk();
      syncToCloud();
    }
  }

  public synchronized void addToPersonalDirectory(Pub pub) {
    Assertions.assertNotNull(pub, "addToPersonalDirectory");
    // The user's own pub cannot be added to the personal directory.
    Assertions.checkState(!pub.isMe(), "Can't add self");

    personalDirectory.addNewPub(pub);
    saveToDisk();
    syncToCloud();
  }

  // TODO: merge with addToPersonalDirectory (divergence between application and...)
  public synchronized void addPendingPubToPersonalDirectory(Pub pub) {
    personalDirectory.addPubAsDeleted(pub);
    saveToDisk();
  }

  public synchronized void deleteFromPersonalDirectory(Pub place) {
    Assertions.assertNotNull(place, "deleteFromPersonalDirectory");

    personalDirectory.deletePub(place);
    saveToDisk();
    syncToCloud();
  }

  // Updates the pub in personal directory and returns the updated one
  public synchronized Pub updateInPersonalDirectory(Pub pub, String newName, Icon newIcon,
                                                    boolean isPublic) {
    Assertions.assertNotNull(pub, "updateInPersonalDirectory");

    Pub res = personalDirectory.updatePub(pub, newName, newIcon, isPublic);
    saveToDisk();
    syncToCloud();
    return res;
  }

  // Sets the real uuid of the pub in personal directory and returns the updated one
  public synchronized Pub setRealUuidForPubInPersonalDirectory(Pub pub, String realUuid) {
    Assertions.assertNotNull(pub, "setRealUuidForPubInPersonalDirectory");

    Pub res = personalDirectory.setRealUuid(pub, realUuid);
    saveToDisk();
    syncToCloud();
    return res;
  }

  public boolean isInPersonalDirectory(Pub pub) {
    Assertions.assertNotNull(pub, "pub");
    return personalDirectory.contains(pub);
  }

  public Collection<Pub> getAllPersonalPubs(boolean includingDeleted) {
    return personalDirectory.getAllPubs(includingDeleted);
  }

  public Pub lookupPersonalPubById(PubId pubId, boolean includeDeleted) {
    return personalDirectory.lookupPubById(pubId, includeDeleted);
  }

  public Pub lookupPersonalPubByUuid(String uuid, boolean includeDeleted) {
    return personalDirectory.lookupPubByUuid(uuid, includeDeleted);
  }

  private UserProfile() { }

  private static UserProfile instance;

  /**
   * Lazily loads from the same preferences key that saveToDisk writes. Returns null when nothing
   * is stored, since an empty string skips parsing.
   */
  public static synchronized UserProfile getInstance() {
    if (instance == null) {
      // Load userProfile from disk
      UserProfile.loadFromWire(PreferencesStorage.getString(
              "prefsUserProfile", ""), false);
    }
    Assertions.checkState((instance == null) ||
            ((instance.dbToken != null) && ((instance.dbToken != null))),
            "Badly initialized user - reinstall");
    return instance;
  }

  /**
   * Fails if a profile is already loaded. Persisted immediately but not synced to the cloud.
   */
  public static synchronized UserProfile createNewUser(String phoneNumber, String fullName, String userUuidFromDb,
                                                       String userTokenFromDb) {
    Assertions.checkState(instance == null, "User already created");
    instance = new UserProfile();
    instance.user = new User(phoneNumber, fullName, userUuidFromDb);
    instance.dbUuid = userUuidFromDb;
    instance.dbToken = userTokenFromDb;
    instance.personalDirectory = new PubDirectory();
    instance.saveToDisk();
    return instance;
  }

  /**
   * A null or empty wire leaves instance unchanged, so the result is null. Saving happens only
   * when parsing produced an object.
   */
  public static UserProfile loadFromWire(String wire, boolean saveToDisk) {
    Assertions.assertNull(instance, "Overriding existing profile");
    if (wire != null && !wire.equals("") ) {
      instance = fromJson(wire);
      if (saveToDisk && (instance != null)) {
        instance.saveToDisk();
      }
    }
    return instance;
  }

  private synchronized void saveToDisk() {
    PreferencesStorage.putString("prefsUserProfile", toJson());
  }

  ///////////////////////////////////////
  // Json management
  ///////////////////////////////////////
  public synchronized String toJson() {
    // This JSON is also what syncToCloud sends to the server as the user record.
    return getGson().toJson(this, UserProfile.class);
  }

  private static UserProfile fromJson(String wire) {
    return getGson().fromJson(wire, UserProfile.class);
  }

  private static Gson getGson() {
    return GsonHelper.getCustomGson();
  }

  ////////////////////////////////////////
  // Cloud Management
  ////////////////////////////////////////

  private synchronized void syncToCloud() {
    // No need to wait for cloud first time... assuming it either primes correctly or that
    // first contact to UI is to cloud (thus when UI exposed at all it is in sync with
    // cloud

    new Thread(new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, "Syncing to cloud...");
        UberCloudAdapter uberCloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
        if (uberCloudAdapter == null) {
          Log.i(TAG, "Offline");
          return;
        }
        RestApi restApi = uberCloudAdapter.getLoggedInConnectedRestApi();
        if (restApi == null) {
          Log.e(TAG, "Rest api is null");
          return;
        }
        // The JSON is built when the thread runs, so it holds the state at that moment, including
        // any later changes.
        restApi.updateUser(getDbUuid(), toJson());
        Log.i(TAG, "Done syncing to cloud.");
      }
    }).start();
  }

  // No error handling
  private synchronized void syncPubsFromCloud() {
    Log.i(TAG, "Syncing from cloud...");
    boolean changed = SyncManager.syncPersonalDirectoryFromCloud(personalDirectory);
    // Changes pulled from the cloud are persisted and then pushed back.
    if (changed) {
      saveToDisk();
      syncToCloud();
    }
    // Set even when nothing changed, so every pull restarts the 10 minute window.
    lastDirectorySyncFromCloud = Utils.currentTimestamp();
    Log.i(TAG, "Done syncing from cloud.");
  }

  // TODO: Should know and handle there will be bursts and not do it too much...
  // TODO: also corner case of never sync... should sync at least after 1 hour
  // TODO: invoking with 10 min - review again
  public void syncWithCloudIfItsTime() {
    // Pulls at most once per 10 minutes (600,000 ms) since the last completed pull.
    if (Utils.timePastSince(lastDirectorySyncFromCloud) >
            TimeUnit.MINUTES.toMillis(10)) {
      syncPubsFromCloud();
    }
  }
}
