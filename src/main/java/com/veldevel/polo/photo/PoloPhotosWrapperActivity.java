/*
 * Launch screen that shows the splash layout, then asks for cloud config and a photo prefetch
 * before handing control to SplashWithLogin.
 */
package com.veldevel.polo.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldevel.Cloud.PersistedConfig;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.UI.Main.SplashWithLogin;

public class PoloPhotosWrapperActivity extends Activity {

        protected void onCreate(Bundle icicle) {
                super.onCreate(icicle);
                setContentView(R.layout.splash);

                PersistedConfig.fetchFromCloud();

                // Pre-fetch all photos
                PhotoFetcher.getAllPhotos(true);

                // Start the new activity...
                Intent intent = new Intent(this, SplashWithLogin.class);
                startActivity(intent);

                // Finishing right after starting the next screen drops this activity from the back
                // stack, so Back never returns to it.
                finish();
        }
 }
