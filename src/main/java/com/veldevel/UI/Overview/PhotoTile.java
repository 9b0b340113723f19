/*
 * Wraps one photo item as a grid tile and binds it to a recycled or newly inflated view. In
 * selection mode a tap toggles the tile's selected flag, limited by the gallery activity's
 * remaining quota, and asks the activity to refresh; otherwise a tap opens the item, and a caption
 * and a delete button are shown, the button handing the tile back to the activity for removal. The
 * selected flag lives on the tile rather than the view, so it survives recycling.
 */
package com.veldevel.UI.Overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.R;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Photos.PhotoGalleryOverlayActivity;

public class PhotoTile {

    private static final String TAG = PhotoTile.class.getName();

    private final ClickablePhotoWithCaption item;
    private final boolean selectionTile;
    private PhotoGalleryOverlayActivity photoGalleryOverlayActivity;
    private boolean selected;

    public PhotoTile(ClickablePhotoWithCaption item, boolean selectionTile,
                         PhotoGalleryOverlayActivity photoGalleryOverlayActivity) {
        this.item = item;
        this.selectionTile = selectionTile;
        this.photoGalleryOverlayActivity = photoGalleryOverlayActivity;
        this.selected = false;
    }

    public ClickablePhotoWithCaption getItem() {
        return item;
    }

    /**
     * A non-null view is a recycled row that may have shown another tile, so every bind resets the
     * overlay, the visibility of caption and delete button, and both click listeners to point at
     * this tile.
     */
    public View getView(final Context context, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.photo_tile_grid, parent, false);
        }

        ImageView imIcon = (ImageView) view.findViewById(R.id.photoTileIcon);

        item.loadToView(context, imIcon, true);

        final View selectedView = view.findViewById(R.id.photoTileSelected);
        selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.photoTileBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionTile) {
                    if (selected) {
                        selected = false;
                    } else if (photoGalleryOverlayActivity.numberOfImagesLeftToSelect() != 0) {
                        selected = true;
                    }
                    // The overlay is updated here directly because it is otherwise only set when
                    // the view is rebound.
                    selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
                    photoGalleryOverlayActivity.update();
                } else {
                    item.onClicked(context);
                }
            }
        });

        ImageView delButton = (ImageView) view.findViewById(R.id.photoTileDelete);
        TextView tvCaption = (TextView)view.findViewById(R.id.photoTileName);

        if (selectionTile) {
            delButton.setVisibility(View.GONE);
            tvCaption.setVisibility(View.GONE);
        }
        else {
            delButton.setVisibility(View.VISIBLE);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoGalleryOverlayActivity.deleteItem(PhotoTile.this);
                }
            });

            tvCaption.setVisibility(View.VISIBLE);
            tvCaption.setText(item.getCaption());
        }

        return view;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }
}
