/*
 * The abstract base of every timeline entry, holding UTC enter and exit timestamps in
 * milliseconds. Subclasses supply caption, drawable, coordinates and click handling, and equality
 * in every subclass builds on the timestamp match defined here. It also serializes events to and
 * from JSON through the shared custom Gson, and turns the event's coordinates into a distance from
 * the device's current position.
 */
package com.veldevel.TimeLine.Events;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.gson.Gson;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.UI.Common.ClickableIconWithLocation;

public abstract class TimeLineEvent implements ClickableIconWithLocation {
    private static String TAG = TimeLineEvent.class.getName();
    long enterTimeStampInMs; // UTC time stamp in milliseconds
    long exitTimestampInMs;  // UTC time stamp in milliseconds

    public TimeLineEvent(long enterTimeStampInMs) {
        this.enterTimeStampInMs = enterTimeStampInMs;
        // The exit time starts at -1, the same value isValid treats as unset for the enter time.
        exitTimestampInMs = -1;
    }

    public long getEnterTimestampInMs() {
        return enterTimeStampInMs;
    }

    public String toJson() {
        return getGson().toJson(this, TimeLineEvent.class);
    }

    public static TimeLineEvent fromJson(String json) {
        // Gson is asked for the abstract base type, so rebuilding a concrete subclass from JSON
        // relies on the custom Gson that GsonHelper provides.
        return getGson().fromJson(json, TimeLineEvent.class);
    }

    // Derived class can add specific parts
    public boolean isValid() {
        // Any timestamp of zero or more is accepted; -1 and below mark an event as invalid.
        return enterTimeStampInMs > -1;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof TimeLineEvent && ((TimeLineEvent) object).enterTimeStampInMs == enterTimeStampInMs;
    }

    @Override
    public int hashCode() {
        // The cast applies before the modulo, so the long is truncated to an int first. For
        // example, 250 gives 48, and negative ints give negative results. Equal events share a
        // timestamp, so they always share a hash.
        return (int) enterTimeStampInMs % 101;
    }

    private static Gson getGson() {
        return GsonHelper.getCustomGson();
    }

    @Override
    public String toString() {
        return "name: " + getCaption() + " enterTimeStampInMs: " + enterTimeStampInMs + " exitTimestampInMs: " + exitTimestampInMs;
    }

    @Override
    public String getLocationInfo(boolean fromHere) {
        // Returns formatted distance text only when asked for a distance from here, both
        // coordinates exist, a real-time fix is available and the distance is positive; every
        // other case returns null.
        if (fromHere) {
            Double lat = latitude();
            Double lon = longitude();
            if (lat != null && lon != null) {
                CachedFusedLocationProvider locationProvider = CachedFusedLocationProvider.getInstance();
                Location currentLocation = locationProvider.fetchRealTimeLocation();
                if (currentLocation != null) {
                    double distanceMeters = Utils.computeLatLngDistanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), latitude(), longitude());
                    if (distanceMeters > 0) {
                        return Utils.formatDistance(distanceMeters);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getImageSourceUriStr() {
        return null;
    }

    @Override
    public long getPriority() {
        // Timeline ordering priority is the enter time, so later events rank higher.
        return getEnterTimestampInMs();
    }

    public abstract String getCaption();
    public abstract Drawable getDrawable();

}
