// Stand-in for Google Play services' maps API (GoogleMap), a renderer: plain. It keeps the camera
// (changed at once; onFinish and onCameraIdle follow on the main looper, a superseded move gets
// onCancel and no idle of its own), the projection from the camera and the map view's size, the
// markers, the map type and the listeners. Its view draws a plain background per map type, the
// markers' icons (anchored at their bottom centre) and the tapped marker's title. On the view a tap
// on a marker fires the marker click listener (unless it returns true the title shows and the
// camera centres on the marker), a tap on the shown title fires the info-window click listener, a
// touch held for the long-press timeout fires the map long click listener with its point on
// release, and a drag moves the camera.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    // the size used while the map view is not laid out yet
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.postInvalidate();
        }
    };
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM);
    private int cameraMoves;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private float downX;
    private float downY;
    private long downTime;

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
        view.postInvalidate();
    }

    /**
     * The real map throws IllegalStateException when called off the main thread; this stub checks
     * no thread.
     */
    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Unlike the real map, which animates over durationMs, this stub ignores the duration and
     * jumps to the new camera at once.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = update.apply(camera, width(), height(), density());
        view.postInvalidate();
        final int move = ++cameraMoves;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean superseded = move != cameraMoves;
                if (callback != null) {
                    if (superseded) {
                        callback.onCancel();
                    } else {
                        callback.onFinish();
                    }
                }
                if (!superseded && onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    /**
     * A marker without a position is accepted here; the real addMarker throws
     * IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    /**
     * The real map throws SecurityException here without a location permission and draws a
     * my-location dot; this stub checks nothing and draws no dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // the my-location layer's fix: the device's last known location, null while the layer is off
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(new GoogleApiClient.Builder(view.getContext()).build());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), width(), height());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // -- the stand-in's renderer

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // the view's size changed, so the visible region did too
    void onSizeChanged() {
        animateCamera(CameraUpdateFactory.newLatLng(camera.target));
    }

    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(46, 64, 48) : Color.rgb(233, 229, 220));
        Projection projection = new Projection(camera, width, height, density());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Marker marker : markers) {
            RectF rect = iconRect(projection, marker);
            Bitmap icon = marker.getIconBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, rect.left, rect.top, paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawOval(rect, paint);
            }
        }
        Marker shown = infoWindowMarker;
        if (shown != null && markers.contains(shown)) {
            RectF box = infoWindowRect(projection, shown, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(shown.getTitle(), box.left + box.height() / 4, box.bottom - box.height() / 3, paint);
        }
    }

    private RectF iconRect(Projection projection, Marker marker) {
        PointF p = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIconBitmap();
        float w = icon != null ? icon.getWidth() : 20 * density();
        float h = icon != null ? icon.getHeight() : 20 * density();
        return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    private RectF infoWindowRect(Projection projection, Marker marker, Paint paint) {
        paint.setTextSize(14 * density());
        RectF icon = iconRect(projection, marker);
        float w = paint.measureText(marker.getTitle()) + 14 * density();
        float h = 28 * density();
        return new RectF(icon.centerX() - w / 2, icon.top - h, icon.centerX() + w / 2, icon.top);
    }

    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = getProjection();
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // The real map pans with the finger while it moves and zooms on pinch; this stub
            // ignores move events, has no pinch zoom and pans once, on release, by the whole drag.
            if (Math.hypot(dx, dy) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                moveCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(width() / 2f - dx, height() / 2f - dy)));
            } else if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                if (onMapLongClickListener != null) {
                    onMapLongClickListener.onMapLongClick(projection.fromScreenLocation(downX, downY));
                }
            } else {
                tap(projection, downX, downY);
            }
        }
        return true;
    }

    private void tap(Projection projection, float x, float y) {
        Marker shown = infoWindowMarker;
        infoWindowMarker = null;
        view.postInvalidate();
        if (shown != null && markers.contains(shown) && infoWindowRect(projection, shown, new Paint()).contains(x, y)) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(shown);
            }
            return;
        }
        // the marker drawn last is on top
        List<Marker> drawn = new ArrayList<>(markers);
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Marker marker = drawn.get(i);
            if (iconRect(projection, marker).contains(x, y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    if (marker.getTitle() != null) {
                        infoWindowMarker = marker;
                    }
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
    }
}
