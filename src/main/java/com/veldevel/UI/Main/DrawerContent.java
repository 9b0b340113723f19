/*
 * Builds the navigation drawer's four item lists from a photo list: one All Photos entry, places,
 * month-year chronicle entries and user albums. The constructor walks the photos once, counting
 * photos per location label and per time caption, then turns each count map into DrawerItems whose
 * click runs the matching DrawerCallbacks method and closes the drawer. Place and chronicle lists
 * fall back to one badge-less "Loading.." entry that only shows a toast when nothing was counted,
 * and albums start with a New Album entry. Nothing here rebuilds the lists after construction.
 */
package com.veldevel.UI.Main;

import android.support.v4.widget.DrawerLayout;

import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Common.BaseActivityUtils;
import com.veldevel.Common.Utils;
import com.veldevel.R;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawerContent {

    private List<DrawerItem> allPhotoItems;
    private List<DrawerItem> placeItems;
    private List<DrawerItem> chronicleItems;
    private List<DrawerItem> albumItems;

    public List<DrawerItem> getAllPhotoItems() { return allPhotoItems; }
    public List<DrawerItem> getPlaceItems() { return placeItems; }
    public List<DrawerItem> getChronicleItems() { return chronicleItems; }
    public List<DrawerItem> getAlbumItems() { return albumItems; }

    public interface DrawerItemCallback {
        public void clicked(String key);
    }

    public interface DrawerCallbacks {
        public void switchToAllPhotos();
        public void switchToPlace(String caption);
        public void switchToChronicle(String caption);
        public void switchToAlbum(String caption);
        public void createNewAlbum();
    }

    public DrawerContent(List<ClickablePhotoWithCaption> allPhotos,
                         final DrawerCallbacks callbacks,
                         final DrawerLayout drawerLayout,
                         final BaseActivityUtils bau) {
        // -- Initialize
        Map<String, Integer> placeCaptionsMap = new HashMap<>();
        Map<String, Integer> chronicleCaptionsMap = new HashMap<>();
        final Map<String, Long> chronicleCaptionToTimestamp = new HashMap<>();
        for (ClickablePhotoWithCaption cp : allPhotos) {
            // Photos without location info count under the localized Unknown label, so the
            // nonEmpty check drops only labels that stay empty after that fallback.
            String loc = cp.getLocationInfoOrUnknown(false);
            if (Utils.nonEmpty(loc)) {
                Utils.incCount(placeCaptionsMap, loc, 1);
            }
            String caption = cp.getTimeCaption();
            Utils.incCount(chronicleCaptionsMap, caption, 1);
            // Each caption keeps the timestamp of the last photo seen with it; any photo's
            // timestamp works for ordering because all photos sharing a month-year caption fall in
            // the same month.
            chronicleCaptionToTimestamp.put(caption, cp.getTimestampMillis());
        }

        allPhotoItems = new ArrayList<>();
        // The badge is the total number of photos passed in, with or without location.
        allPhotoItems.add(new DrawerItem("All Photos", R.drawable.ic_action_camera, allPhotos.size(), new Runnable() {
            @Override
            public void run() {
                callbacks.switchToAllPhotos();
                drawerLayout.closeDrawers();
            }
        }));

        List<Map.Entry<String, Integer>> placeCaptions = Utils.sortedByKey(placeCaptionsMap);
        placeItems = toDrawerItems(placeCaptions, R.drawable.ic_location_pin, new DrawerItemCallback() {
            public void clicked(String key) {
                callbacks.switchToPlace(key);
            }
        }, drawerLayout);
        if (placeItems.isEmpty()) {
            placeItems.add(new DrawerItem("Loading..", R.drawable.ic_gears, null, new Runnable() {
                @Override
                public void run() {
                    bau.toast("Places not ready");
                }
            }));
        }

        List<Map.Entry<String, Integer>> chronicleCaptions = new ArrayList<>(chronicleCaptionsMap.entrySet());
        Collections.sort(chronicleCaptions, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
                // Newest caption first by comparing e2 before e1, so a caption with stored
                // timestamp 500 lists above one with 200; every key came from the loop above, so
                // the lookup finds a timestamp.
                return Long.compare(chronicleCaptionToTimestamp.get(e2.getKey()), chronicleCaptionToTimestamp.get(e1.getKey()));
            }
        });
        chronicleItems = toDrawerItems(chronicleCaptions, R.drawable.ic_calendar, new DrawerItemCallback() {
            public void clicked(String key) {
                callbacks.switchToChronicle(key);
            }
        }, drawerLayout);
        if (chronicleItems.isEmpty()) {
            chronicleItems.add(new DrawerItem("Loading..", R.drawable.ic_gears, null, new Runnable() {
                @Override
                public void run() {
                    bau.toast("Chronicle not ready");
                }
            }));

        }

        // Start from existing albums
        List<Map.Entry<String, Integer>> albumCaptions = Utils.sortedByKey(UserData.getInstance().getUserCreatedCollectionCaptions());
        // Album names and counts come from UserData's user-created collections, not from
        // allPhotos.
        albumItems = toDrawerItems(albumCaptions, R.drawable.ic_collection, new DrawerItemCallback() {
            public void clicked(String key) {
                callbacks.switchToAlbum(key);
            }
        }, drawerLayout);
        // Inserted at index 0 so New Album stays above the existing albums; unlike the albums it
        // carries no badge.
        albumItems.add(0, new DrawerItem("New Album", R.drawable.ic_plus, null, new Runnable() {
            @Override
            public void run() {
                callbacks.createNewAlbum();
                drawerLayout.closeDrawers();
            }
        }));
    }

    // -- Internal implementation
    private List<DrawerItem> toDrawerItems(
            List<Map.Entry<String, Integer>> captions,
            final int iconRid,
            final DrawerItemCallback drawerItemCallback,
            final DrawerLayout drawerLayout) {
        List<DrawerItem> items = new ArrayList<>();
        // Null or empty input yields an empty, modifiable list, which lets the constructor add its
        // placeholder entries afterwards.
        if (captions != null && !captions.isEmpty()) {
            for (final Map.Entry<String, Integer> entry : captions) {
                items.add(new DrawerItem(entry.getKey(), iconRid, entry.getValue(), new Runnable() {
                    @Override
                    public void run() {
                        // Each Runnable captures its own entry, so the item reports its own
                        // caption before the drawer closes.
                        drawerItemCallback.clicked(entry.getKey());
                        drawerLayout.closeDrawers();
                    }
                }));
            }
        }
        return items;
    }
}
