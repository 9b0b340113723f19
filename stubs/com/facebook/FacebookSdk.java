// Stand-in for the Facebook SDK (a social/sign-in service): plain; nothing needs initialising.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        Log.i(FacebookSdk.class.getName(), "sdkInitialize");
    }
}
