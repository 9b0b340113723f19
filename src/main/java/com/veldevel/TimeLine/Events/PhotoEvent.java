/*
 * A timeline entry for a photo, identified by its URI string and optional coordinates. The caption
 * combines the capture time with a place name looked up lazily from the coordinates through a
 * shared cache. A tap opens the image in an external viewer, and the icon is a thumbnail built
 * from the same URI. Two photo events are equal only when both the timestamp and the URI string
 * match.
 */
package com.veldevel.TimeLine.Events;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Common.AddressReadyCallback;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.CachedLatLngToAddressMap;
import com.veldevel.Common.Utils;
import com.veldevel.UI.Misc.DrawableFactory;

public class PhotoEvent extends TimeLineEvent {
    private static final String TAG = PhotoEvent.class.getName();
    private String photoUriStr;
    /**
     * Boxed so a photo without location can hold null; callers then get null coordinates and no
     * address lookup.
     */
    private Double lat, lng;
    /**
     * Starts null and is filled either by the cache's immediate return value or later by the
     * lookup callback.
     */
    private Address address;

    public PhotoEvent(long enterTimeStampInMs, Double lat, Double lng, Uri photoUri) {
        super(enterTimeStampInMs);
        // The URI must be non-null, because its string form is stored and later used by equals,
        // the viewer and the thumbnail.
        Assertions.assertNotNull(photoUri, "");
        this.photoUriStr = photoUri.toString();
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public boolean equals(Object object) {
        // Compares URI strings as well as timestamps, so two photos taken in the same millisecond
        // stay distinct.
        return super.equals(object) && object instanceof PhotoEvent && ((PhotoEvent) object).photoUriStr.equals(photoUriStr);
    }

    @Override
    public void onClicked(Context caller) {
        Utils.openImageInExternalViewer(Uri.parse(getImageSourceUriStr()), caller);
    }

    @Override
    public Drawable getDrawable() {
        return DrawableFactory.getThumbnailDrawable(photoUriStr);
    }

    @Override
    public boolean isValid() {
        return super.isValid() && photoUriStr != null;
    }

    @Override
    public String getCaption() {
        String res;
        // A negative enter timestamp marks an unknown capture time and yields the fixed "Unknown
        // date" text.
        if (getEnterTimestampInMs() < 0)
            res = "Unknown date";
        else
            res = Utils.timestampToHumanReadableDateTime(getEnterTimestampInMs(), true);

        // Photos without a location have no address to look up
        if (address == null && latitude() != null && longitude() != null) {
            // The cache may return null at first; the callback stores the address when it is
            // ready, so a later getCaption call adds the place name to the caption.
            address = CachedLatLngToAddressMap.getInstance().getAddressFromLatLng(new LatLng(latitude(), longitude()), new AddressReadyCallback() {
                @Override
                public void onAddressReady(Address readyAddress) {
                    address = readyAddress;
                }
            });
        }
        if (address != null) {
            // Only the most specific available name is appended: locality first, then admin area,
            // then country; an address with none of them leaves the caption as the date alone.
            if (address.getLocality() != null) {
                res += ", " + address.getLocality();
                Log.i(TAG, "With locality: " + res);
            } else if (address.getAdminArea() != null) {
                res += ", " + address.getAdminArea();
                Log.i(TAG, "With admin area: " + res);
            } else if (address.getCountryName() != null) {
                res += ", " + address.getCountryName();
                Log.i(TAG, "With country: " + res);
            }
        }
        return res;
    }

    @Override
    public Double latitude() {
        return lat;
    }

    @Override
    public Double longitude() {
        return lng;
    }

    @Override
    public String getImageSourceUriStr() {
        return photoUriStr;
    }
}
