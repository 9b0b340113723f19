/*
 * Holds one beacon reading (MAC string, signal strength and timestamp) with no setters. It is
 * serialized to and from JSON through the plain Gson helper, and toString prints that JSON.
 */
package com.veldevel.Storage;

import com.google.gson.Gson;
import com.veldevel.Common.GsonHelper;

import java.util.Objects;

public class Sighting {
    private String mac;
    private int rssi;
    private long timeStamp;

    public Sighting(String mac, int rssi, long timeStamp) {
        this.mac = mac;
        this.rssi = rssi;
        this.timeStamp = timeStamp;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String toJson() {
        return getGson().toJson(this, Sighting.class);
    }

    public static Sighting fromJson(String wire) {
        return getGson().fromJson(wire, Sighting.class);
    }

    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof Sighting) {
            Sighting another = (Sighting)o;
            // All three fields must match; Objects.equals lets a null mac compare equal to another
            // null mac.
            result = Objects.equals(this.mac, another.mac) &&
                    this.rssi == another.rssi &&
                    this.timeStamp == another.timeStamp;
        }
        return result;
    }

    public int hashCode() {
        // Hashes only the timestamp, which agrees with equals because equal sightings share it;
        // sightings from the same millisecond land in the same bucket.
        return Objects.hashCode(this.timeStamp);
    }

    public String toString() {
        return toJson();
    }

    private static Gson getGson() {
        return GsonHelper.getPlainGson();
    }
}
