/*
 * Static helpers that check device prerequisites for map and location features: Google Play
 * services availability, whether any location source is on, and a dialog that sends the user to
 * location settings. They share no state, so they can be called in any order.
 */
package com.veldevel.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.veldevel.R;

public class SystemChecks {

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        boolean ret = false;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            ret = true;
        } else {
            // A non-success status shows the library's own error dialog for that status on the
            // given activity, with request code 0, and the method returns false.
            GooglePlayServicesUtil.getErrorDialog(status, activity, 0).show();
        }
        return ret;
    }

    public static boolean isLocationEnabled() {
        boolean locationOn = false;
        // From KitKat onward the single LOCATION_MODE setting is read. Older releases expose only
        // the list of allowed providers, so a null or empty list counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(App.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, mode keeps its initial 0, which equals
                // LOCATION_MODE_OFF, so location reads as off.
                e.printStackTrace();
            }
            locationOn = (mode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String locationProviders = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationOn = !TextUtils.isEmpty(locationProviders);
        }
        return locationOn;
    }

    public static void showEnableLocationDialog(final Context caller) {
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
        builder.setTitle(R.string.location_disabled_title);
        builder.setMessage(R.string.location_disabled_message);

        builder.setPositiveButton(R.string.got_to_location_setting, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                caller.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();

    }

}
