/*
 * Represents a locally stored photo owned by the user that has a fixed caption but no coordinates.
 * Its image file comes from the URI path, and the location getters are not meant to be called.
 */
package com.veldevel.Common;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.io.File;

public class PhotoWithoutLocation extends ClickablePhotoWithCaption {

    private String caption;
    private Uri photoUri;

    public PhotoWithoutLocation(Uri photoUri, String caption, long timestampMsec) {
        super(timestampMsec);
        this.photoUri = photoUri;
        this.caption = caption;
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
        return caption;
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
        // Callers must check for a location first: this call goes to Assertions.failed and, if
        // that returns, yields null.
        Assertions.failed("this has no location");
        return null;
    }

    @Override
    public String getLocationInfo(boolean forSharing) {
        Assertions.failed("this has no location info");
        return null;
    }
}
