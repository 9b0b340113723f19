/*
 * Base for a photo shown in the UI: subclasses supply the URI, file, caption, location and
 * ownership, while this class keeps the capture timestamp and derives from it the month-year
 * caption, the time-order comparators and photo identity. Images load through Picasso into a view
 * or a target, and a click hands the URI to Utils to open in an external viewer.
 */
package com.veldevel.UI.Common;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Common.App;
import com.veldevel.Common.Utils;
import com.veldevel.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Comparator;

public abstract class ClickablePhotoWithCaption {
    public abstract boolean isLocal();

    public abstract String getCaption();

    public abstract File getImageFile();

    public abstract Uri uri();

    // -- Interface
    public void onClicked(Context callingActivity) {
        Utils.openImageInExternalViewer(uri(), callingActivity);
    }

    public static Comparator<ClickablePhotoWithCaption> EARLY_FIRST_COMPARATOR = new Comparator<ClickablePhotoWithCaption>() {
        @Override
        public int compare(ClickablePhotoWithCaption o1, ClickablePhotoWithCaption o2) {
            // Ascending by timestamp; photos with equal timestamps compare as 0.
            return Long.compare(o1.getTimestampMillis(), o2.getTimestampMillis());
        }
    };
    public static Comparator<ClickablePhotoWithCaption> RECENT_FIRST_COMPARATOR = new Comparator<ClickablePhotoWithCaption>() {
        @Override
        public int compare(ClickablePhotoWithCaption o1, ClickablePhotoWithCaption o2) {
            // Arguments are swapped relative to the comparator above, so later timestamps sort
            // first.
            return Long.compare(o2.getTimestampMillis(), o1.getTimestampMillis());
        }
    };

    public abstract LatLng getLatLng();

    // - Member variables
    private long timestampMillis;

    public ClickablePhotoWithCaption(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public Long getTimestampSeconds() {
        // Integer division truncates, e.g. 1999 ms gives 1 second.
        return getTimestampMillis() / 1000;
    }

    public String getTimeCaption() {
        return TimeCaptionFormatter.getCaption(getTimestampMillis());
    }

    public abstract boolean isOwned();

    public String getLocationInfoOrUnknown(boolean fullAddress) {
        String res = getLocationInfo(fullAddress);
        // Empty location info is replaced by the localized Unknown string, so grouping code such
        // as the drawer gets a displayable label.
        if (Utils.empty(res)) {
            res = App.getContext().getString(R.string.Unknown);
        }
        return res;
    }

    public abstract String getLocationInfo(boolean fullAddress);

    //-- Loading in background
    public void loadToView(Context context, ImageView img, boolean forPopup) {
        // Square target size in pixels, 800 for the popup and 120 for thumbnails; centerCrop fills
        // the square and trims the overflow, with a silver placeholder while loading and the
        // camera icon on error.
        int sizePix = forPopup ? 800 : 120;
        Picasso.with(context)
                .load(uri())
                .placeholder(R.color.transparentSilver)
                .resize(sizePix, sizePix)
                .centerCrop()
                .error(R.drawable.ic_action_camera)
                .into(img);
    }

    /**
     * Same request as the ImageView overload, delivered to a Picasso Target so the caller receives
     * the loaded bitmap itself.
     */
    public void loadToView(Context context, Target target, boolean forPopup) {
        int sizePix = forPopup ? 800 : 120;
        Picasso.with(context)
                .load(uri())
                .placeholder(R.color.transparentSilver)
                .resize(sizePix, sizePix)
                .centerCrop()
                .error(R.drawable.ic_action_camera)
                .into(target);
    }

    // List manipulations
    public String key() {
        return uri().toString();
    }

    public boolean samePhoto(ClickablePhotoWithCaption other) {
        // Both the URI string and the timestamp must match, so one URI seen with two timestamps
        // counts as two photos.
        return getTimestampMillis() == other.getTimestampMillis() && key().equals(other.key());
    }
}
