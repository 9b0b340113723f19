// Stand-in for Google Play services' maps API (CameraUpdate): a target and zoom, or a box to fit
// (the largest zoom that shows the box inside the size minus padding, centred on the box).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    // width and height 0 mean the map view's size
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(Float.isNaN(zoom) ? current.zoom : zoom));
        }
        int w = (width > 0 ? width : viewWidth) - 2 * padding;
        int h = (height > 0 ? height : viewHeight) - 2 * padding;
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double worldSize = Math.min(Math.max(1, w) / (east - west), Math.max(1, h) / (south - north));
        double fitZoom = Math.log(worldSize / Projection.worldSize(0, density)) / Math.log(2.0);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
        return new CameraPosition(center, clampZoom((float) fitZoom));
    }

    private static float clampZoom(float z) {
        return Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, z));
    }
}
