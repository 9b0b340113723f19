/*
 * Holds a latitude and longitude with two times: the report time the caller supplies and the
 * moment this object was created, read from the clock. It also records whether the location was
 * cached locally.
 */
package com.veldevel.Location;

import com.veldevel.Common.Utils;

public class CachedLocation {
    private double lat;
    private double lon;
    private long timeCached;
    private long timeReported;
    private boolean cachedLocally;

    public CachedLocation(double lat, double lon, long timeReported, boolean cachedLocally) {
        this.lat = lat;
        this.lon = lon;
        this.timeCached = Utils.currentTimestamp();
        this.timeReported = timeReported;
        this.cachedLocally = cachedLocally;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public boolean isCachedLocally() {
        return cachedLocally;
    }

    public long timeCached() {
        return timeCached;
    }

    public long timeReported() {
        return timeReported;
    }
}
