/*
 * Wraps one timeline event for the grid. The adapter asks each tile for its view and passes in a
 * recycled view when it has one. The tile fills that view with the event's icon and caption, and a
 * tap on the icon goes back through the stored callback with the tile itself.
 */
package com.veldevel.UI.Timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.Common.Assertions;
import com.veldevel.R;
import com.veldevel.TimeLine.Events.TimeLineEvent;

public class TimeLineTile
{
    private static final String TAG = TimeLineTile.class.getName();
    private TimeLineCallBack callBack;
    private final TimeLineEvent timeLineEvent;

    public TimeLineTile(TimeLineEvent timeLineEvent, TimeLineCallBack callBack)
    {
        Assertions.assertNotNull(timeLineEvent, "TimeLineEvent null");
        this.timeLineEvent = timeLineEvent;
        this.callBack = callBack;
    }

    public TimeLineEvent getEvent()
    {
        return timeLineEvent;
    }

    /**
     * Inflates the tile layout only when there is no view to reuse; otherwise it overwrites the
     * icon, caption and listener of the recycled view.
     */
    public View getView(Context context, View convertView, ViewGroup parent)
    {
        Assertions.assertNotNull(timeLineEvent, "Place null");

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.time_line_tile_grid, parent, false);
        }

        ImageView imIcon = (ImageView) convertView.findViewById(R.id.tltIcon);
        imIcon.setImageDrawable(timeLineEvent.getDrawable());

        // The listener is set again on every bind, so a recycled view reports the tile it
        // currently shows, not the one it showed before.
        imIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TimeLineTile.this.callBack.onSelected(TimeLineTile.this);
            }
        });

        String caption = timeLineEvent.getCaption();

        ((TextView) convertView.findViewById(R.id.tltCaption)).setText(caption);

        return convertView;
    }
}
