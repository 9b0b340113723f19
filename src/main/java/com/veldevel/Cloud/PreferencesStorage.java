/*
 * Static get and put wrappers over the default SharedPreferences, which are opened on first use
 * from the application context. Every key gets the VERSION suffix appended, so
 * "Prefs_PersistedConfig" is stored as "Prefs_PersistedConfig_v0_". Changing the suffix hides all
 * earlier values.
 */
package com.veldevel.Cloud;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldevel.Common.App;

public class PreferencesStorage {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static PreferencesStorage instance;
    private static String TAG = PreferencesStorage.class.getName();
    private static String VERSION = "_v0_";

    private PreferencesStorage() {
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // One editor is kept and reused for every put.
        editor = preferences.edit();
    }

    private synchronized static PreferencesStorage getInstance() {
        if (instance == null)
            instance = new PreferencesStorage();

        return instance;
    }

    public synchronized static int getInt(String tag, int defVal) {
        PreferencesStorage inst = PreferencesStorage.getInstance();

        return inst.preferences.getInt(tag + VERSION, defVal);
    }

    public synchronized static void putInt(String tag, int val) {
        PreferencesStorage inst = PreferencesStorage.getInstance();
        inst.editor.putInt(tag + VERSION, val);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get that follows sees the new value.
        inst.editor.apply();
    }

    public synchronized static long getLong(String tag, long defVal) {
        PreferencesStorage inst = PreferencesStorage.getInstance();
        return inst.preferences.getLong(tag + VERSION, defVal);
    }

    public synchronized static void putLong(String tag, long val) {
        PreferencesStorage inst = PreferencesStorage.getInstance();
        inst.editor.putLong(tag + VERSION, val);
        inst.editor.apply();
    }

    public synchronized static String getString(String tag, String defVal) {
        PreferencesStorage inst = PreferencesStorage.getInstance();
        return inst.preferences.getString(tag + VERSION, defVal);
    }

    public synchronized static void putString(String tag, String val) {
        PreferencesStorage inst = PreferencesStorage.getInstance();
        inst.editor.putString(tag + VERSION, val);
        inst.editor.apply();
    }
}
