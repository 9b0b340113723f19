package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2 on a phone that never had a geotagged photo (a class of its own: a fresh phone). */
@RunWith(RobolectricTestRunner.class)
public class NoGeotagsTest {
    @Test
    public void noGeotaggedPhotosShowsTheNotice() throws Exception {
        AppRun run = new AppRun();
        DevicePhotos.install();
        DevicePhotos.add("no-location", null, null, 1500000000000L);
        run.start(false);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("No Geo-Tagged photos", shadowOf(notice).getTitle().toString());
        run.server.stop();
    }
}
