/*
 * Robolectric test of the main activity's navigation drawer. It starts the app through AppRun,
 * feeds photos through DevicePhotos, and lets the DeviceGeocoder shadow name their places. The
 * helpers work only through the UI: openDrawer clicks the top bar's toggle, rows reads each row's
 * title and visible badge, tap opens the drawer and clicks rows by title, and onMap lists the
 * photos in the map's current view. The single test first checks the empty drawer's placeholders
 * and Feedback row. It then adds photos, builds an album, waits for geocoding, checks every
 * section, and checks that each row switches the map and the top bar title.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldevel.Common.PhotoUtils.CollectionCreatorController;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.TaskCallback;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Maps.CustomClusterItem;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Overview.MapOverviewFragment;
import com.veldevel.UI.Photos.PhotoGalleryOverlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 6: the drawer's sections, and what each row does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class DrawerTest {
    /**
     * Millisecond timestamps that fall in two different calendar months; the chronicle section
     * groups photos by month.
     */
    private static final long JULY_2017 = 1500000000000L, AUGUST_2017 = 1502000000000L;


    private MainActivity main;

    /**
     * The drawer toggle is the top bar layout's first child.
     */
    private void openDrawer() {
        ((ViewGroup) main.findViewById(R.id.topBarLayout)).getChildAt(0).performClick();
    }

    /** "title count" of each row of a section. */
    private List<String> rows(int containerId) {
        // Each entry is the title, with the badge count appended only when the badge is visible. A
        // placeholder row such as "Loading.." therefore shows no count, while "All Photos 0" does.
        List<String> res = new ArrayList<>();
        ViewGroup rows = main.findViewById(containerId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView badge = rows.getChildAt(i).findViewById(R.id.badge);
            res.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : ""));
        }
        return res;
    }

    private void tap(int containerId, String title) throws Exception {
        // Rows can only be clicked inside the open drawer, so each tap opens it first.
        openDrawer();
        ViewGroup rows = main.findViewById(containerId);
        // Every row whose title matches exactly is clicked, not just the first one.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                rows.getChildAt(i).performClick();
        // Gives the map and the top bar time to switch before the test reads them.
        AppRun.waitFor(200);
    }

    /** The photos the map shows now, by file name. */
    private List<String> onMap() {
        List<String> res = new ArrayList<>();
        // The map is a child fragment of any MapOverviewFragment. Its items in the current view
        // give the shown photos, and the last path segment is the file name.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapOverviewFragment)
                for (CustomClusterItem item : ((CustomMapFragment) f.getChildFragmentManager().findFragmentById(R.id.moMapFragment)).getItemsInCurrentView())
                    res.add(item.getItem().uri().getLastPathSegment());
        // Sorted, so the checks do not depend on the order the map lists its items in.
        Collections.sort(res);
        return res;
    }

    private String topBar() {
        return ((TextView) main.findViewById(R.id.topBarTv)).getText().toString();
    }

    @Test
    public void sectionsListPlacesMonthsAndAlbumsAndEachRowSwitchesTheMap() throws Exception {
        AppRun run = new AppRun();
        // Clears any rows left from an earlier test, so the app starts with no photos.
        DevicePhotos.install(); // no photos yet
        main = run.start(false);
        openDrawer();
        assertEquals(Arrays.asList("All Photos 0"), rows(R.id.allPhotosDrawerContainer));
        assertEquals(Arrays.asList("Loading.."), rows(R.id.placesDrawerContainer));
        assertEquals(Arrays.asList("Loading.."), rows(R.id.chronicleDrawerContainer));
        assertEquals(Arrays.asList("New Album"), rows(R.id.albumsDrawerContainer));
        // A section still loading answers a tap with a "not ready" toast instead of switching the
        // map.
        tap(R.id.placesDrawerContainer, "Loading..");
        assertEquals("Places not ready", ShadowToast.getTextOfLatestToast());
        tap(R.id.chronicleDrawerContainer, "Loading..");
        assertEquals("Chronicle not ready", ShadowToast.getTextOfLatestToast());
        ViewGroup drawerList = (ViewGroup) main.findViewById(R.id.albumsDrawerContainer).getParent();
        // The albums container's parent is the whole drawer list, whose last child is the Feedback
        // row.
        drawerList.getChildAt(drawerList.getChildCount() - 1).performClick(); // Feedback, the last row
        // The started activity is a chooser, and the email intent itself is carried in its
        // EXTRA_INTENT.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("feedback@mailbox.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback on Polo Photomaps", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Beach and promenade lie south of 32.5 (Tel Aviv), and port lies north of it (Haifa).
        // Port is one day after beach, so those two share a month and promenade falls in the
        // other.
        DevicePhotos.add("beach", 32.0853, 34.7818, JULY_2017);
        DevicePhotos.add("promenade", 32.0857, 34.7820, AUGUST_2017);
        DevicePhotos.add("port", 32.8191, 34.9983, JULY_2017 + 86400000L);
        // The refresh makes the app import the three photos just added.
        tap(R.id.allPhotosDrawerContainer, "All Photos"); // a refresh: the new photos are imported
        final boolean[] uploaded = {false};
        List<ClickablePhotoWithCaption> picked = new ArrayList<>();
        // Skipping beach leaves promenade and port, the two photos expected in the Trip album.
        for (ClickablePhotoWithCaption p : PhotoFetcher.getAllPhotos(false))
            if (!p.uri().getPath().endsWith("beach.jpg")) picked.add(p);
        // Only the finished callback that carries a link sets the flag; the other two callbacks
        // are ignored.
        new CollectionCreatorController("Trip", true, picked, new TaskCallback() {
            public void progress(String message) {}
            public void finished(boolean success) {}
            public void finished(boolean success, String link) { uploaded[0] = success; }
        }).execute();
        // Polls up to 100 times at 200 ms, about 20 seconds, for the album upload to succeed.
        for (int i = 0; i < 100 && !uploaded[0]; i++) AppRun.waitFor(200);

        // Three photos need three lookups, so the drawer is opened three times with a pause after
        // each.
        for (int i = 0; i < 3; i++) { openDrawer(); AppRun.waitFor(300); } // the geocoder answers one lookup at a time
        assertEquals(Arrays.asList("All Photos 3"), rows(R.id.allPhotosDrawerContainer));
        assertEquals(Arrays.asList("Haifa 1", "Tel Aviv 2"), rows(R.id.placesDrawerContainer));
        assertEquals(Arrays.asList("August 2017 1", "July 2017 2"), rows(R.id.chronicleDrawerContainer));
        assertEquals(Arrays.asList("New Album", "Trip 2"), rows(R.id.albumsDrawerContainer));

        // Each section row filters the map to its own photos: the two Tel Aviv photos, the two
        // from one month, the two in Trip, and then all three.
        tap(R.id.placesDrawerContainer, "Tel Aviv");
        assertEquals("Tel Aviv", topBar());
        assertEquals(Arrays.asList("beach.jpg", "promenade.jpg"), onMap());
        tap(R.id.chronicleDrawerContainer, "July 2017");
        assertEquals("July 2017", topBar());
        assertEquals(Arrays.asList("beach.jpg", "port.jpg"), onMap());
        tap(R.id.albumsDrawerContainer, "Trip");
        assertEquals("Trip", topBar());
        assertEquals(Arrays.asList("port.jpg", "promenade.jpg"), onMap());
        tap(R.id.allPhotosDrawerContainer, "All Photos");
        assertEquals("All Photos", topBar());
        assertEquals(Arrays.asList("beach.jpg", "port.jpg", "promenade.jpg"), onMap());

        // New Album first shows a how-to dialog; its positive button opens the gallery grid with
        // UPLOAD_COLLECTION set.
        tap(R.id.albumsDrawerContainer, "New Album"); // issue F's flow: the how-to, then the gallery grid
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero wait still lets the click's posted work run, so the gallery activity has started
        // before it is read.
        AppRun.waitFor(0);
        assertTrue(AppRun.next(main, PhotoGalleryOverlayActivity.class).getIntent().getBooleanExtra(PhotoGalleryOverlayActivity.UPLOAD_COLLECTION, false));
        // The server AppRun started is stopped here, since this class has no @After.
        run.server.stop();
    }
}
