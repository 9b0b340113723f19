/*
 * Builds CustomClusterItem markers from pubs, photo events, the user's own position and still
 * images, and draws round marker drawables. A static set of taken GridLocation cells is shared by
 * all calls. findFreeGridLocation and selfToClusterItem add cells to it, so items landing on the
 * same cell are pushed to neighbouring cells. clearItemLocations is what empties it; without that
 * call, cells taken in an earlier pass stay taken.
 */
package com.veldevel.UI.Maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.R;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.Services.Location.CachedLocation;
import com.veldevel.TimeLine.Events.PhotoEvent;
import com.veldevel.UI.Common.ClickableIconWithLocation;
import com.veldevel.UberController.Controller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapUtils {
    /**
     * Maps each source drawable to its built marker drawable; entries are only added here, never
     * removed.
     */
    private static Map<Drawable, Drawable> cachedMarkerDrawables = new HashMap<>();
    private static Set<GridLocation> gridLocations = new HashSet<>();

    /**
     * Geo-location pubs use their own coordinates, and beacon and user pubs use their latest
     * cached location; the result is null when no cached location exists or when the id is of any
     * other kind.
     */
    public static CustomClusterItem pubToClusterItem(Pub p, GridLocation myLocation) {
        CustomClusterItem res = null;

        PubId pId = p.getId();
        if (pId.isGeoLocation()) {
            res = new CustomClusterItem(findFreeGridLocation(pId.getLat(), pId.getLng(), myLocation), p);
        } else if (pId.isBeacon() || pId.isUser()) {
            CachedLocation loc = Controller.api().getLatestUserOrBeaconLocation(p, true);
            if (loc != null) {
                res = new CustomClusterItem(findFreeGridLocation(loc.getLat(), loc.getLon(), myLocation), p);
            }
        }

        return res;
    }

    public static GridLocation findFreeGridLocation(double lat, double lon, GridLocation myGridLocation) {
        GridLocation res;
        int iNeighbor = 0;
        // Within 150 m of myGridLocation, the item is placed relative to the user's cell instead
        // of its own; for example, a point 120 m away starts from myGridLocation, while one 200 m
        // away starts from its own cell.
        boolean isNearMe =
                myGridLocation != null &&
                        Utils.computeLatLngDistanceMeters(myGridLocation.toLatLng().latitude, myGridLocation.toLatLng().longitude, lat, lon) <= 150;

        GridLocation centerGridLocation = isNearMe ? myGridLocation : new GridLocation(lat, lon);

        res = centerGridLocation;
        // When photos-only mode is on, the centre cell is returned without checking or reserving
        // it.
        if (!Constants.photosOnMapOnly()) {
            // Tries the centre, then getNeighbor(0), getNeighbor(1) and so on until it finds a
            // cell not yet taken or getNeighbor returns null; if the centre and neighbour 0 are
            // taken and neighbour 1 is free, neighbour 1 is returned and reserved.
            while (res != null && gridLocations.contains(res)) {
                res = centerGridLocation.getNeighbor(iNeighbor++);
            }

            // With no free cell found, the centre is reused and not added again, so several items
            // then share it.
            if (res == null) {
                if (Utils.debugInstance())
                    Toast.makeText(App.getContext(), "Too many items collocated", Toast.LENGTH_LONG).show();
                res = centerGridLocation;
            } else {
                gridLocations.add(res);
            }
        }

        return res;
    }

    /**
     * Draws a white disk of radius markerRadius into a bitmap 2r on each side and centres the
     * source image on it, scaled to fit a 1.5r box with its aspect ratio kept; the source must be
     * a BitmapDrawable for the cast below. Example: r = 40 and a 120 by 60 image give scale
     * min(60/120, 60/60) = 0.5, a 60 by 30 image, and offsets of 10 and 25.
     */
    public static Drawable getMarkerDrawable(Drawable d) {
        Drawable drawable = cachedMarkerDrawables.get(d);
        if (drawable == null) {
            int radius = (int) App.getContext().getResources().getDimension(R.dimen.markerRadius);
            Bitmap background = Bitmap.createBitmap(radius*2, radius*2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(background);
            Paint containerPaint = new Paint();
            containerPaint.setAntiAlias(true);

            int backgroundColor = Color.WHITE;
            containerPaint.setColor(backgroundColor);
            canvas.drawCircle(radius, radius, radius, containerPaint);
            containerPaint.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius, (int) (.95 * radius), containerPaint);

            Bitmap origBitmap = ((BitmapDrawable)d).getBitmap();
            float originalWidth = origBitmap.getWidth();
            float originalHeight = origBitmap.getHeight();
            float scale = Math.min(1.5f * radius / originalWidth, 1.5f* radius / originalHeight);
            float xTranslation = (radius*2 - originalWidth * scale) / 2.0f;
            float yTranslation = (radius*2 - originalHeight * scale) / 2.0f;

            Matrix transformation = new Matrix();
            transformation.postTranslate(xTranslation, yTranslation);
            // Calling preScale after postTranslate yields translate times scale, so the image is
            // scaled first and then shifted by offsets measured in output pixels.
            transformation.preScale(scale, scale);

            Paint bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
            canvas.drawBitmap(origBitmap, transformation, bitmapPaint);
            drawable = new BitmapDrawable(App.getContext().getResources(), background);
            cachedMarkerDrawables.put(d, drawable);
        }
        return drawable;
    }

    public static void clearItemLocations() {
        gridLocations.clear();
    }

    /**
     * Reserves the exact cell of the real-time fix without any neighbour search, so items placed
     * later on that cell are pushed aside; returns null when no fix is available.
     */
    public static CustomClusterItem selfToClusterItem(User user) {
        CustomClusterItem res = null;

        Location recentLoc = CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
        if (recentLoc != null) {
            res = new CustomClusterItem(new GridLocation(recentLoc.getLatitude(), recentLoc.getLongitude()), user);
            gridLocations.add(res.getGridLocation());
        }

        return res;
    }

    public static CustomClusterItem eventToClusterItem(PhotoEvent pe, GridLocation myLocation) {
        return new CustomClusterItem(findFreeGridLocation(pe.latitude(), pe.longitude(), myLocation), pe);
    }

    /**
     * Wraps a drawable as an item with no click action, an empty caption and empty location info,
     * no image source and priority 0; it reserves no cell, and its coordinates are read from
     * location on each call.
     */
    public static CustomClusterItem StillImageToClusterItem(final Drawable d, final GridLocation location) {
        return new CustomClusterItem(location, new ClickableIconWithLocation() {
            @Override
            public void onClicked(Context callingActivity) {

            }

            @Override
            public Drawable getDrawable() {
                return d;
            }

            @Override
            public String getCaption() {
                return "";
            }

            @Override
            public Double latitude() {
                return location.toLatLng().latitude;
            }

            @Override
            public Double longitude() {
                return location.toLatLng().longitude;
            }

            @Override
            public String getLocationInfo(boolean b) {
                return "";
            }

            @Override
            public String getImageSourceUriStr() {
                return null;
            }

            @Override
            public long getPriority() {
                return 0;
            }
        });
    }
}
