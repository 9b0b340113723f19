/*
 * Backs the timeline grid with a list of tiles, and each tile builds its own view.
 */
package com.veldevel.UI.Timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class TimeLineTileAdapter extends ArrayAdapter<TimeLineTile>
{
    private final Context context;

    public TimeLineTileAdapter(Context context, ArrayList<TimeLineTile> tileArray)
    {
        // The layout resource id is 0 because getView is overridden and hands the work to the
        // tile, so the default inflation of ArrayAdapter is never used.
        super(context, 0, tileArray);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        TimeLineTile tile = getItem(position);
        return tile.getView(context, convertView, parent);
    }
}
