/*
 * Base activity that creates a BaseActivityUtils helper in onCreate before handing over to
 * subclasses through onCreateInitialized, and stops it in onStop before the framework's own stop.
 * Every action-bar callback shows a "coming soon" toast until a subclass overrides it.
 */
package com.veldevel.Common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

// Base for new activities.
public abstract class ActivityWithBau extends AppCompatActivity implements CustomActionBarCallback {

    private BaseActivityUtils bau;

    public BaseActivityUtils getBau() {
        // Called before onCreate, this logs an assertion without throwing and returns null.
        Assertions.assertNotNull(bau, "bau null");
        return bau;
    }
    @Override
    public void actionBarBackPressed() { getBau().toastComingSoon(); }
    @Override
    public void actionBarMenuOpened(View v) { getBau().toastComingSoon(); }
    @Override
    public void actionBarSettingsPressed() { getBau().toastComingSoon(); }

    @Override
    public void actionBarCaptionPressed() { getBau().toastComingSoon(); }

    @Override
    public void actionBarClosePressed() { getBau().toastComingSoon(); }

    @Override
    public void actionBarEditPressed() { getBau().toastComingSoon(); }

    protected abstract void onCreateInitialized(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The helper is built before onCreateInitialized so that subclass setup can already use
        // getBau.
        bau = new BaseActivityUtils(this);
        onCreateInitialized(savedInstanceState);
    }

    @Override
    protected void onStop() {
        getBau().stop();
        super.onStop();
    }

    protected ActivityWithBau thisActivity() {
        return this;
    }
}
