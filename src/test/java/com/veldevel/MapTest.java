/*
 * Drives the main screen's map under Robolectric with native graphics, on a fixed set of device
 * photos and one AppRun whose server serves every test in the class. Each test calls start, which
 * resets process state, installs the photos and opens the screen; open then finds the map fragment
 * and keeps its GoogleMap. The helpers act as the user would, with clicks, camera moves and
 * touches measured from the map's centre. They read results back from the top bar, the clustered
 * items in view, the preview strip's adapter and map snapshots searched for a photo's colour.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veldevel.Common.PhotoUtils.CollectionCreatorController;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.TaskCallback;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Maps.CustomClusterItem;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Overview.MapOverviewFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jobs 3 to 5 on a phone with two photos about 100 m apart, one far away (its location in the
 * file's EXIF only) and one without a location: the map, the preview strip and the slideshow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MapTest {
    /**
     * HARBOUR and MARKET differ by 0.0007 degrees on both axes, about 100 m, so they share a
     * cluster at low zoom; SUMMIT lies far from both.
     */
    static final LatLng HARBOUR = new LatLng(32.0853, 34.7818), MARKET = new LatLng(32.0860, 34.7825), SUMMIT = new LatLng(46.5586, 7.8357);
    /**
     * Created on the first start and kept for the whole class, so every test shares one server,
     * which stopServer stops at the end.
     */
    private static AppRun run;
    private MainActivity main;
    private CustomMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Filled in the order harbour, market, summit, then any extras; the no-location photo is left
     * out, so index 0 is harbour and index 1 is market.
     */
    private final List<File> files = new ArrayList<>();

    private void start(String... extra) throws Exception {
        if (run == null) run = new AppRun();
        // The process state is reset before the photos are installed and added, and the screen
        // opens only after all of them are in place.
        PhotoImportTest.newProcess();
        DevicePhotos.install();
        files.clear();
        files.add(DevicePhotos.add("harbour", HARBOUR.latitude, HARBOUR.longitude, 1500000000000L));
        // Market is dated 86400000 ms, one day, after harbour, which makes it the newer photo of
        // the pair.
        files.add(DevicePhotos.add("market", MARKET.latitude, MARKET.longitude, 1500086400000L));
        files.add(DevicePhotos.addWithExifOnly("summit", SUMMIT.latitude, SUMMIT.longitude, 1510000000000L));
        DevicePhotos.add("no-location", null, null, 1520000000000L);
        for (String name : extra) files.add(DevicePhotos.add(name, 46.5616, 7.8357, 1510086400000L)); // 334 m north of the summit
        open();
    }

    private void open() throws Exception {
        // Called directly by a test that sets up its own photos instead of going through start.
        main = run.start(false);
        MapOverviewFragment overview = null;
        // A missing MapOverviewFragment leaves overview null, and the next line then throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapOverviewFragment) overview = (MapOverviewFragment) f;
        mapFragment = (CustomMapFragment) overview.getChildFragmentManager().findFragmentById(R.id.moMapFragment);
        // The map arrives through an asynchronous callback; the wait gives it time to run before
        // any helper uses map.
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        AppRun.waitFor(200);
    }

    /** The user leaves the main screen: it pauses, which stops its refresh timer. */
    @After
    public void leaveApp() {
        // main is null when a test failed before the screen was opened.
        if (main != null) InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    @AfterClass
    public static void stopServer() {
        run.server.stop();
    }

    private void click(int id) throws Exception {
        // Asserting visibility first makes a click on a hidden button fail the test instead of
        // passing silently.
        assertTrue(main.findViewById(id).isShown());
        main.findViewById(id).performClick();
        AppRun.waitFor(200);
    }

    /** The play button doubles as the overflow button while the action buttons are folded. */
    private void expandButtons() throws Exception {
        // The Home button's visibility is taken as the sign that the buttons are already expanded.
        if (main.findViewById(R.id.moHomeActionButton).getVisibility() != View.VISIBLE) click(R.id.moPlayActionButton);
    }

    /** The user pans and zooms the map to there. */
    private void moveCamera(LatLng target, float zoom) throws Exception {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        // The camera moves at once; the 300 ms wait lets the map settle and recluster before
        // anything is read.
        AppRun.waitFor(300);
    }

    /** A finger on the map at (x, y) from the view's centre, held for holdMs. */
    private void touch(float x, float y, long holdMs) throws Exception {
        View view = mapFragment.getView();
        // Offsets become view coordinates, so (0, -10) on a 400 by 600 px view lands at (200,
        // 290), just above where moveCamera put the target.
        x += view.getWidth() / 2f;
        y += view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the down time t and only the up event's time moves forward, so a
        // holdMs of 600 reads as a long press and 0 as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.waitFor(300);
    }

    private String topBar() {
        return ((TextView) main.findViewById(R.id.topBarTv)).getText().toString();
    }

    private List<String> inView() {
        List<String> names = new ArrayList<>();
        for (CustomClusterItem item : mapFragment.getItemsInCurrentView())
            names.add(item.getItem().uri().getLastPathSegment().replace(".jpg", ""));
        Collections.sort(names);
        return names;
    }

    /** The photos on show in the preview strip; none while it is closed. */
    private int strip() {
        // A hidden frame counts as zero, whatever the adapter still holds.
        if (main.findViewById(R.id.moPhotoPreviewLayoutFrame).getVisibility() != View.VISIBLE) return 0;
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private Bitmap snapshot() throws Exception {
        final Bitmap[] shot = new Bitmap[1];
        // The snapshot arrives through a callback; if it has not come within 200 ms the method
        // returns null.
        map.snapshot(snapshot -> shot[0] = snapshot);
        AppRun.waitFor(200);
        return shot[0];
    }

    /** Whether the map shows the colour of that photo (each test photo is of one colour). */
    private static boolean shows(Bitmap shot, String photo) {
        // The expected colour is the name's hashCode with 0x40 set in each of red, green and blue,
        // so every channel is at least 64; the alpha byte is ignored by the channel reads below.
        return shows(shot, photo.hashCode() | 0x404040);
    }

    private static boolean shows(Bitmap shot, int c) {
        // Every second pixel in each direction is sampled, a quarter of the image; a pixel matches
        // when its channel differences sum to under 12, so (70, 80, 90) against (72, 85, 93) gives
        // 10 and matches.
        for (int x = 0; x < shot.getWidth(); x += 2)
            for (int y = 0; y < shot.getHeight(); y += 2) {
                int p = shot.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 12)
                    return true;
            }
        return false;
    }

    private static boolean until(Callable<Boolean> condition) throws Exception {
        // Up to 30 checks 200 ms apart, about 6 s, then one final check whose result is returned.
        for (int i = 0; i < 30 && !condition.call(); i++) AppRun.waitFor(200);
        return condition.call();
    }

    @Test
    public void mapShowsPhotoThumbnailsReclustersAndHasHomeMyLocationAndTypeButtons() throws Exception {
        start();
        // the first start fits all located photos: the close pair as one cluster with the newer one's thumbnail
        assertEquals(Arrays.asList("harbour", "market", "summit"), inView());
        assertEquals("All Photos", topBar());
        Bitmap shot = snapshot();
        // Harbour's own thumbnail is absent because the pair's cluster shows market, the newer
        // photo.
        assertTrue(shows(shot, "market") && shows(shot, "summit") && !shows(shot, "harbour"));

        // zoomed in on the pair: re-clustered when the camera stops, two single markers
        moveCamera(HARBOUR, 18);
        shot = snapshot();
        assertTrue(shows(shot, "harbour") && shows(shot, "market") && !shows(shot, "summit"));
        // With two of the three located photos in view, the top bar puts that count in front of
        // the album name.
        assertEquals("2 / All Photos", topBar());

        // home fits all photos; pressed again it folds the action buttons
        expandButtons();
        click(R.id.moHomeActionButton);
        // Three items, because the photo without a location never appears on the map.
        assertEquals(3, inView().size());
        assertEquals("All Photos", topBar());
        click(R.id.moHomeActionButton);
        assertEquals(View.GONE, main.findViewById(R.id.moHomeActionButton).getVisibility());

        // my location
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.1);
        here.setLongitude(34.85);
        here.setTime(System.currentTimeMillis());
        // The shadow's last known GPS location is where the My Location button should centre the
        // camera.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        expandButtons();
        click(R.id.moMyLocationActionButton);
        assertEquals(new LatLng(32.1, 34.85), map.getCameraPosition().target);

        // map / earth: the type and the two buttons' styles swap
        Drawable mapStyle = main.findViewById(R.id.mapTypeMap).getBackground();
        click(R.id.mapTypeEarth);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // The same Drawable instance moves from the map button to the earth button, marking which
        // one is selected.
        assertSame(mapStyle, main.findViewById(R.id.mapTypeEarth).getBackground());
        click(R.id.mapTypeMap);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertSame(mapStyle, main.findViewById(R.id.mapTypeMap).getBackground());
    }

    @Test
    public void stripOpensFromAMarkerOrALongPressAndOpensNavigatesCaptionsDeletesPresentsAndCloses() throws Exception {
        start();
        // a marker opens the strip with its photo and the photo's actions
        moveCamera(HARBOUR, 18);
        // A tap 10 px above the centre hits the harbour marker that moveCamera centred.
        touch(0, -10, 0);
        assertEquals(1, strip());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageActionsFromPreviewLayout).getVisibility());
        click(R.id.openFromPreview);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // files.get(0) is the harbour file, the one the marker opened.
        assertEquals(Uri.fromFile(files.get(0)), open.getData());
        assertEquals("image/*", open.getType());
        click(R.id.navigateFromPreview);
        Intent navigate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The navigation target is the photo's own coordinates.
        assertTrue(navigate.getDataString().endsWith("daddr=32.0853,34.7818"));
        click(R.id.editFromPreview);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(0)).setText("Old port");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(200);
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        // The caption starts with the typed text, followed by a separator.
        assertTrue(((TextView) cards.getChildAt(0).findViewById(R.id.captionTv)).getText().toString().startsWith("Old port | "));
        main.onBackPressed();
        assertEquals(0, strip());

        // a long press opens the nearest cluster
        moveCamera(HARBOUR, 10);
        // A long press away from any marker, held 600 ms, opens the nearest cluster; at zoom 10
        // that is the harbour and market pair, hence two photos.
        touch(80, 80, 600);
        assertEquals(2, strip());
        main.onBackPressed();

        // delete: out of the strip, then off the map; the file stays
        moveCamera(MARKET, 18);
        touch(0, -10, 0);
        click(R.id.deleteFromPreview);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(200);
        assertEquals(0, strip());
        // Removal from the map can lag behind the strip, so it is polled.
        assertTrue(until(() -> !inView().contains("market")));
        // Only the app's record is deleted; market's file is still on disk.
        assertTrue(files.get(1).exists());

        // present shows all photos; back closes the strip and leaves them all on the map (home fits them)
        expandButtons();
        click(R.id.moPresentActionButton);
        // Two photos, because market has been deleted and the photo without a location is not
        // among them.
        assertEquals(2, strip());
        main.onBackPressed();
        assertEquals(0, strip());
        expandButtons();
        click(R.id.moHomeActionButton);
        assertEquals(Arrays.asList("harbour", "summit"), inView());

        // the next start: still deleted, the caption kept
        leaveApp();
        // start adds the market file again, so its absence from the map below shows that the app
        // remembers the deletion, not that a file is missing.
        start();
        assertEquals(Arrays.asList("harbour", "summit"), inView());
        // Either item may carry the caption, since the item list is not sorted.
        assertTrue(mapFragment.getItemsInCurrentView().get(0).getText().startsWith("Old port | ")
                || mapFragment.getItemsInCurrentView().get(1).getText().startsWith("Old port | "));
    }

    @Test
    public void clusterWithin150mOpensTheStripAWiderOneZoomsToIt() throws Exception {
        start("hut");
        moveCamera(HARBOUR, 10);
        // At zoom 10 harbour and market form one cluster, and being within 150 m of each other,
        // the tap opens both in the strip.
        touch(0, -10, 0);
        assertEquals(2, strip());
        main.onBackPressed();

        moveCamera(SUMMIT, 10);
        // Summit and hut are 334 m apart, beyond 150 m, so the tap zooms in instead of opening the
        // strip.
        touch(0, -10, 0);
        assertEquals(0, strip());
        assertTrue(map.getCameraPosition().zoom > 14);
        assertEquals(Arrays.asList("hut", "summit"), inView());
    }

    @Test
    public void albumPhotoGoneFromThePhoneIsShownFromTheBackEndWithItsOwnCount() throws Exception {
        start();
        final boolean[] uploaded = {false};
        List<ClickablePhotoWithCaption> pair = new ArrayList<>();
        // The album takes every photo whose path does not end in summit.jpg.
        for (ClickablePhotoWithCaption p : PhotoFetcher.getAllPhotos(false)) if (!p.uri().getPath().endsWith("summit.jpg")) pair.add(p);
        new CollectionCreatorController("Pair", true, pair, new TaskCallback() {
            public void progress(String message) {}
            public void finished(boolean success) {}
            public void finished(boolean success, String link) { uploaded[0] = success; }
        }).execute();
        // Waits up to 100 rounds of 200 ms, about 20 s, for the callback to report a successful
        // upload.
        for (int i = 0; i < 100 && !uploaded[0]; i++) AppRun.waitFor(200);
        leaveApp();
        // Only harbour is put back on the phone, so market can appear only from the album's copy
        // on the back end.
        PhotoImportTest.newProcess(); // the market photo is deleted from the phone; the app starts again
        DevicePhotos.install();
        DevicePhotos.add("harbour", HARBOUR.latitude, HARBOUR.longitude, 1500000000000L);
        open();
        main.switchToAlbum("Pair");
        assertTrue(until(() -> shows(snapshot(), "market"))); // heads the pair's cluster once loaded
        moveCamera(MARKET, 18);
        Bitmap shot = snapshot();
        assertTrue(shows(shot, "market") && shows(shot, "harbour") && !shows(shot, 0xD32F2F)); // no count badge (android_red) on either
    }

    @Test
    public void playShufflesThroughThePhotosOnTheTimerPauseHoldsHomeStops() throws Exception {
        start();
        expandButtons();
        click(R.id.moPlayActionButton);
        // Playing hides the top bar.
        assertEquals(View.GONE, main.findViewById(R.id.topBarLayout).getVisibility());
        final LatLng first = map.getCameraPosition().target;
        // The camera sits on the single photo in view.
        assertEquals(first, mapFragment.getItemsInCurrentView().get(0).getPosition()); // one photo on show
        assertTrue(shows(snapshot(), 0x212121)); // with its caption
        // The timer moves the camera to another photo within until's roughly 6 s.
        assertTrue(until(() -> !map.getCameraPosition().target.equals(first)));
        LatLng second = map.getCameraPosition().target;
        assertEquals(1, mapFragment.getItemsInCurrentView().size());
        assertEquals(second, mapFragment.getItemsInCurrentView().get(0).getPosition());

        click(R.id.moPlayActionButton); // pause
        AppRun.waitFor(5500);
        // After 5.5 s paused, the camera is still on the second photo.
        assertEquals(second, map.getCameraPosition().target);

        click(R.id.moHomeActionButton); // stop
        assertEquals(View.VISIBLE, main.findViewById(R.id.topBarLayout).getVisibility());
        // Stopping restores the top bar and the other action buttons.
        assertEquals(View.VISIBLE, main.findViewById(R.id.moMyLocationActionButton).getVisibility());
        click(R.id.moHomeActionButton);
        // A second Home press fits all three located photos.
        assertEquals(3, inView().size());
    }
}
