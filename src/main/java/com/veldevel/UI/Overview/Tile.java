/*
 * Binds one grid cell to a ClickableIconWithLocation: getView inflates the tile layout or reuses a
 * recycled view, fills in the caption, location text and icon, and routes clicks to the item. A
 * tile holding null is a placeholder whose background is hidden, so it takes up a cell's space but
 * shows nothing. Both overview grids append such placeholders after their real items.
 */
package com.veldevel.UI.Overview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.R;
import com.veldevel.UI.Common.ClickableIconWithLocation;

public class Tile {
    private static final String TAG = Tile.class.getName();
    private final ClickableIconWithLocation item;

    public Tile(ClickableIconWithLocation item) {
        this.item = item;
    }

    public ClickableIconWithLocation getItem() {
        return item;
    }

    /**
     * The grid recycles views, so the passed view may still carry the text, icon, visibility and
     * click listener of another tile; each branch below therefore sets again every field it relies
     * on.
     */
    public View getView(final Context context, View view, ViewGroup parent) {

        if (view == null) {
            // first time being called, create the view
            view = LayoutInflater.from(context).inflate(R.layout.pub_tile_grid, parent, false);
        }

        if (getItem() == null) {
            // this is a dummy tile to keep the size consistent

            view.findViewById(R.id.pubTileBackground).setVisibility(View.INVISIBLE);

        } else {

            // Needed because a recycled view may come from a placeholder whose background was made
            // invisible.
            view.findViewById(R.id.pubTileBackground).setVisibility(View.VISIBLE);

            final TextView tvCaption = (TextView) view.findViewById(R.id.pubTileName);
            final TextView tvInfo = (TextView) view.findViewById(R.id.pubTileDetails);

            tvCaption.setText(item.getCaption());

            String distanceStr = item.getLocationInfo(true);
            // Cleared to an empty string rather than left alone, so a recycled view does not keep
            // the distance of the tile it showed before.
            if (distanceStr != null) {
                tvInfo.setText(distanceStr);
            } else {
                tvInfo.setText("");
            }

            ImageView imIcon = (ImageView) view.findViewById(R.id.pubTileIcon);
            imIcon.setImageDrawable(item.getDrawable());

            // set onClick

            view.findViewById(R.id.pubTileBackground).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is replaced on every bind, so it always calls the item this
                    // tile holds, not one from an earlier use of the view.
                    item.onClicked(context);
                }
            });
        }

        // for investigation into customizable user icons

        boolean customizableUserIcons = false;

        if (customizableUserIcons) {

            Resources res = context.getResources();

            Bitmap mBitmap = BitmapFactory.decodeResource(res, R.drawable.im_hair2);
            Bitmap mBitmap2 = BitmapFactory.decodeResource(res, R.drawable.im_mouth1);

            // Create another bitmap that will hold the combined layers.
            Bitmap bmOverlay = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());

            Canvas canvas = new Canvas();

            canvas.setBitmap(bmOverlay);
            canvas.drawBitmap(mBitmap, new Matrix(), null);
            canvas.drawBitmap(mBitmap2, new Matrix(), null);

            ImageView imageView = (ImageView) view.findViewById(R.id.pubTileIcon);
            imageView.setImageBitmap(bmOverlay);
        }

        return view;
    }
}
