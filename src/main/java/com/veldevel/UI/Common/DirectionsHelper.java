/*
 * Builds a maps directions link with the destination as daddr, for example daddr=32.08,34.78, and
 * starts a view intent for it from the given activity; the Pub form turns the pub's latitude and
 * longitude into a LatLng and delegates.
 */
package com.veldevel.UI.Common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Entities.Pubs.Pub;

/**
 * Directions to a point, through whichever app handles a maps directions link.
 */
public class DirectionsHelper {

    public static void showDirections(Activity activity, LatLng destination) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + destination.latitude + "," + destination.longitude));
        activity.startActivity(intent);
    }

    public static void showDirections(Activity activity, Pub pub) {
        showDirections(activity, new LatLng(pub.latitude(), pub.longitude()));
    }
}
