// Stand-in for Google Play services' maps API (Marker): a marker on the stand-in's map view; it
// is its map's until removed, and equal only to itself. The constructor and getIconBitmap are the
// stand-in renderer's own (GoogleMap.addMarker makes markers, its view draws them).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final Runnable redraw;
    private volatile BitmapDescriptor icon;
    private final String title;
    private volatile LatLng position;

    public Marker(MarkerOptions options, List<Marker> mapMarkers, Runnable redraw) {
        this.mapMarkers = mapMarkers;
        this.redraw = redraw;
        this.icon = options.icon;
        this.title = options.title;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public void remove() {
        mapMarkers.remove(this);
        redraw.run();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
