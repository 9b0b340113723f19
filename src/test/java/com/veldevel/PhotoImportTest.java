/*
 * Tests the import of the device's located photos under Robolectric. The first test launches the
 * app through its launcher and splash. Its media store's query blocks on a latch, so the main
 * screen can be checked while a progress dialog shows. Once the latch opens, the map must fit the
 * three located photos. It then rewrites one photo's EXIF, clears the statics with newProcess and
 * starts again, expecting the same items in view and no new dialog. The second test fills
 * PhotoFetcher directly and compares the names each PhotosFilter lets through; SharingTest also
 * calls newProcess.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.PhotoUtils.BlacklistedPhotos;
import com.veldevel.Common.PhotoUtils.PhotoCaptions;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.PhotoUtils.PhotosFilter;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Main.SplashWithLogin;
import com.veldevel.UI.Maps.CustomClusterItem;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Overview.MapOverviewFragment;
import com.veldevel.polo.photo.PoloPhotosWrapperActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job 2: the import of the device's located photos, its cache, and the filters applied to it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoImportTest {
    /** What a new process of the app starts without: what it held in memory (what it stored stays). */
    static void newProcess() throws Exception {
        // Each field is found by name through reflection, so a renamed or removed field makes
        // getDeclaredField throw NoSuchFieldException in every caller. photos gets an empty map
        // rather than null, unlike the other three fields.
        reset(PhotoFetcher.class, "photos", new LinkedHashMap<>());
        reset(PhotoFetcher.class, "photoLocations", null);
        reset(BlacklistedPhotos.class, "instance", null);
        reset(PhotoCaptions.class, "instance", null);
        // setFilter is static, so a filter set by filtered() outlives its test; putting back
        // ofEverything here keeps a later test from seeing only the last filter's photos.
        PhotoFetcher.setFilter(PhotosFilter.ofEverything());
    }

    /**
     * Works only on static fields: Field.set with a null target throws NullPointerException for an
     * instance field. setAccessible lets private fields be written.
     */
    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on cls itself, not inherited ones.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The media store of a phone with many photos: it answers only once the test lets it. */
    public static class SlowMediaStore extends DevicePhotos {
        /**
         * Static and counted down only once, in the first test. A CountDownLatch can't be reset,
         * so every later query in the same JVM passes straight through.
         */
        static final CountDownLatch answer = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // Blocks the calling thread until the first test counts down. If the app queried
                // on the main thread, idle() would never return, since the countDown only comes
                // after it.
                answer.await();
            } catch (InterruptedException e) {
                // query can't declare InterruptedException, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            // Once released, defers to DevicePhotos's own query.
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }


    /**
     * Each step advances the main looper's clock 50 ms and sleeps 10 ms of real time, so
     * background threads can post their results. idle(1500) runs 30 steps: 1500 ms of looper time
     * and about 300 ms of wall time. Any ms from 1 to 50 gives one step; 0 gives none.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Takes the last MapOverviewFragment in the activity, then its child map fragment, and lists
     * each item in the current view as name plus position. The list is sorted so the result
     * doesn't depend on the order getItemsInCurrentView returns. With no overview fragment,
     * overview stays null and the lookup throws NullPointerException.
     */
    private static List<String> inView(MainActivity main) {
        MapOverviewFragment overview = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapOverviewFragment) overview = (MapOverviewFragment) f;
        CustomMapFragment map = (CustomMapFragment) overview.getChildFragmentManager().findFragmentById(R.id.moMapFragment);
        List<String> res = new ArrayList<>();
        // The position's LatLng toString gives text like "lat/lng: (46.55…,7.83…)", which the
        // first test matches by prefix.
        for (CustomClusterItem item : map.getItemsInCurrentView()) res.add(name(item.getItem()) + " " + item.getPosition());
        // Sorting puts harbour, market and summit in that order, which is why index 2 is the
        // summit.
        Collections.sort(res);
        return res;
    }

    private static String name(ClickablePhotoWithCaption photo) {
        // replace removes every ".jpg" in the segment, so a last segment summit.jpg gives
        // "summit".
        return photo.uri().getLastPathSegment().replace(".jpg", "");
    }

    @Test
    public void firstLaunchImportsWithAProgressDialogAndFitsThePhotosALaterStartUsesTheCache() throws Exception {
        AppRun run = new AppRun();
        DevicePhotos.install();
        // Times are epoch milliseconds. The no-location photo has null coordinates and is expected
        // to stay off the map, so three items are counted later, not four.
        DevicePhotos.add("harbour", 32.0853, 34.7818, 1500000000000L);
        DevicePhotos.add("market", 32.0860, 34.7825, 1500086400000L);
        // The File is kept so its EXIF latitude can be rewritten before the second start.
        File summit = DevicePhotos.addWithExifOnly("summit", 46.5586, 7.8357, 1510000000000L);
        DevicePhotos.add("no-location", null, null, 1520000000000L);
        // Routes MediaStore's authority to SlowMediaStore, so the app's photo query waits for the
        // latch.
        Robolectric.setupContentProvider(SlowMediaStore.class, MediaStore.AUTHORITY);

        // the main screen opens while the import still runs
        Activity launcher = Robolectric.buildActivity(PoloPhotosWrapperActivity.class).setup().get();
        Activity splash = AppRun.next(launcher, SplashWithLogin.class);
        idle(1500);
        MainActivity main = (MainActivity) AppRun.next(splash, MainActivity.class);
        idle(300);
        // getLatestDialog is the newest dialog created in this test, so while the store is blocked
        // it must be the import's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Opening the latch lets the pending query finish. The loop then waits up to 30 times 200
        // ms, 6 s at most, for the dialog to close.
        SlowMediaStore.answer.countDown();
        for (int i = 0; i < 30 && progress.isShowing(); i++) AppRun.waitFor(200); // until the next refresh
        assertFalse(progress.isShowing());
        List<String> firstStart = inView(main);
        assertEquals(3, firstStart.size()); // all located photos fitted in view
        assertTrue(firstStart.get(2).startsWith("summit lat/lng: (46.55"));

        // a later start: the summit's file now tells of another place, but its location is not read again
        ExifInterface exif = new ExifInterface(summit.getPath());
        // TAG_GPS_LATITUDE holds degrees, minutes and seconds as rationals, so this writes 10
        // degrees. The later start still expects 46.55, so the location must come from what the
        // first start kept.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "10/1,0/1,0/1");
        exif.saveAttributes();
        // The first main screen is paused before the statics are cleared, as when the user leaves
        // it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        newProcess();
        MainActivity later = run.start(false);
        // assertSame shows that no dialog was created after the first one, so this start shows no
        // progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(firstStart, inView(later));
        run.server.stop();
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void filtersSelectAPlaceAMonthOrAnAlbumAndLeaveOutRemovedPhotos() throws Exception {
        // Clears statics an earlier test in this JVM may have filled.
        newProcess();
        DevicePhotos.install();
        File quay = DevicePhotos.add("quay", 32.0853, 34.7818, 1500000000000L);
        File stall = DevicePhotos.add("stall", 32.0860, 34.7825, 1500086400000L);
        DevicePhotos.addWithExifOnly("peak", 46.5586, 7.8357, 1510000000000L);
        // Called with true and its result ignored, then 200 ms is waited before the photos are
        // read with false.
        PhotoFetcher.getAllPhotos(true);
        AppRun.waitFor(200);
        // Each photo gets up to ten 200 ms waits, 2 s in all, for getLocationInfo(false) to turn
        // non-null before any filter is checked.
        for (ClickablePhotoWithCaption p : PhotoFetcher.getAllPhotos(false))
            for (int i = 0; i < 10 && p.getLocationInfo(false) == null; i++) AppRun.waitFor(200);
        // an album of the user's holding the quay's photo
        UserData.getInstance().addImage(JsonHelper.fromJson("{\"uuid\":\"i1\",\"latitude\":32.0853,\"longitude\":34.7818,"
                + "\"taken_at\":1500000000,\"localCacheFilename\":\"" + quay.getPath() + "\"}", Image.class));
        // The album lists image i1 by uuid, the image just added with the quay's file as
        // localCacheFilename; that link lets ofCollection("Trip") match the quay.
        UserData.getInstance().addCollection(JsonHelper.fromJson("{\"uuid\":\"c1\",\"caption\":\"Trip\",\"created_by_user\":true,"
                + "\"images\":[\"i1\"]}", Collection.class));

        // Deleting the stall's URI string leaves it out of every filter below. ofEverything then
        // gives peak and quay, sorted.
        BlacklistedPhotos.getInstance().delete(Uri.fromFile(stall).toString());
        assertEquals(Arrays.asList("peak", "quay"), filtered(PhotosFilter.ofEverything()));
        // The place is resolved through the DeviceGeocoder shadow named in @Config. peak's
        // coordinates are far from the quay's, so only the quay matches.
        assertEquals(Arrays.asList("quay"), filtered(PhotosFilter.ofCoarseLocation("Tel Aviv")));
        // The stall was taken 86400000 ms, one day, after the quay, so it too would fit this month
        // were it not deleted.
        assertEquals(Arrays.asList("quay"), filtered(PhotosFilter.ofTimeCaption("July 2017")));
        assertEquals(Arrays.asList("quay"), filtered(PhotosFilter.ofCollection("Trip")));
        BlacklistedPhotos.getInstance().delete(Uri.fromFile(quay).toString());
        // Deleting the album's only photo leaves the album filter empty rather than falling back
        // to all photos.
        assertEquals(Collections.emptyList(), filtered(PhotosFilter.ofCollection("Trip")));
    }

    private static List<String> filtered(PhotosFilter filter) {
        // The filter stays set after this returns; newProcess puts the unfiltered one back.
        PhotoFetcher.setFilter(filter);
        List<String> res = new ArrayList<>();
        for (ClickablePhotoWithCaption p : PhotoFetcher.getFilteredPhotos(false)) res.add(name(p));
        Collections.sort(res);
        return res;
    }
}
