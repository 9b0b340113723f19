/*
 * Keeps one RemoteConfig for the process, saved as JSON in preferences and refreshed from a remote
 * file. On first use, getOrCreateDefault loads the stored copy. When none exists or it lacks a
 * config, it stores a default one, so callers always receive a config. fetchFromCloud downloads a
 * new config on a thread pool; back on the UI thread, it fills missing fields and replaces and
 * saves the held config.
 */
package com.veldevel.Cloud;

import android.os.AsyncTask;

import com.veldevel.Common.Utils;

public class PersistedConfig {
    private static final String PREFERENCES_TAG = "Prefs_PersistedConfig";
    private static final String TAG = PersistedConfig.class.getName();

    private static PersistedConfig instance;
    private RemoteConfig remoteConfig;

    /**
     * After this check, instance is non-null: either it was loaded by getInstance, or set created
     * it.
     */
    public static RemoteConfig getOrCreateDefault() {
        if (getInstance() == null || instance.remoteConfig == null)
            PersistedConfig.set(RemoteConfig.createWithDefaultVals());

        return instance.remoteConfig;
    }

    public static void fetchFromCloud() {
        new FetchConfigAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private PersistedConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    private synchronized static PersistedConfig getInstance() {
        if (instance == null)
            instance = loadFromStorage();

        return instance;
    }

    /**
     * The stored JSON wraps the config as the remoteConfig field. An empty string, a parse failure
     * (fromJson logs it and returns null) or a missing remoteConfig all yield null. A loaded
     * config gets defaults for any absent fields.
     */
    private synchronized static PersistedConfig loadFromStorage() {
        PersistedConfig cfg = null;
        String json = PreferencesStorage.getString(PREFERENCES_TAG, "");
        if (json != null && json.length() > 0) {
            try {
                cfg = JsonHelper.fromJson(json, PersistedConfig.class);
                if (cfg != null && cfg.remoteConfig != null)
                    cfg.remoteConfig.setMissingToDefault();
                else
                    cfg = null;
            } catch (Exception e) {
                cfg = null;
                CloudLogger.logError(TAG, e.getMessage());
            }

        }
        return cfg;
    }

    synchronized private void saveToStorage() {
        String json = JsonHelper.toJson(this);
        PreferencesStorage.putString(PREFERENCES_TAG, json);
    }

    /**
     * Replaces the config in place when an instance exists and otherwise creates one; either way,
     * the whole object is written back to storage.
     */
    private synchronized static void set(RemoteConfig config) {
        if (PersistedConfig.getInstance() == null)
            instance = new PersistedConfig(config);
        else {
            instance.remoteConfig = config;
        }
        PersistedConfig.getInstance().saveToStorage();
    }

    public static class FetchConfigAsyncTask extends AsyncTask<Void, Void, RemoteConfig> {
        private static final String CONFIG_URL = "https://storage.example/configs/android.json";

        @Override
        protected RemoteConfig doInBackground(Void... params) {
            RemoteConfig result = null;
            if (Utils.isOnline()) {
                try {
                    HttpUtils h = new HttpUtils(false, null);
                    // serverUrl lets the backend.url property redirect this download; a non-2xx
                    // reply yields null, and so no update happens.
                    String json = h.downloadFromUrl(HttpUtils.serverUrl(CONFIG_URL), HttpUtils.ContentType.JSON);
                    if (Utils.nonEmpty(json))
                        result = JsonHelper.fromJson(json, RemoteConfig.class);

                } catch (Exception e) {
                    CloudLogger.logError(this, "Remote config deserialization failed: " + e.getMessage());
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RemoteConfig config)  {
            // A null result, from being offline or from a failed download or parse, leaves the
            // current config untouched.
            if (config != null) {
                config.setMissingToDefault();
                PersistedConfig.set(config); // Updates the storage
            } else
                CloudLogger.logError(this, "Remote config fetch failed");
        }
    }

}
