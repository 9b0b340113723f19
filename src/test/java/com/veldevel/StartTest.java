/*
 * Starts the app through AppRun with one located photo and checks what the launch leaves. The
 * launcher and splash must be finishing, and a MapOverviewFragment must be among the main screen's
 * fragments with a child map fragment that has a view. The top bar must read All Photos, and the
 * drawer's all-photos list must have at least one row.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Overview.MapOverviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher opens the splash, the splash's timer opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensSplashThenMainScreenWithMapAndDrawer() throws Exception {
        AppRun run = new AppRun();
        DevicePhotos.install();
        DevicePhotos.add("harbour", 32.0853, 34.7818, 1500000000000L);
        MainActivity main = run.start(false);

        // isFinishing is true once finish() has been called, so the earlier screens are checked as
        // closing, not as destroyed.
        assertTrue(run.launcher.isFinishing());
        assertTrue(run.splash.isFinishing());
        MapOverviewFragment overview = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapOverviewFragment) overview = (MapOverviewFragment) f;
        assertNotNull(overview);
        Fragment map = overview.getChildFragmentManager().findFragmentById(R.id.moMapFragment);
        assertTrue(map instanceof CustomMapFragment && map.getView() != null);
        assertEquals("All Photos", ((TextView) main.findViewById(R.id.topBarTv)).getText().toString());
        assertTrue(((LinearLayout) main.findViewById(R.id.allPhotosDrawerContainer)).getChildCount() > 0);
        run.server.stop();
    }
}
