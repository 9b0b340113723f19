/*
 * A singleton map from photo key to caption, loaded from preferences on the first getInstance and
 * saved in full on every set. get and set are synchronized on the instance.
 */
package com.veldevel.Common.PhotoUtils;

import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Storage.PreferencesStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * The captions the user typed for photos, by photo key. Kept as JSON under
 * Constants.prefsPhotoCaptions. get returns null for a photo without one.
 */
public class PhotoCaptions {
    private static PhotoCaptions instance;
    private Map<String, String> captions = new HashMap<>();

    private PhotoCaptions() {
    }

    public static synchronized PhotoCaptions getInstance() {
        if (instance == null) {
            String wire = PreferencesStorage.getString(Constants.prefsPhotoCaptions, "");
            // An empty stored string, or a parse that gives null, leads to a fresh empty map
            // below.
            instance = Utils.nonEmpty(wire) ? JsonHelper.fromJson(wire, PhotoCaptions.class) : null;
            if (instance == null) {
                instance = new PhotoCaptions();
            }
        }
        return instance;
    }

    public synchronized String get(String key) {
        return captions.get(key);
    }

    public synchronized void set(String key, String caption) {
        // Setting a key again replaces its caption, and the whole map is then saved again.
        captions.put(key, caption);
        PreferencesStorage.putString(Constants.prefsPhotoCaptions, JsonHelper.toJson(this));
    }
}
