/*
 * Shows a list of geo-tagged photos on a Google map as clustered markers. Picking a cluster or
 * marker opens a horizontal, snapping strip of previews, and the focused preview drives the camera
 * and the action buttons. Callers push photo lists through update, which copies at most 2000 of
 * them into allItems and wraps each one in a CustomClusterItem. It then either frames all the
 * photos or reclusters the ones in view, and each camera-idle event gives the ClusterManager only
 * the wrappers inside the visible region. One AtomicBoolean busy flag, held from onActivityCreated
 * until onMapReady finishes setup, lets one camera-moving action run at a time and makes the
 * others skip. Hosts hear about the preview opening and closing and about camera moves through
 * MapCallbacks, and the last user-framed bounds are saved in preferences to set the camera on the
 * next start.
 */
package com.veldevel.UI.Maps;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.BaseActivityUtils;
import com.veldevel.Common.CollectTextCallback;
import com.veldevel.Common.DialogCallback;
import com.veldevel.Common.EngagementScore;
import com.veldevel.Common.PhotoUtils.BlacklistedPhotos;
import com.veldevel.Common.PhotoUtils.PhotoCaptions;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.Utils;
import com.veldevel.Location.CachedFusedLocationProvider;
import com.veldevel.R;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Common.DirectionsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requires onActivityCreated, then the asynchronous onMapReady, before any public method can do
 * more than toast that the map is missing.
 */
