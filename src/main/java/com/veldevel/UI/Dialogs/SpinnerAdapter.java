/*
 * ArrayAdapter over Item that renders both the closed spinner and its drop-down with the same
 * custom row layout, filling name, detail and icon from the Item at the given position.
 */
package com.veldevel.UI.Dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<Item> {
    private Context ctx;
    private List<Item> items;

    public SpinnerAdapter(Context context, int resource, List<Item> items) {
        // The resource argument is not used; the superclass always gets spinner_row with
        // spinnerName as its text view.
        super(context, R.layout.spinner_row, R.id.spinnerName, items);
        this.ctx = context;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new spinner_row on each call instead of reusing convertView and reads the Item
     * from the list given to the constructor, so position must be a valid index into that list.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.spinner_row, parent, false);
        Item item = items.get(position);

        TextView tv = (TextView) row.findViewById(R.id.spinnerName);
        tv.setText(item.name);

        tv = (TextView) row.findViewById(R.id.spinnerDetail);
        tv.setText(item.detail);

        ImageView img = (ImageView) row.findViewById(R.id.spinnerImageView);
        img.setImageDrawable(item.icon);

        return row;
    }
}
