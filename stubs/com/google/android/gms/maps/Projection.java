// Stand-in for Google Play services' maps API (Projection): Web-Mercator math for one camera and
// map view size (the world is 256 dp * 2^zoom wide); a fixed snapshot, so it may be read off the
// main thread.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = worldSize(camera.zoom, density);
        centerX = x(camera.target.longitude) * worldSize;
        centerY = y(camera.target.latitude) * worldSize;
    }

    public VisibleRegion getVisibleRegion() {
        double west = -180.0;
        double east = 180.0;
        if (width < worldSize) {
            west = longitude((centerX - width / 2.0) / worldSize);
            east = longitude((centerX + width / 2.0) / worldSize);
        }
        LatLng southwest = new LatLng(latitude((centerY + height / 2.0) / worldSize), west);
        LatLng northeast = new LatLng(latitude((centerY - height / 2.0) / worldSize), east);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    PointF toScreenLocation(LatLng point) {
        double dx = x(point.longitude) - centerX / worldSize;
        dx -= Math.rint(dx);
        return new PointF((float) (width / 2.0 + dx * worldSize),
                (float) (height / 2.0 + y(point.latitude) * worldSize - centerY));
    }

    LatLng fromScreenLocation(float screenX, float screenY) {
        return new LatLng(latitude((centerY + screenY - height / 2.0) / worldSize),
                longitude((centerX + screenX - width / 2.0) / worldSize));
    }

    static double worldSize(double zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    // longitude to a fraction of the world's width, from the 180th meridian eastwards
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    // latitude to a fraction of the world's height, from the north edge (85.05 deg) southwards
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double clamped = Math.max(0.0, Math.min(1.0, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
    }
}
