package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Maps.CustomClusterItem;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Overview.MapOverviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Job 7: the camera button, and the photo taken added at the current location. One session on one
 * device: the location provider the app keeps (a static) stays bound to the first test's device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    private MainActivity main;

    /** Presses the camera button; the camera app plays its part: a JPEG written to the uri it is given (or not), then OK. */
    private Intent takePhoto(boolean cameraWritesFile) throws Exception {
        main.findViewById(R.id.moCameraActionButton).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        AppRun.waitFor(1000); // the user takes the shot (the app names its files by the second)
        if (cameraWritesFile)
            try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
            }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(200);
        return capture;
    }

    private boolean onMap(ClickablePhotoWithCaption photo) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapOverviewFragment)
                for (CustomClusterItem item : ((CustomMapFragment) f.getChildFragmentManager().findFragmentById(R.id.moMapFragment)).getItemsInCurrentView())
                    if (item.getItem().uri().equals(photo.uri())) return true;
        return false;
    }

    @Test
    public void photoTakenIsAddedAtCurrentLocationOrTheUserIsToldWhyNot() throws Exception {
        AppRun run = new AppRun();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        DevicePhotos.install();
        DevicePhotos.add("harbour", 32.0853, 34.7818, 1500000000000L);
        main = run.start(false);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;

        // location off: no capture; the dialog's button opens the location settings
        main.findViewById(R.id.moCameraActionButton).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // location on, no fix yet
        shadowOf(locationManager).setLocationEnabled(true);
        takePhoto(true);
        assertEquals("Couldn't fetch your location", ShadowToast.getTextOfLatestToast());

        // a fix: the photo is added there, shown on the map and handed to the media scanner
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.0861);
        here.setLongitude(34.7825);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        takePhoto(true);
        List<ClickablePhotoWithCaption> photos = PhotoFetcher.getAllPhotos(false);
        assertEquals(2, photos.size());
        ClickablePhotoWithCaption added = photos.get(1);
        assertEquals(32.0861, added.getLatLng().latitude, 1e-9);
        assertEquals(34.7825, added.getLatLng().longitude, 1e-9);
        assertTrue(onMap(added));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(added.uri(), broadcasts.get(broadcasts.size() - 1).getData());

        // the camera app wrote nothing
        takePhoto(false);
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PhotoFetcher.getAllPhotos(false).size());
        run.server.stop();
    }
}
