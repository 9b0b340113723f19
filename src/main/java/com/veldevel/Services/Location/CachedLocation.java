package com.veldevel.Services.Location;

import com.veldevel.Common.Utils;

/**
 * Position of a user or beacon pub. timeCached is when this object was built and drives cloud
 * refresh; timeReported is the position's own time and decides which value is fresher.
 */
public class CachedLocation {
    private long timeCached;    // Last Time location was stored locally

    private long timeReported;  //  Time reported for location
    private double lat;         // WGS latitude
    private double lon;         // WGS longitude
    /**
     * False for values fetched from the cloud. updateLocallyCachedLocations moves only entries
     * where this is true.
     */
    private boolean cachedLocally;  // if true, the location was set without contacting cloud server

    public CachedLocation(double lat, double lon, long timeReported, boolean cachedLocally){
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

    public boolean isCachedLocally(){return this.cachedLocally;}

    public long timeCached(){
        return this.timeCached;
    }
    public long timeReported(){
        return this.timeReported;
    }

}
