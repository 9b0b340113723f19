package com.veldevel.Common.PhotoUtils;

import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Storage.PreferencesStorage;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys of the photos the user removed from the app. The files stay on the device; PhotoFetcher
 * leaves these photos out. Kept as JSON under Constants.prefsBlacklistedPhotos.
 */
public class BlacklistedPhotos {
    private static BlacklistedPhotos instance;
    private Set<String> keys = new HashSet<>();

    private BlacklistedPhotos() {
    }

    public static synchronized BlacklistedPhotos getInstance() {
        if (instance == null) {
            String wire = PreferencesStorage.getString(Constants.prefsBlacklistedPhotos, "");
            instance = Utils.nonEmpty(wire) ? JsonHelper.fromJson(wire, BlacklistedPhotos.class) : null;
            if (instance == null) {
                instance = new BlacklistedPhotos();
            }
        }
        return instance;
    }

    public synchronized void delete(String key) {
        keys.add(key);
        PreferencesStorage.putString(Constants.prefsBlacklistedPhotos, JsonHelper.toJson(this));
    }

    public synchronized boolean contains(String key) {
        return keys.contains(key);
    }
}
