// Stand-in for Google Analytics' Tracker (an analytics service): plain; send() logs the hit with
// the tracker's client id and screen name, and keeps nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {
    private static final String TAG = Tracker.class.getName();
    private final int configResId;
    private boolean advertisingIdCollection;
    private String clientId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cid", clientId);
        hit.put("&cd", screenName);
        Log.i(TAG, "hit for tracker " + configResId + ": " + hit);
    }
}