public class CustomMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    private static final String TAG = CustomMapFragment.class.getName();
    /**
     * Renderer attached to clusterManager, replaced whenever large-icon mode changes; also used to
     * find the cluster nearest a long-press.
     */
    private PhotoClusterRenderer currentRenderer;

    /**
     * Optional host listener; every use checks it for null, so leaving it unset only drops the
     * notifications.
     */
    public MapCallbacks mapCallbacks;
    /**
     * Zero means the user has not interacted with the map yet, and updateInner keeps framing all
     * photos while it stays zero; clicks, cluster zooms, long-presses, user-initiated focusAll and
     * icon-mode switches set it to the current time.
     */
    private long lastUserInteractionTimestamp = 0;

    GoogleMap googleMap = null;

    /**
     * Photos currently on the map, at most 2000; updateInner replaces them and
     * animateToSingleEvent cuts them to one.
     */
    private List<ClickablePhotoWithCaption> allItems = new ArrayList<>();
    /**
     * One wrapper per entry of allItems; getItemsInCurrentView filters these, not allItems.
     */
    private List<CustomClusterItem> allClusterItems = new ArrayList<>();

    /**
     * Set on resume so the next update rebuilds even when the photo count has not changed.
     */
    private boolean invalidateView;

    /**
     * True when the camera moved noticeably or a preview closed since focusAll last ran; sent
     * inverted to cameraUpdated as sameView and reset by focusAllInner.
     */
    private boolean viewChangedSinceLastFocus = false;

    private ClusterManager<CustomClusterItem> clusterManager;
    private LinearLayout photoPreviewLayout;

    /**
     * Camera target at the previous idle event, compared with the new target to decide whether the
     * view really moved.
     */
    private LatLng previousCameraTarget = null;

    /**
     * Photo the strip currently points at; the delete, navigate, open and edit buttons all act on
     * it.
     */
    private ClickablePhotoWithCaption focusedPreviewItem;

    private boolean largeIconsMode = false;

    private PhotoWithCaptionAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Starts false but is set in onActivityCreated, so no guarded action touches the map before it
     * is set up.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    private BaseActivityUtils bau;

    private LinearLayoutManager linearLayoutManager;

    private View imageActionsLayout;

    BaseActivityUtils getBau() {
        return bau;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Held until onMapReady finishes, so early calls through runIfNotBusy are skipped instead
        // of using a null map.
        busy.set(true);
        bau = new BaseActivityUtils(getActivity());
        // onMapReady is called back later; googleMap and clusterManager stay null until then.
        getMapAsync(this);

        // These views are looked up in the hosting activity's layout, not in this fragment's own
        // view.
        imageActionsLayout = getActivity().findViewById(R.id.imageActionsFromPreviewLayout);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Snapping leaves one preview settled in place after a fling, and the scroll listener then
        // treats that preview as focused.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // A tapped preview becomes the focused item, moves the camera to it and shows the action
        // buttons.
        adapter = new PhotoWithCaptionAdapter(getActivity(), new PhotoWithCaptionAdapter.ClickCallback() {
            @Override
            public void onClick(ClickablePhotoWithCaption clickedItem) {
                setFocusedPreviewItem(clickedItem);
                showImageActions(true);
            }
        }, recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Position handled last, so repeated scroll events at the same position do nothing.
            private int lastPosition = -1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a fully visible preview counts; while no preview is fully visible this is
                // -1 and the event is ignored.
                final int newPos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (newPos >= 0 && newPos != lastPosition) {
                    // updateFocusedPreviewItem reads the same position again and returns -1 only
                    // when the adapter has no item there; lastPosition moves only on success, so a
                    // failed lookup is retried on the next scroll event.
                    int updatePos = updateFocusedPreviewItem();
                    if (updatePos >= 0) {
                        showImageActions(true);
                        lastPosition = newPos;
                        Log.e(TAG , "onScrolled updating to " + newPos);
                    } else {
                        showImageActions(false);
                    }
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (checkMap()) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Marker and info-window clicks reach this manager through the map listeners set
            // further down.
            clusterManager = new ClusterManager<>(getActivity(), googleMap);

            currentRenderer = new PhotoClusterRenderer(getActivity(), googleMap, clusterManager, largeIconsMode);
            clusterManager.setRenderer(currentRenderer);
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CustomClusterItem>() {
                @Override
                public boolean onClusterClick(Cluster<CustomClusterItem> cluster) {
                    EngagementScore.incEngagementScore(EngagementScore.PHOTO_CLUSTER_CLICK);
                    closePreview();
                    // A cluster whose bounds span at most 150 m corner to corner opens straight in
                    // the strip; a wider one is zoomed to fit with 200 px padding. For example,
                    // photos 100 m apart open the strip, while photos 2 km apart move the camera
                    // and save those bounds as the user's chosen view.
                    LatLngBounds.Builder clusterLLs = new LatLngBounds.Builder();
                    for (CustomClusterItem ci : cluster.getItems()) {
                        clusterLLs.include(ci.getPosition());
                    }
                    LatLngBounds boundary = clusterLLs.build();
                    double diameter = Utils.computeLatLngDistanceMeters(boundary.northeast.latitude, boundary.northeast.longitude,
                            boundary.southwest.latitude, boundary.southwest.longitude);
                    if (diameter <= 150.0) {
                        showEmbedded(clusterItems(cluster));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundary, 200));
                        saveLastLatLngBounds(boundary);
                        lastUserInteractionTimestamp = Utils.currentTimestamp();
                    }
                    // Returning true marks the click as handled, so the map's default marker-click
                    // handling does not also run.
                    return true;
                }
            });

            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<CustomClusterItem>() {
                @Override
                public boolean onClusterItemClick(CustomClusterItem item) {
                    lastUserInteractionTimestamp = Utils.currentTimestamp();
                    return onItemSelected(item);
                }
            });

            clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<CustomClusterItem>() {
                @Override
                public void onClusterItemInfoWindowClick(CustomClusterItem ci) {
                    lastUserInteractionTimestamp = Utils.currentTimestamp();
                    onItemSelected(ci);
                }
            });

            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // Each time the camera settles, markers are rebuilt from only the wrappers
                    // inside the new visible region, so off-screen photos get no markers.
                    clusterManager.clearItems();
                    clusterManager.addItems(getItemsInCurrentView());
                    clusterManager.cluster();

                    if (Utils.noticeablyFar(previousCameraTarget, googleMap.getCameraPosition().target)) {
                        viewChangedSinceLastFocus = true;
                    }
                    if (mapCallbacks != null) {
                        // sameView is true only when no noticeable move has happened since
                        // focusAllInner last reset the flag.
                        mapCallbacks.cameraUpdated(!viewChangedSinceLastFocus, getItemsInCurrentView().size(), allItems.size());
                    }
                    previousCameraTarget = googleMap.getCameraPosition().target;
                }
            });

            // Routing clicks through the ClusterManager is what makes its cluster and item
            // listeners above fire.
            googleMap.setOnMarkerClickListener(clusterManager);
            googleMap.setOnInfoWindowClickListener(clusterManager);

            // A long press opens the cluster nearest the pressed point, whatever that cluster's
            // size.
            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    openPhotosFromClosestCluster(latLng);
                }
            });

            // default coordinates, used when neither saved bounds nor a location are available
            final int focusZoomLevel = 4;
            LatLng latLngFocus = new LatLng(37.6189,-122.3750);
            // The start view is, in order, the center of the last saved bounds, else the current
            // device location, else the fixed default, always at zoom 4.
            LatLngBounds latLngBounds = loadLastLatLngBounds();
            if (latLngBounds != null) {
                latLngFocus = latLngBounds.getCenter();
            } else {
                Location lastLocation = CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
                if (null != lastLocation) {
                    latLngFocus = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngFocus, focusZoomLevel));
            // Released only here, after every listener exists; guarded actions can run from now
            // on.
            busy.set(false);
        }
    }

    // returns the current matched index or -1 if did not find an updated item
    private int updateFocusedPreviewItem() {
        // The focused item is the last completely visible preview in the horizontal strip.
        int position = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (position >= 0) {
            ClickablePhotoWithCaption item = adapter.getItem(position);
            if (item != null) {
                setFocusedPreviewItem(item);
                return position;
            }
        }
        return -1;
    }

    private void setFocusedPreviewItem(final ClickablePhotoWithCaption item) {
        // The field is set even while busy, so the action buttons follow the strip; only the
        // camera move can be skipped.
        focusedPreviewItem = item;
        if (focusedPreviewItem != null) {
            runIfNotBusy("setFocusedPreviewItem", new Runnable() {
                @Override
                public void run() {
                    if (focusedPreviewItem != null) {
                        focusCameraOnLocation(focusedPreviewItem.getLatLng(), null);
                    }
                }
            });
        }
    }

    /**
     * Wraps the Runnable in a Callable that returns null; the result and the default are both null
     * and are discarded.
     */
    private void runIfNotBusy(final String caption, final Runnable runnable) {
        runIfNotBusy(caption, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runnable.run();
                return null;
            }
        }, null);
    }

    private Boolean runIfNotBusy(String caption, Callable<Boolean> action, Boolean defaultValue) {
        // getAndSet claims the flag atomically, so only a caller that sees false runs the action,
        // and finally gives the flag back even when the action throws.
        if (!busy.getAndSet(true)) {
            try {
                return action.call();
            }catch (Exception e) {
                // The exception is logged and swallowed, and the caller gets defaultValue.
                e.printStackTrace();
                CloudLogger.logError(caption, "(runIfNotBusy) " + e.getMessage());
            } finally {
                busy.set(false);
            }
        }
        // Reached when the flag was already held or when the action threw; in both cases the
        // caller gets defaultValue, for example false from focusAll.
        getBau().toastDebug("Skipping " + caption);
        return defaultValue;
    }

    private void showImageActions(boolean val) {
        if (focusedPreviewItem == null) {
            // this should never be called while the focused is null
            CloudLogger.logError(this, "show action buttons while focused item is null");
            imageActionsLayout.setVisibility(View.GONE);
        } else {
            // The buttons show only for photos that are both local and owned; for any other photo
            // val is ignored and the layout stays hidden.
            if (focusedPreviewItem.isLocal() && focusedPreviewItem.isOwned()) {
                imageActionsLayout.setVisibility(val ? View.VISIBLE : View.GONE);
            } else {
                imageActionsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mark the map as needing a refresh on the next update
        invalidateView = true;
    }

    private void openPhotosFromClosestCluster(LatLng latLng) {
        if (currentRenderer != null && latLng != null) {
            // The renderer picks the cluster closest to the pressed point; null means there is
            // none, and nothing happens.
            Cluster<CustomClusterItem> cl = currentRenderer.getClosestCluster(latLng);
            if (cl != null) {
                EngagementScore.incEngagementScore(EngagementScore.PHOTO_CLUSTER_LONG_CLICK);
                closePreview();
                // Recenters on the cluster without changing the zoom.
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(cl.getPosition()));

                List<ClickablePhotoWithCaption> clusterItems = clusterItems(cl);
                showEmbedded(clusterItems);
                lastUserInteractionTimestamp = Utils.currentTimestamp();
            }
        }
    }

    /**
     * Unwraps the cluster's entries into a new list, which showEmbedded may sort in place.
     */
    private List<ClickablePhotoWithCaption> clusterItems(Cluster<CustomClusterItem> cl) {
        List<ClickablePhotoWithCaption> res = new ArrayList<>();

        for (CustomClusterItem customClusterItem : cl.getItems()) {
            // Extract the data out of the cluster item.
            res.add(customClusterItem.getItem());
        }
        return res;
    }

    private boolean onItemSelected(CustomClusterItem item) {
        EngagementScore.incEngagementScore(EngagementScore.PHOTO_MARKER_CLICK);
        // In large-icon mode a marker tap opens the photo directly; otherwise it shows a one-photo
        // preview strip.
        if (largeIconsMode) {
            item.onClicked(getActivity());
        } else {
            List<ClickablePhotoWithCaption> sl = new ArrayList<>();
            sl.add(item.getItem());
            showEmbedded(sl);
        }
        return false; // if we return true - the popup list shown would be ignored
    }

    public void startPresentMode() {
        if (allItems != null && !allItems.isEmpty()) {
            // a copy: the strip's adapter empties its list when the strip closes
            showEmbedded(new ArrayList<>(allItems));
            showImageActions(true);
        } else {
            CloudLogger.logError(this, "startPresentMode called with no allItems empty");
            getBau().toastDebug("No Photos");
        }
    }

    /**
     * Precondition: showItems holds at least one photo, because the first one after sorting
     * becomes focused; the list is sorted in place.
     */
    private void showEmbedded(List<ClickablePhotoWithCaption> showItems) {
        // The frame and its button listeners are looked up and wired only on first use; later
        // calls only refill the adapter.
        if (null == photoPreviewLayout) {
            photoPreviewLayout = (LinearLayout) getActivity().findViewById(R.id.moPhotoPreviewLayoutFrame);
            // A tap on the frame outside the buttons closes the strip.
            photoPreviewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePreview();
                }
            });

            photoPreviewLayout.findViewById(R.id.deleteFromPreview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudLogger.logImportantActivity(this, "DeleteFromPreview");
                    getBau().alertDialogWithTwoOptions("Remove from " + getResources().getString(R.string.app_name) + "?",
                            "This will not delete the file from your device", new DialogCallback() {
                        @Override
                        public void onPositiveButtonClick() {
                            BlacklistedPhotos bl = BlacklistedPhotos.getInstance();
                            // Records the key through BlacklistedPhotos and removes the photo from
                            // the strip only; allItems and the markers are left as they are here.
                            bl.delete(focusedPreviewItem.key());
                            adapter.removeItem(focusedPreviewItem);
                            getBau().toast("Removed from " + getResources().getString(R.string.app_name));
                            // An emptied strip closes and clears focus; otherwise focus moves to
                            // the last completely visible preview that remains.
                            if (adapter.getItemCount() == 0) {
                                closePreview();
                                setFocusedPreviewItem(null);
                            } else {
                                updateFocusedPreviewItem();
                            }
                        }

                        @Override
                        public void onNegativeButtonClick() {
                            // do nothing
                        }

                        @Override
                        public void onNeutralButtonClick() {
                        }

                        @Override
                        public String getPositiveButtonCaption() {
                            return "Remove";
                        }

                        @Override
                        public String getNegativeButtonCaption() {
                            return "Cancel";
                        }

                        @Override
                        public String getNeutralButtonCaption() {
                            return null; // not used
                        }
                    });
                }
            });


            photoPreviewLayout.findViewById(R.id.navigateFromPreview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudLogger.logImportantActivity(this, "NavigateFromPreview");
                    // Opens directions to the focused photo's location.
                    DirectionsHelper.showDirections(getActivity(), focusedPreviewItem.getLatLng());
                }
            });

            photoPreviewLayout.findViewById(R.id.openFromPreview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudLogger.logImportantActivity(this, "OpenFromPreview");
                    focusedPreviewItem.onClicked(getActivity());
                }
            });

            photoPreviewLayout.findViewById(R.id.editFromPreview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudLogger.logImportantActivity(this, "EditFromPreview");
                    // The key is read before the dialog opens, so the caption goes to the photo
                    // that was focused at the tap, even if focus changes while the dialog is open.
                    final String key = focusedPreviewItem.key();
                    String curCaption = PhotoCaptions.getInstance().get(key);
                    getBau().collectTextDialog("", curCaption, "caption", new CollectTextCallback() {
                        @Override
                        public void onTextEntered(String text) {
                            PhotoCaptions.getInstance().set(key, text);
                            // Rebinds every preview so the new caption shows.
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        }
        if (mapCallbacks != null) {
            mapCallbacks.startPreviewMode();
        }
        // EARLY_FIRST_COMPARATOR sets which photo comes first, and so which photo gets focus and
        // the camera move.
        Collections.sort(showItems, ClickablePhotoWithCaption.EARLY_FIRST_COMPARATOR);
        adapter.setItems(showItems);
        // Focusing the first photo also animates the camera to it, unless a guarded action holds
        // busy.
        setFocusedPreviewItem(showItems.get(0));
        photoPreviewLayout.setVisibility(View.VISIBLE);
    }

    // returns true if there was something to close
    public boolean closePreview() {
        boolean closed = false;
        // Only a visible strip counts; a layout that is unset or hidden returns false.
        if (presenting()) {
            photoPreviewLayout.setVisibility(View.GONE);
            if (mapCallbacks != null) {
                mapCallbacks.finishPreviewMode();
            }
            // Emptied so the next showEmbedded starts from its own list.
            adapter.clear();
            closed = true;
        }
        return closed;
    }

    /**
     * Guarded: returns false without moving the camera when another action holds busy.
     */
    public boolean focusAll(final boolean userInitiated) {
        return runIfNotBusy("focusAll ui=" + userInitiated, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return focusAllInner(userInitiated);
            }
        }, false);
    }

    /**
     * Frames the photos near the most recent one, plus the user's location, and returns true when
     * the view had changed since the previous focus.
     */
    private boolean focusAllInner(final boolean userInitiated) {
        boolean viewChanged = false;
        if (checkMap()) {
            boolean wasPresenting = closePreview();
            if (wasPresenting) {
                viewChangedSinceLastFocus = true;
            }

            // With no photos the camera stays where it is, but the changed-view flag is still
            // reset below.
            if (!allItems.isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // do not include items far away
                List<ClickablePhotoWithCaption> sorted = new ArrayList<> (allItems);
                Collections.sort(sorted, ClickablePhotoWithCaption.RECENT_FIRST_COMPARATOR);
                LatLng boundsCenter = null;
                // The most recent photo anchors the bounds; any other photo, and later the user's
                // location, joins only if it lies within 5,000,000 m of that anchor. For example,
                // with recent photos in one city and an old photo 9000 km away, the old one is
                // left out and the frame stays on the recent area.
                for (ClickablePhotoWithCaption p : sorted) {
                    if (boundsCenter == null) {
                        boundsCenter = p.getLatLng();
                        builder.include(boundsCenter);
                    }else if (Utils.computeLatLngDistanceMeters(boundsCenter, p.getLatLng()) < 5000000) {
                        builder.include(p.getLatLng());
                    }
                }
                // include user location in view
                LatLng myLocation = Utils.toLatLng(googleMap.getMyLocation());
                if (myLocation != null && Utils.computeLatLngDistanceMeters(boundsCenter, myLocation) < 5000000) {
                    builder.include(myLocation);
                }
                LatLngBounds bounds = builder.build();
                double diameter = Utils.latLngBoundsDiameterMeters(bounds);
                // Bounds under 150 m across, such as a single photo whose bounds have zero size,
                // are centered at zoom 13 instead of being fitted.
                if (diameter <= 150) {
                    // small area - just center on this location
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13));
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Passes the screen size explicitly, with 200 px padding.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, 200));
                }
                // Only user-initiated framing counts as interaction and is saved for the next
                // start; automatic framing while photos load keeps the timestamp at zero.
                if (userInitiated) {
                    lastUserInteractionTimestamp = Utils.currentTimestamp();
                    saveLastLatLngBounds(bounds);
                }
            }
            if (viewChangedSinceLastFocus) {
                viewChangedSinceLastFocus = false;
                viewChanged = true;
            }
        }
        return viewChanged;
    }

    /**
     * Toasts and logs on each call made without a map, so each attempt through a public method is
     * reported.
     */
    private boolean checkMap() {
        boolean mapSetup = false;
        if (googleMap == null) {
            getBau().toast("Google maps is not available");
            CloudLogger.logError(this, "NoMaps");
        } else {
            mapSetup = true;
        }
        return mapSetup;
    }

    private void saveLastLatLngBounds(LatLngBounds bounds) {
        // Stored as JSON under a fixed preferences key and read back by loadLastLatLngBounds when
        // the map becomes ready.
        PreferencesStorage.putString("prefsLastLatLngBounds", JsonHelper.toJson(bounds));
    }

    private LatLngBounds loadLastLatLngBounds() {
        LatLngBounds res = null;
        try {
            String wire = PreferencesStorage.getString("prefsLastLatLngBounds", "");
            // An empty stored string means nothing was saved; unparsable JSON is caught and also
            // gives null, so onMapReady falls back to the device location.
            if (wire.length() > 0) {
                res = JsonHelper.fromJson(wire, LatLngBounds.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A forced refresh bypasses the busy flag and runs at once; a normal one is dropped without
     * notice when another guarded action is running.
     */
    public void update(final List<ClickablePhotoWithCaption> photosToDisplay, boolean forceRefresh) {
        if (forceRefresh) {
            updateInner(photosToDisplay, forceRefresh);
        } else {
            runIfNotBusy("update", new Runnable() {
                @Override
                public void run() {
                    updateInner(photosToDisplay, forceRefresh);
                }
            });
        }
    }

    // called every time there is a change
    private synchronized void updateInner(List<ClickablePhotoWithCaption> photosToDisplay, boolean forceRefresh) {
        // Nothing changes without a map or a connection; each of those checks shows its own toast.
        if (checkMap() && checkOnline()) {
            boolean needUpdate = false;
            boolean firstPhotos = allItems.isEmpty();
            // Rebuilds only when forced, after a resume, or when the count differs; otherwise a
            // list of the same size is skipped even if it holds different photos.
            if (forceRefresh || invalidateView || allItems.size() != photosToDisplay.size()) {
                needUpdate = true;
            }
            if (!needUpdate) {
                Log.i(TAG, "skipping update - all looks the same");
            } else {
                Log.i(TAG, "updating after changes...");
                invalidateView = false;
                allItems.clear();
                // Lists of 2000 or more keep only their first 2000 entries; for example, 2500
                // photos keep indexes 0 to 1999.
                if (photosToDisplay.size() >= 2000) {
                    allItems.addAll(photosToDisplay.subList(0, 2000));
                    getBau().toastDebug("Showing only 2000 geo-tagged photos (limit reached)");
                } else {
                    allItems.addAll(photosToDisplay);
                }
                allClusterItems.clear();
                Log.i(TAG, "updating photos...");
                for (ClickablePhotoWithCaption photo : allItems) {
                    allClusterItems.add(new CustomClusterItem(photo));
                }
                // while photos are still being fetched, or first reach the map (an import that
                // ended before the map was ready), focus on all of them
                // until the user interacts with the map
                // (map dragged, jumped to photo location, etc...)
                // focusAllInner: update's own busy hold would make focusAll skip it
                if (0 == lastUserInteractionTimestamp && (firstPhotos || PhotoFetcher.currentlyFetchingPhotos())) {
                    focusAllInner(false);
                } else {
                    // Otherwise only the markers for the current view are rebuilt, and the camera
                    // stays where the user left it.
                    clusterManager.clearItems();
                    clusterManager.addItems(getItemsInCurrentView());
                    clusterManager.cluster();
                }
                EngagementScore.setNumPhotos(allItems.size());
            }
        }
    }

    private boolean checkOnline() {
        boolean online = false;
        if (!Utils.isOnline()) {
            getBau().toast("No internet connection");
        } else {
            online = true;
        }
        return online;
    }

    /**
     * Returns the wrappers positioned inside the visible region; the list is empty when there is
     * no map.
     */
    public List<CustomClusterItem> getItemsInCurrentView() {
        List<CustomClusterItem>  visibleItems = new ArrayList<>();
        if (checkMap()) {
            LatLngBounds llBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            for (CustomClusterItem ci : allClusterItems) {
                if (llBounds.contains(ci.getPosition())) {
                    visibleItems.add(ci);
                }
            }
        }
        return visibleItems;
    }

    // asynch operation, will call the callback when the snapshot is available
    public void getMapSnapshot(GoogleMap.SnapshotReadyCallback cb) {
        // Without a map the callback is never called.
        if (checkMap()) {
            googleMap.snapshot(cb);
        }
    }

    /**
     * Guarded; animates to zoom 13 over 2500 ms, or only logs an error when the map has no current
     * location.
     */
    public void animateToMyLocation() {
        if (checkMap()) {
            runIfNotBusy("animateToMyLocation", new Runnable() {
                @Override
                public void run() {
                    Location myLoc = googleMap.getMyLocation();
                    if (null == myLoc) {
                        CloudLogger.logError(this, "No my location");
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLoc.getLatitude(), myLoc.getLongitude()),13 ),
                                2500, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Replaces all the data with the single photo. Markers are cleared here and re-added from
     * allClusterItems by the camera-idle listener once the animation settles; because allItems now
     * holds one entry, the next update with a different count rebuilds.
     */
    public void animateToSingleEvent(final ClickablePhotoWithCaption clickablePhotoWithCaption) {
        if (checkMap()) {
            runIfNotBusy("animateToSingleEvent", new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "animating to single event...");
                    allItems.clear();
                    allItems.add(clickablePhotoWithCaption);
                    allClusterItems.clear();
                    clusterManager.clearItems();
                    allClusterItems.add(new CustomClusterItem(clickablePhotoWithCaption));
                    closePreview();
                    focusCameraOnLocation(allClusterItems.get(0).getPosition(), null);
                }
            });
        }
    }

    private void focusCameraOnLocation(LatLng position, final String msg) {
        // Zoom 13 over 2500 ms; msg is toasted only when the animation finishes and msg is
        // non-empty, and a cancelled animation shows nothing.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position,13), 2500, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (Utils.nonEmpty(msg)) {
                    getBau().toast(msg);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Precondition: onMapReady has already created clusterManager. Markers are cleared and then
     * redrawn by the new renderer on the next camera idle; the mode also decides what a marker tap
     * does in onItemSelected.
     */
    public void setLargeIconsMode(boolean largeIconsMode) {
        this.largeIconsMode = largeIconsMode;
        clusterManager.clearItems();
        currentRenderer = new PhotoClusterRenderer(getActivity(), googleMap, clusterManager, largeIconsMode);
        clusterManager.setRenderer(currentRenderer);
        lastUserInteractionTimestamp = Utils.currentTimestamp();
    }

    public boolean canUpdateMap() {
        // False while a guarded action runs or the preview strip is showing.
        return !busy.get() && !presenting();
    }

    private boolean presenting() {
        return photoPreviewLayout != null && photoPreviewLayout.getVisibility() == View.VISIBLE;
    }

    public interface MapCallbacks {
        void finishPreviewMode();
        void startPreviewMode();

        // sameView indicates that the view of the camera is the same
        void cameraUpdated(boolean sameView, int numVisibleItems, int totalItems);
    }

    // returns true if the map type has changed
    public boolean setMapType(boolean earth) {
        boolean changed = false;
        if (googleMap != null) {
            // Earth mode counts as on only for the hybrid type; for example, earth=true on a
            // satellite map still switches to hybrid and returns true.
            if (earth == (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID)) {
                changed = false; // no need to switch
            }else {
                googleMap.setMapType(earth ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
                changed = true;
            }
        }
        return changed;
    }
}
