/*
 * Holds one photo's metadata as exchanged with the backend as JSON, plus a local cache filename.
 * The setters are package-private, so only code in this package changes these fields, except the
 * public cache filename setter. copyFieldsFrom merges a backend update onto an existing record,
 * while makeCopy builds a new record from an existing one and a UI item.
 */
package com.veldevel.Cloud.DataModel;

import com.veldevel.Cloud.JsonHelper;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

// Image data created by app and sent to backend
public class Image {
    private String url;
    private Double latitude;
    private Double longitude;
    private String caption;
    private String device_path;
    private String uuid;
    private String owner;
    private String address;
    private Integer orientation;
    /**
     * copyFieldsFrom never touches this field, so a merge from the backend keeps the local value.
     */
    private String localCacheFilename;
    private Long taken_at;

    public String getOwner() {
        return owner;
    }

    void setUrl(final String url) {
        this.url = url;
    }

    void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }

    void setCaption(final String caption) {
        this.caption = caption;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getCaption() {
        return caption;
    }

    public String getDevice_path() {
        return device_path;
    }

    void setDevice_path(final String device_path) {
        this.device_path = device_path;
    }

    public String getAddress() {
        return address;
    }

    void setAddress(final String address) {
        this.address = address;
    }

    public Integer getOrientation() {
        return orientation;
    }

    void setOrientation(final Integer orientation) {
        this.orientation = orientation;

    }
    public Long getTaken_at() {return taken_at;}
    void setTaken_at(final Long taken_at) {
        this.taken_at = taken_at;
    }

    public String getLocalCacheFilename() {
        return localCacheFilename;
    }

    public void setLocalCacheFilename(final String filename) {
        localCacheFilename = filename;
    }

    // Copies non-null values from the given image
    public void copyFieldsFrom(final Image i) {
        // A null field in the update means "not sent" and leaves the current value: existing
        // caption "Beach" with an update of caption null and url "x" ends with caption "Beach" and
        // url "x". The uuid, owner and cache filename are never copied, so the record keeps its
        // identity.
        if (null != i.getUrl()) {
            setUrl(i.getUrl());
        }
        if (null != i.getLatitude()) {
            setLatitude(i.getLatitude());
        }
        if (null != i.getLongitude()) {
            setLongitude(i.getLongitude());
        }
        if (null != i.getCaption()) {
            setCaption(i.getCaption());
        }
        if (null != i.getDevice_path()) {
            setDevice_path(i.getDevice_path());
        }
        if (null != i.getAddress()) {
            setAddress(i.getAddress());
        }
        if (null != i.getOrientation()) {
            setOrientation(i.getOrientation());
        }
        if (null != i.getTaken_at()) {
            setTaken_at(i.getTaken_at());
        }
    }

    public static Image makeCopy(
            final Image image,
            final String url,
            final String devicePath,
            final ClickablePhotoWithCaption item) {

        // The JSON round trip yields a separate object, so the writes below do not alter the
        // source image; uuid and owner carry over from the source.
        Image result = JsonHelper.fromJson(JsonHelper.toJson(image), Image.class); // Pedestrian deep copy.

        result.url = url;
        result.device_path = devicePath;
        result.latitude = item.getLatLng().latitude;
        result.longitude = item.getLatLng().longitude;
        // Orientation is fixed at 1 here whatever the source image held.
        result.orientation = 1;
        result.address = item.getLocationInfo(true);
        result.caption = item.getCaption();
        // The timestamp comes from the item's getTimestampSeconds(), not from the source image.
        result.taken_at = item.getTimestampSeconds();

        return result;
    }
}
