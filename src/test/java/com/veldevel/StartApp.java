package com.veldevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command (not one of the tests): the app from its launcher on a device that
 * holds a few geotagged photos, against the back-end stand-in, leaving a PNG of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppRun run = new AppRun();
        DevicePhotos.install();
        long day = 24 * 3600 * 1000L;
        DevicePhotos.add("harbour", 32.0853, 34.7818, 1500000000000L);
        DevicePhotos.add("market", 32.0860, 34.7825, 1500000000000L + day);
        DevicePhotos.addWithExifOnly("summit", 46.5586, 7.8357, 1510000000000L);
        DevicePhotos.add("no-location", null, null, 1520000000000L);
        run.start(true);
        AppRun.shoot(run.main, "3-main");
        run.server.stop();
    }
}
