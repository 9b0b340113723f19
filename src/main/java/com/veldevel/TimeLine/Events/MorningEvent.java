/*
 * A timeline marker for the start of a day. It has no pub and no coordinates, so distance text
 * from getLocationInfo is always null for it. Its caption is the enter timestamp's month and day,
 * a tap shows a greeting toast, and its icon is a sun drawable.
 */
package com.veldevel.TimeLine.Events;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MorningEvent extends TimeLineEvent {
    public MorningEvent(long enterTimeStampInMs) {
        super(enterTimeStampInMs);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) && object instanceof MorningEvent;
    }

    @Override
    public String getCaption() {
        Date date = new Date(getEnterTimestampInMs());
        // The one-argument SimpleDateFormat uses the device's default locale and time zone, so the
        // abbreviated month and day shown depend on device settings.
        SimpleDateFormat format = new SimpleDateFormat("MMM d");
        return format.format(date);
    }

    @Override
    public Double latitude() {
        // Null coordinates make the inherited getLocationInfo return null for this event.
        return null;
    }

    @Override
    public Double longitude() {
        return null;
    }

    @Override
    public void onClicked(Context context) {
        Toast toast = Toast.makeText(context, "Good morning!", Toast.LENGTH_LONG);
        toast.show();

    }

    @Override
    public Drawable getDrawable() {
        // Resources come from the application context, so no caller Context is needed to build the
        // icon.
        Resources resources = App.getContext().getResources();
        return resources.getDrawable(R.drawable.ic_sun);
    }
}
