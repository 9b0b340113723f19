/*
 * Decides ownership and locality once at construction from the image's owner, cache filename and
 * device path, then answers file, URI, caption, position and address from those results and the
 * wrapped Image. Local images resolve to files, preferring the cache file over the device path,
 * while remote ones use the image URL.
 */
package com.veldevel.Common;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.io.File;

/**
 * Adapt the Image object from the data layer to be a ClickablePhoto for the UI layer
 */
public class PhotoImageAdapter extends ClickablePhotoWithCaption {

    private Image image;
    private boolean owned;
    private boolean local;

    public PhotoImageAdapter(Image image) {
        // taken_at is multiplied by 1000L, turning seconds into milliseconds as a long, so
        // 1500000000 becomes 1500000000000.
        super(image.getTaken_at() * 1000L);
        this.image = image;

        // Owned only when the owner is non-empty and equals the current user's uuid.
        owned = Utils.nonEmpty(image.getOwner()) &&
                image.getOwner().equals(UserData.getInstance().getUser().getUuid());
        // Local when a cache filename exists, or when the image is owned and PhotoFetcher holds
        // its device path.
        local = Utils.nonEmpty(image.getLocalCacheFilename()) ||
                (owned && PhotoFetcher.contains(image.getDevice_path()));
    }

    @Override
    public File getImageFile() {
        // Valid only for local images; the state check fails for remote ones.
        Assertions.checkState(local, "Can't convert to file remote image");
        return Utils.empty(image.getLocalCacheFilename())
                ? new File(image.getDevice_path())
                : new File(image.getLocalCacheFilename());
    }

    @Override
    public String getCaption() {
        return image.getCaption();
    }

    @Override
    public Uri uri() {
        return local ? Uri.fromFile(getImageFile()) : Uri.parse(image.getUrl());
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(image.getLatitude(), image.getLongitude());
    }

    @Override
    public String getLocationInfo(boolean accurate) {
        return image.getAddress();
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    @Override
    public boolean isOwned() {
        return owned;
    }
}
