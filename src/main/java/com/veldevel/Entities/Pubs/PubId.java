package com.veldevel.Entities.Pubs;

import android.location.Location;

import com.google.gson.Gson;
import com.veldevel.Common.Constants;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.Sighting;

import java.util.Objects;

/**
 * What a pub is: a user's phone number, a beacon's MAC, a landmark's name or a geo-location.
 * Ids are values: the same kind and key (or the same coordinates) make equal ids. A geo id also
 * keeps its address, when known, for details(); the address plays no part in equality.
 */
public class PubId {
    private enum Kind { USER, BEACON, LANDMARK, GEO }

    private Kind kind;
    private String key; // phone number, MAC or landmark name; null for geo ids
    private Double lat;
    private Double lng;
    private String address;

    public static PubId makeUserId(String phoneNumber) {
        return new PubId(Kind.USER, phoneNumber, null, null, null);
    }

    public static PubId makeBeaconId(String mac) {
        return new PubId(Kind.BEACON, mac, null, null, null);
    }

    public static PubId makeLandmarkId(String landmarkName) {
        return new PubId(Kind.LANDMARK, landmarkName, null, null, null);
    }

    public static PubId makeGeoId(PlaceLocation pl) {
        Location location = pl.getLocation();
        return new PubId(Kind.GEO, null, location.getLatitude(), location.getLongitude(), Utils.preciseAddressStr(pl.getAddress()));
    }

    public static PubId makeFromSighting(Sighting sighting) {
        return makeBeaconId(sighting.getMac());
    }

    public boolean isUser() {
        return kind == Kind.USER;
    }

    public boolean isBeacon() {
        return kind == Kind.BEACON;
    }

    public boolean isLandmark() {
        return kind == Kind.LANDMARK;
    }

    public boolean isGeoLocation() {
        return kind == Kind.GEO;
    }

    /**
     * Null unless this is a user id.
     */
    public String getPhoneNumber() {
        return isUser() ? key : null;
    }

    /**
     * Null unless this is a beacon id.
     */
    public String getMac() {
        return isBeacon() ? key : null;
    }

    /**
     * Null unless this is a geo id.
     */
    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    /**
     * A readable form: the number, MAC or landmark name, or for a geo id its address, else its
     * coordinates.
     */
    public String details() {
        if (!isGeoLocation()) {
            return key;
        }
        return address != null ? address : Utils.roundDecimalPoints(lat, 5) + ", " + Utils.roundDecimalPoints(lng, 5);
    }

    /**
     * Two geo ids are within each other when they are no more than Constants.locationNearbyMinMeters
     * apart; any other ids only when equal.
     */
    public boolean within(PubId other) {
        if (isGeoLocation() && other.isGeoLocation()) {
            return Utils.computeLatLngDistanceMeters(lat, lng, other.lat, other.lng) <= Constants.locationNearbyMinMeters;
        }
        return equals(other);
    }

    /**
     * True when the pub has this id.
     */
    public boolean equivalent(Pub pub) {
        return pub != null && equals(pub.getId());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PubId)) {
            return false;
        }
        PubId o = (PubId) other;
        return kind == o.kind && Objects.equals(key, o.key) && Objects.equals(lat, o.lat) && Objects.equals(lng, o.lng);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, key, lat, lng);
    }

    @Override
    public String toString() {
        return kind + ":" + (isGeoLocation() ? lat + "," + lng : key);
    }

    public String toJson() {
        return getGson().toJson(this, PubId.class);
    }

    public static PubId fromJson(String wire) {
        return getGson().fromJson(wire, PubId.class);
    }

    private PubId(Kind kind, String key, Double lat, Double lng, String address) {
        this.kind = kind;
        this.key = key;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    private static Gson getGson() {
        return GsonHelper.getPlainGson();
    }
}
