package com.veldevel.Common;

import android.location.Address;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Common.PhotoUtils.PhotoCaptions;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo with coordinates. Its caption is built from the user's caption, a short address and the
 * date, in that order.
 */
public class PhotoWithLocation extends ClickablePhotoWithCaption {
    private static final String TAG = PhotoWithLocation.class.getName();
    private Address address;
    private Uri photoUri;
    private Double lat;
    private Double lng;

    /**
     * photoUri is asserted non-null. lat and lng are boxed, and getLatLng and the address lookup
     * unbox them, so a null coordinate throws there.
     */
    public PhotoWithLocation(long timeStampMsec, Double lat, Double lng, Uri photoUri) {
        super(timeStampMsec);
        Assertions.assertNotNull(photoUri, "");
        this.photoUri = photoUri;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public boolean equals(Object other) {
        // Two photos are equal only if the base class agrees and their keys match.
        return super.equals(other) && other instanceof PhotoWithLocation &&
                ((PhotoWithLocation) other).key().equals(key());
    }

    @Override
    public Uri uri() {
        return photoUri;
    }

    @Override
    public File getImageFile() {
        return new File(uri().getPath());
    }

    @Override
    public String getCaption() {
        List<String> captionRows = new ArrayList<>();

        // The first row is the user input caption.
        String editableCaption = PhotoCaptions.getInstance().get(key());
        if (Utils.nonEmpty(editableCaption)) captionRows.add(editableCaption);

        String location = fetchAndFormatAddress(false);
        if (Utils.nonEmpty(location)) captionRows.add(location);

        // Add the date and time if we have a valid timestamp.
        if (getTimestampMillis() > 0) {
            captionRows.add(Utils.timestampToHumanReadableDateTime(getTimestampMillis(), false));
        }

        // Separate the rows with " | ", and if we don't have anything return "No Caption".
        return Utils.joinToString(captionRows, " | ", null, "No Caption");
    }

    // Use the address if it has already been found, otherwise ask the cached map for it; the
    // callback stores the address once it's ready, so a later call gets a proper location.
    private String fetchAndFormatAddress(boolean forExternalViewer) {
        // Asked again on each call until found: the map starts one lookup at a time and never
        // calls back a request it turned away while busy.
        if (address == null) {
            address = CachedLatLngToAddressMap.getInstance().getAddressFromLatLng(new LatLng(lat, lng), new AddressReadyCallback() {
                @Override
                public void onAddressReady(Address a) {
                    address = a;
                }
            });
        }

        // This stays null, not "", until an address exists, so getCaption leaves out the location
        // row.
        String formattedAddress = null;
        if (address != null) {
            formattedAddress = "";
            String sep = "";
            // The street line is used only for external viewers, followed by ", ". For example,
            // line "A" and locality "B" give "A, B".
            if (forExternalViewer && address.getAddressLine(0) != null) {
                formattedAddress += address.getAddressLine(0);
                sep = ", ";
                Log.i(TAG, "Adress line: " + formattedAddress);
            }
            // Only the most specific of locality, admin area and country is added.
            if (address.getLocality() != null) {
                formattedAddress += sep + address.getLocality();
                Log.i(TAG, "With locality: " + formattedAddress);
            } else if (address.getAdminArea() != null) {
                formattedAddress += sep + address.getAdminArea();
                Log.i(TAG, "With admin area: " + formattedAddress);
            } else if (address.getCountryName() != null) {
                formattedAddress += sep + address.getCountryName();
                Log.i(TAG, "With country: " + formattedAddress);
            }
        }
        return formattedAddress;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isOwned() {
        return true;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public String getLocationInfo(boolean forSharing) {
        return fetchAndFormatAddress(forSharing);
    }
}
