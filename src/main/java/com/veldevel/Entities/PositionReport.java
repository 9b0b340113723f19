/*
 * Holds one measured latitude/longitude with its measurement time and reporter id, serialized
 * through BaseCommEntity. Equality compares all four fields null-tolerantly, and the hash uses the
 * latitude only, which stays consistent because equal reports always share it.
 */
package com.veldevel.Entities;

import com.veldevel.Entities.Base.BaseCommEntity;

import java.util.Objects;

/**
 * PositionReport is a measured position (lat/lon) with its measurement time and reporter id.
 */
public class PositionReport extends BaseCommEntity
{
    /**
     * Boxed Doubles, so equals compares them with Double.equals, where NaN equals NaN and 0.0
     * differs from -0.0.
     */
    Double lat;
    Double lon;
    long timestamp;
    String reporterId;

    public PositionReport(double lat, double lon, long timeMeasured, String reporterId) {
        this.lat = lat;
        this.lon = lon;
        this.timestamp = timeMeasured;
        this.reporterId = reporterId;
    }

    // ------- public methods -----------------

    @Override
    public String toString() {
        // Printing a report gives its JSON form.
        return toJson();
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof PositionReport) {
            PositionReport opr = (PositionReport) other;
            if (Objects.equals(opr.lat, lat) &&
                    Objects.equals(opr.lon, lon) &&
                    Objects.equals(opr.timestamp, timestamp) &&
                    Objects.equals(opr.reporterId, reporterId)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(lat);
    }


    // ----- deserializers

    public static PositionReport fromJson(String wire) {
        return (PositionReport) BaseCommEntity.fromJson(wire);
    }
}
