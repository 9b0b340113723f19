/*
 * Adapts a list of Tile objects for a grid, handing each cell's view creation and binding to the
 * Tile at that position.
 */
package com.veldevel.UI.Overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class TileAdapter extends ArrayAdapter<Tile> {
    private final Context context;

    public TileAdapter(Context context, ArrayList<Tile> tileArray) {
        // Resource id 0 is never used, because getView is overridden and does not fall back to
        // ArrayAdapter's own inflation.
        super(context, 0, tileArray);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getItem(position).getView(context, view, parent);
    }
}
