/*
 * Turns CustomClusterItem objects into Google Maps marker icons. Three IconGenerators each own one
 * content view: a bare padded ImageView for single items, and inflated layouts for two-item
 * clusters and for larger clusters. Each render sets a drawable on the matching reused ImageView
 * and then calls makeIcon, which snapshots that view into a bitmap, so the drawable must be set
 * before the snapshot. A cluster of one item takes the single-item path, because
 * shouldRenderAsCluster requires more than one.
 */
package com.veldevel.UI.Maps;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.veldevel.Common.App;
import com.veldevel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws single items with their own icon, and clusters as a combined icon of up to five of their
 * items, labeled with the cluster size. Clusters of two use a separate layout.
 */
public class CustomCLusterRenderer extends DefaultClusterRenderer<CustomClusterItem> {

    /**
     * Each generator is paired with the ImageView set as its content view in the constructor; that
     * view is overwritten on every render, so a generated bitmap shows only the latest drawable.
     */
    private final IconGenerator singleIconGenerator = new IconGenerator(App.getContext());
    private final IconGenerator doubleClusterIconGenerator = new IconGenerator(App.getContext());
    private final IconGenerator multiClusterIconGenerator = new IconGenerator(App.getContext());
    private final ImageView singleImageView;
    private final ImageView doubleClusterImageView;
    private final ImageView multiClusterImageView;
    /**
     * Pixel size read from custom_cluster_image: the square bound of each cluster member drawable
     * and the base for the single-item view size.
     */
    private final int mDimension;

    public CustomCLusterRenderer(GoogleMap map, ClusterManager<CustomClusterItem> clusterManager) {
        super(App.getContext(), map, clusterManager);

        View doubleIcon = LayoutInflater.from(App.getContext()).inflate(R.layout.double_icon_cluster, null);
        doubleClusterIconGenerator.setContentView(doubleIcon);
        doubleClusterImageView = (ImageView)doubleIcon.findViewById(R.id.dicImage);

        View multiIcon = LayoutInflater.from(App.getContext()).inflate(R.layout.multi_icon_cluster, null);
        multiClusterIconGenerator.setContentView(multiIcon);
        multiClusterImageView = (ImageView)multiIcon.findViewById(R.id.micImage);

        mDimension = (int) App.getContext().getResources().getDimension(R.dimen.custom_cluster_image);
        singleImageView = new ImageView(App.getContext());
        // The single-item view is mDimension/1.8 on each side, truncated to int; for example, a 90
        // px dimension gives a 50 by 50 view.
        singleImageView.setLayoutParams(new ViewGroup.LayoutParams((int) (mDimension/1.8), (int) (mDimension/1.8)));
        int padding = (int) App.getContext().getResources().getDimension(R.dimen.custom_cluster_padding);
        singleImageView.setPadding(padding, padding, padding, padding);
        singleIconGenerator.setContentView(singleImageView);
    }

    @Override
    protected void onBeforeClusterItemRendered(CustomClusterItem customClusterItem, MarkerOptions markerOptions) {
        // Draw a single item.
        // Set the info window to show its text.
        singleImageView.setImageDrawable(customClusterItem.getDrawable());
        Bitmap icon = singleIconGenerator.makeIcon();
        markerOptions.
                icon(BitmapDescriptorFactory.fromBitmap(icon)).
                title(customClusterItem.getText());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<CustomClusterItem> cluster, MarkerOptions markerOptions) {
        // Draw multiple items.
        // Note: this method runs on the UI thread.
        List<Drawable> drawables = new ArrayList<>(Math.min(5, cluster.getSize()));
        int width = mDimension;
        int height = mDimension;

        for (CustomClusterItem p : cluster.getItems()) {
            if (drawables.size() == 5) {
                break;
            }
            Drawable drawable = p.getDrawable();
            // Every member drawable gets the full mDimension square as its bounds before being
            // combined.
            drawable.setBounds(0, 0, width, height);
            drawables.add(drawable);
        }

        // Exactly two drawables means the cluster holds exactly two items, because the loop stops
        // only at five; that case uses the double layout with half-height bounds, and clusters of
        // three or more use the multi layout.
        if (drawables.size() == 2) {
            MultiDrawable multiDrawable = new MultiDrawable(drawables);
            multiDrawable.setBounds(0, 0, width, height/2);

            doubleClusterImageView.setImageDrawable(multiDrawable);
            // The label is the full cluster size, not the drawable count: a cluster of 12 items
            // shows 5 images labeled 12.
            Bitmap icon = doubleClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        } else {
            MultiDrawable multiDrawable = new MultiDrawable(drawables);
            multiDrawable.setBounds(0, 0, width, height);

            multiClusterImageView.setImageDrawable(multiDrawable);
            Bitmap icon = multiClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Render as a cluster only when it holds more than one item.
        return cluster.getSize() > 1;
    }
}
