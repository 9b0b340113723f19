/*
 * Provides static logging helpers: createCollection logs a non-null caption and ignores null, and
 * addImageToCollection checks its four arguments through Assertions before logging each one.
 */
package com.veldevel.Misc;

import android.util.Log;

import com.veldevel.Common.Assertions;

public class HtmlRenderer {

    private static String TAG = HtmlRenderer.class.getName();

    public static void createCollection(String caption) {
        if ( caption != null)
            Log.i(TAG, "caption: " + caption);
    }

    /**
     * Each argument goes through Assertions.assertNotNull with an empty message before anything is
     * logged.
     */
    public static void addImageToCollection( String uuid, String image, Double latitude, Double longitude) {
        Assertions.assertNotNull((Object) uuid, "");
        Assertions.assertNotNull((Object) image, "");
        Assertions.assertNotNull(latitude, "");
        Assertions.assertNotNull(longitude, "");

        Log.i(TAG, "_______________ addImageToCollection _______________" + uuid);
        Log.i(TAG, "uuid: " + uuid);
        Log.i(TAG, "image: " + image);
        Log.i(TAG, "latitude: " + latitude);
        Log.i(TAG, "longitude: " + longitude);
    }

}
