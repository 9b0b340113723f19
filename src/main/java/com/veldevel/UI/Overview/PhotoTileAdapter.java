/*
 * Adapts a list of photo tiles to a grid by letting each tile build its own view; the adapter only
 * picks the tile for a position and passes along the context and the recycled view.
 */
package com.veldevel.UI.Overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class PhotoTileAdapter extends ArrayAdapter<PhotoTile> {

    private final Context context;

    public PhotoTileAdapter(Context context, ArrayList<PhotoTile> tileArray) {
        // Resource id 0 is passed because getView is overridden and never inflates from the base
        // adapter's resource.
        super(context, 0, tileArray);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PhotoTile tile = getItem(position);
        return tile.getView(context, view, parent);
    }
}
