/*
 * Adapts a photo item to the map clustering library. Position and text are read from the wrapped
 * item, and clicks are forwarded to it. Ordering reuses the item's recent-first comparator, and a
 * flag fixed at construction marks items whose timestamp is less than ten minutes old.
 */
package com.veldevel.UI.Maps;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldevel.Common.Utils;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class CustomClusterItem implements ClusterItem {

    public static Comparator<CustomClusterItem> RECENT_FIRST_COMPARATOR = new Comparator<CustomClusterItem>() {

        @Override
        public int compare(CustomClusterItem lhs, CustomClusterItem rhs) {
            return ClickablePhotoWithCaption.RECENT_FIRST_COMPARATOR.compare(lhs.item, rhs.item);
        }

    };

    private final ClickablePhotoWithCaption item;
    private boolean newMarker;

    public CustomClusterItem(ClickablePhotoWithCaption item) {
        this.item = item;
        // Evaluated only here, so the flag keeps its construction-time value as the item ages.
        updateNewMarker();
    }

    @Override
    public LatLng getPosition() {
        return item.getLatLng();
    }

    public String getText() {
        return item.getCaption();
    }

    boolean onClicked(Activity caller) {
        // Always returns true after forwarding the click to the wrapped item.
        item.onClicked(caller);
        return true;
    }

    public ClickablePhotoWithCaption getItem() {
        return item;
    }

    private void updateNewMarker() {
        newMarker = Utils.timePastSince(item.getTimestampMillis()) < TimeUnit.MINUTES.toMillis(10);
    }

    public boolean isNewMarker() {
        return newMarker;
    }

}
