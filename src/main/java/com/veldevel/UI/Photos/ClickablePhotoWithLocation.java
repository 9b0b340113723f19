package com.veldevel.UI.Photos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.UI.Common.ClickableIconWithLocation;

// This class is an adapter for a clickable icon.
// Not all of the methods make sense in any given context, and in each context only the
// relevant ones are actually used. See comments in the methods.
public class ClickablePhotoWithLocation implements ClickableIconWithLocation
{
    private String photoUriStr;
    private String caption;

    /**
     * Nothing in this class sets the coordinates, so latitude() and longitude() always return
     * null.
     */
    private Double latitude = null;
    private Double longitude = null;

    public ClickablePhotoWithLocation(String photoUriStr, String caption)
    {
        this.photoUriStr = photoUriStr;
        this.caption = caption;
    }

    // ==============================================================================
    // Start of interface definitions
    // ==============================================================================

    // ==============================================================================
    // Not expected to be called
    // ==============================================================================
    public void onClicked(Context callingActivity)
    {
        // Reaching this fails the state assertion; this adapter is never meant to be clicked.
        Assertions.checkState(false, "");
    }

    /**
     * Asserts like onClicked; the null return is only reached if the assertion does not stop
     * execution.
     */
    public Drawable getDrawable()
    {
        Assertions.checkState(false, "");
        return null;
    }

    public String getCaption()
    {
        return this.caption;
    }

    public Double latitude()
    {
        return this.latitude;
    }

    public Double longitude()
    {
        return this.longitude;
    }

    // Not expected to be called
    public String getLocationInfo(boolean includeDistanceFromHere)
    {
        Assertions.checkState(false, "");
        return null;
    }

    public String getImageSourceUriStr()
    {
        return this.photoUriStr;
    }

    /**
     * Priority is the time of the call, not a stored value, so later calls return larger numbers.
     */
    public long getPriority()
    {
        return Utils.currentTimestamp();
    }

    // ==============================================================================
    // End of interface definitions
    // ==============================================================================


}
