/*
 * Wraps the app's default SharedPreferences in a lazily created singleton behind static typed
 * getters and setters, and every key gets the VERSION suffix appended. Each static accessor is
 * synchronized on the class, so all reads and writes share one Editor one call at a time. Each put
 * is followed by apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.veldevel.Storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.R;

public class PreferencesStorage {
    private static String TAG = PreferencesStorage.class.getName();
    /**
     * Computed when the class first loads, so App.getContext() must already return a context by
     * then; putInt("count", 3) stores under "count" followed by the app name and " v1", and
     * changing this suffix makes reads of older values return their defaults.
     */
    private static String VERSION = App.getContext().getResources().getString(R.string.app_name) + " v1";

    // -- Exported
    public synchronized static int getInt(String name, int def) {
        return getInstance().preferences.getInt(name + VERSION, def);
    }

    public synchronized static void putInt(String name, int val) {
        getInstance().editor.putInt(name + VERSION, val);
        getInstance().editor.apply();
    }

    public synchronized static long getLong(String name, long def) {
        return getInstance().preferences.getLong(name + VERSION, def);
    }

    public synchronized static void putLong(String name, long val) {
        getInstance().editor.putLong(name + VERSION, val);
        getInstance().editor.apply();
    }

    public synchronized static String getString(String name, String def) {
        return getInstance().preferences.getString(name + VERSION, def);
    }

    public synchronized static void putString(String name, String val) {
        getInstance().editor.putString(name + VERSION, val);
        getInstance().editor.apply();
    }


    // -- Singleton
    private static PreferencesStorage instance = null;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private PreferencesStorage() {
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        Assertions.assertNotNull(preferences, "Preferences");
        editor = preferences.edit();
    }

    private synchronized static PreferencesStorage getInstance() {
        if (instance == null) {
            instance = new PreferencesStorage();
        }
        return instance;
    }
}
