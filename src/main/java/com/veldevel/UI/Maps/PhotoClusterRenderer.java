/*
 * Draws map markers for single photos and for clusters by filling one inflated layout and
 * rendering it to an icon with IconGenerator. The layout holds a photo, a count, a badge for items
 * under ten minutes old and, in large mode, a caption. A cluster is shown with its most recent
 * item's photo. The photo comes from a static per-size cache, is read synchronously for local
 * items, or is loaded through Picasso; when an asynchronous load ends, the marker that is still
 * shown is rendered again and its icon replaced. The renderer also keeps the latest set of
 * clusters so that the one nearest a point can be looked up.
 */
package com.veldevel.UI.Maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.R;
import com.veldevel.UI.Misc.DrawableFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotoClusterRenderer extends DefaultClusterRenderer<CustomClusterItem> {
    private static final String TAG = PhotoClusterRenderer.class.getName();

    private final IconGenerator iconGenerator = new IconGenerator(App.getContext());
    private final ClusterManager<CustomClusterItem> clusterManager;
    /**
     * These views belong to the one layout set in the constructor and are reused by every render,
     * so each render has to set all of them and build the icon before another render changes them.
     */
    private final ImageView imageView;
    private final TextView textViewCount;
    private final TextView textViewNew;
    private final TextView textViewCaption;
    private final Context context;
    private final boolean largeIcons;
    /**
     * Static, so they are shared by every renderer and never evicted. Keys come from the item's
     * key(). They hold the loaded photos, split by size because the two sizes are loaded apart;
     * each render makes its own icon from them, with its own count, badge and caption.
     */
    private static final Map<String, Bitmap> cachedSmallIconBitmaps = new HashMap<>();
    private static final Map<String, Bitmap> cachedLargeIconBitmaps = new HashMap<>();
    // Picasso holds its targets weakly: a load in progress is held here until it ends.
    private final Set<Target> loadingTargets = new HashSet<>();

    /**
     * Static counters used only in the log lines, shared by all renderers.
     */
    private static int numBeforeClusterRendered = 0;
    private static int numBeforeRendered = 0;

    /**
     * Written by onClustersChanged and read by getClosestCluster; both go through
     * currentClustersLock.
     */
    private Set<Cluster<CustomClusterItem>> currentClusters = new HashSet<>();
    private Object currentClustersLock = new Object();

    public PhotoClusterRenderer(Context context, GoogleMap map, ClusterManager<CustomClusterItem> clusterManager, boolean largeIcons) {
        super(context, map, clusterManager);
        this.largeIcons = largeIcons;
        // The layout follows largeIcons, which also decides whether a caption is shown and which
        // bitmap cache is used.
        View clusterView = LayoutInflater.from(App.getContext()).inflate(largeIcons ? R.layout.photo_map_cluster_large_icons : R.layout.photo_map_cluster, null);
        iconGenerator.setContentView(clusterView);
        imageView = (ImageView) clusterView.findViewById(R.id.pmcImage);
        textViewCount = (TextView) clusterView.findViewById(R.id.pmcCount);
        textViewNew = (TextView) clusterView.findViewById(R.id.pmcNew);
        textViewCaption = (TextView) clusterView.findViewById(R.id.pmcCaption);
        this.context = context;
        this.clusterManager = clusterManager;
    }

    @Override
    protected void onBeforeClusterItemRendered(CustomClusterItem customClusterItem, MarkerOptions markerOptions) {
        // The count is hidden because the shared views may still hold a cluster's count from the
        // previous render.
        textViewCount.setVisibility(View.GONE);
        textViewNew.setVisibility(View.GONE);
        if (customClusterItem.isNewMarker()) {
            textViewNew.setVisibility(View.VISIBLE);
        } else {
            textViewNew.setVisibility(View.GONE);
        }

        setImage(customClusterItem, null, markerOptions);

        Log.i(TAG, "item rendered: " + ++numBeforeRendered);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<CustomClusterItem> cluster, MarkerOptions markerOptions) {
        // Copied into a list so it can be sorted; after sorting recent first, index 0 is the
        // newest item, whose photo and badge stand for the whole cluster, and get(0) assumes the
        // cluster is not empty.
        List<CustomClusterItem> items = new ArrayList<>(cluster.getItems());
        Collections.sort(items, CustomClusterItem.RECENT_FIRST_COMPARATOR);
        CustomClusterItem mostRecent = items.get(0);  // Sort to find the most recent one
        textViewCount.setText("" + Utils.trimNumber(cluster.getSize(), 3));
        textViewCount.setVisibility(View.VISIBLE);
        if (mostRecent.isNewMarker()) {
            textViewNew.setVisibility(View.VISIBLE);
        } else {
            textViewNew.setVisibility(View.GONE);
        }
        setImage(mostRecent, cluster, markerOptions);

        Log.i(TAG, "cluster rendered: " + ++numBeforeClusterRendered);
    }

    // cluster is null for a single item. The caption is set first, as the icon takes it in.
    private void setImage(final CustomClusterItem customClusterItem, final Cluster<CustomClusterItem> cluster, final MarkerOptions markerOptions) {
        if (largeIcons) {
            // A caption is present
            textViewCaption.setText(customClusterItem.getText());
            textViewCaption.setVisibility(View.VISIBLE);
        } else {
            textViewCaption.setVisibility(View.GONE);
        }

        // A cached photo is used without being stored again; only bitmaps from the asynchronous
        // load are put in the cache.
        Bitmap cached = cachedBitmaps().get(customClusterItem.getItem().key());
        if (cached != null) {
            makeIcon(customClusterItem, markerOptions, cached, false);
        } else {
            if (customClusterItem.getItem().isLocal()) {
                // Local photos are read synchronously on every render and are not cached.
                makeIcon(customClusterItem, markerOptions, DrawableFactory.getHighResBitmap(customClusterItem.getItem().uri()), false);
            } else {
                // The render returns before this photo arrives, so the marker is created from
                // markerOptions without this photo's icon.
                Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            loadingTargets.remove(this);
                            // Caching here is what lets the re-render below take the cached branch
                            // instead of starting another load.
                            makeIcon(customClusterItem, markerOptions, bitmap, true);
                            // Loaded after the render returned, its marker is made already: the
                            // marker is rendered again, now from the cache. A cluster's is found
                            // among those shown, as getMarker(cluster) loses it once an equal
                            // cluster is rendered again.
                            Marker marker = cluster == null ? getMarker(customClusterItem) : null;
                            if (cluster != null) {
                                for (Marker shown : clusterManager.getClusterMarkerCollection().getMarkers()) {
                                    if (cluster.equals(getCluster(shown))) {
                                        marker = shown;
                                    }
                                }
                            }
                            // No marker means the item or cluster is no longer shown; the photo
                            // stays cached for its next render.
                            if (marker != null) {
                                if (cluster == null) {
                                    // Rendering again resets the shared views' count, badge and
                                    // caption for this marker before its icon is copied from
                                    // markerOptions.
                                    onBeforeClusterItemRendered(customClusterItem, markerOptions);
                                } else {
                                    onBeforeClusterRendered(cluster, markerOptions);
                                }
                                marker.setIcon(markerOptions.getIcon());
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // A failed load only drops the target, so the marker keeps the icon it
                            // was created with and a later render starts a new load.
                            loadingTargets.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };

                // Added before loading starts, so a callback that runs during loadToView still
                // finds the target to remove.
                loadingTargets.add(target);
                customClusterItem.getItem().loadToView(context, target, largeIcons);
            }
        }
    }

    private Map<String, Bitmap> cachedBitmaps() {
        return largeIcons ? cachedLargeIconBitmaps : cachedSmallIconBitmaps;
    }

    /**
     * The icon is a snapshot of the shared layout with whatever count, badge and caption it holds
     * at that moment; the cache keeps the raw photo, keyed by key(), not the finished icon.
     */
    private void makeIcon(CustomClusterItem customClusterItem, MarkerOptions markerOptions, Bitmap bitmap, boolean cache) {
        imageView.setImageBitmap(bitmap);
        Bitmap icon = iconGenerator.makeIcon();
        BitmapDescriptor bmd = BitmapDescriptorFactory.fromBitmap(icon);
        markerOptions.icon(bmd).title(customClusterItem.getText());
        if (cache) {
            cachedBitmaps().put(customClusterItem.getItem().key(), bitmap);
        }
    }

    @Override
    protected void onClusterRendered(Cluster<CustomClusterItem> cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);
    }

    @Override
    protected void onClusterItemRendered(CustomClusterItem clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Any group of two or more items is drawn as a cluster, and a single item as its own
        // marker.
        return cluster.getSize() > 1;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<CustomClusterItem>> clusters) {
        if (clusters != null) {
            Log.i(TAG, "onClustersChanged " + clusters.size());
            // The set is replaced, not merged, so it mirrors the latest non-null call; elements
            // that are not a Cluster are reported through Assertions.failed and left out.
            synchronized (currentClustersLock) {
                currentClusters.clear();
                for (Object element : clusters) {
                    if (element instanceof Cluster) {
                        Cluster<CustomClusterItem> cluster = (Cluster) element;
                        currentClusters.add(cluster);
                    } else {
                        Assertions.failed("Wrong cluster type: " + element.getClass().getCanonicalName());
                    }
                }
            }
        }
        // The base class is told of every change, including a null set that leaves currentClusters
        // untouched.
        super.onClustersChanged(clusters);
    }

    public Cluster<CustomClusterItem> getClosestCluster(LatLng latLng) {
        Cluster<CustomClusterItem> curBest = null;
        if (currentClusters != null && !currentClusters.isEmpty()) {
            synchronized (currentClustersLock) {
                // A linear scan by distance in meters: the first cluster sets the starting best
                // and a tie keeps the earlier one, so with clusters at 120 m and 80 m the 80 m one
                // is returned; the result is null when there are no clusters.
                double curBestDist = -1d;
                for (Cluster<CustomClusterItem> cl : currentClusters) {
                    double dist = Utils.computeLatLngDistanceMeters(latLng, cl.getPosition());
                    if (curBest == null || dist < curBestDist) {
                        curBest = cl;
                        curBestDist = dist;
                    }
                }
            }
        }
        return curBest;
    }
}
