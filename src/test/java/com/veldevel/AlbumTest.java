/*
 * Drives the album flow end to end against one back-end server that is held in a static AppRun and
 * shared by every test. Each test seeds ten device photos for its own month, starts the app, and
 * opens the gallery from the drawer or from the map's top-bar button. nameAlbum confirms the name
 * dialog, and awaitShare steps the looper until the share chooser starts. sharedLink and
 * albumImages then follow the shared link, so the test can compare the served image bytes with the
 * files on the device. The server is stopped once, after all tests.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.util.IOUtils;
import com.veldevel.UI.Common.TimeCaptionFormatter;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Maps.CustomClusterItem;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Overview.MapOverviewFragment;
import com.veldevel.UI.Photos.PhotoGalleryOverlayActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Job 9: albums picked in the gallery grid, named, uploaded to the back end (the real AWS SDK puts
 * the files) and shared by their web link. The tests share one back end, as one phone does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = DeviceGeocoder.class)
public class AlbumTest {
    /**
     * Static, so every test reuses one server and one backend.url; the first call to start creates
     * it.
     */
    private static AppRun run;
    private MainActivity main;
    /**
     * The drawer's caption for the seeded month; a test selects it again to bring back the same
     * photos.
     */
    private String monthCaption;
    /**
     * Files seeded by start, oldest first, so index i is the photo from day 10 + i.
     */
    private final List<File> photos = new ArrayList<>();


    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, because run outlives each test instance.
        run.server.stop();
    }

    /**
     * Ten photos a day apart from the 10th of that month of 2017 at noon, the first seven in
     * Tel Aviv, then in Haifa; then that month is chosen in the drawer, so they are the photos in view.
     */
    private void start(int month) throws Exception {
        if (run == null) run = new AppRun();
        DevicePhotos.install();
        // GregorianCalendar months are zero-based, hence month - 1; start(7) gives 10 July 2017 at
        // 12:00 local time.
        long first = new GregorianCalendar(2017, month - 1, 10, 12, 0).getTimeInMillis();
        // Names like 7-3 keep the files distinct across tests on the shared device. Photos 0 to 6
        // step 0.0001 degrees north from 32.08, about 11 m apart, and photos 7 to 9 sit at 32.79.
        // Each photo is taken 86400000 ms, one day, after the one before it.
        for (int i = 0; i < 10; i++)
            photos.add(DevicePhotos.add(month + "-" + i, i < 7 ? 32.08 + i * 0.0001 : 32.79, 34.78, first + i * 86400000L));
        main = run.start(false);
        // Computed from the first photo's time, so it matches the caption the drawer builds for
        // that month.
        monthCaption = TimeCaptionFormatter.getCaption(first);
        drawerRow(R.id.chronicleDrawerContainer, monthCaption).performClick();
        // Gives the month's photos time to load before a gallery is opened.
        AppRun.waitFor(200);
    }

    /** The user leaves the main screen: it pauses, which stops its refresh timer. */
    @After
    public void leaveApp() {
        // main is still null if start threw before the app came up.
        if (main != null) InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    private View drawerRow(int section, String title) {
        // The drawer is opened first so that its rows exist and can be searched.
        main.openDrawer(null);
        LinearLayout rows = main.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                return rows.getChildAt(i);
        throw new AssertionError("no " + title + " in the drawer");
    }

    /** Clicks what opens the album gallery (Ok on the first-time how-to) and returns the gallery. */
    private PhotoGalleryOverlayActivity openGallery(View button) throws Exception {
        button.performClick();
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        // Skipped when the dialog is absent or already closed, as on later opens in the same run.
        if (howTo != null && howTo.isShowing()) howTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(100);
        // Throws unless the click started the gallery activity.
        return (PhotoGalleryOverlayActivity) AppRun.next(main, PhotoGalleryOverlayActivity.class);
    }

    /** Done, then OK in the name dialog with that text; returns the name it proposed. */
    private static String nameAlbum(PhotoGalleryOverlayActivity gallery, String name) {
        gallery.findViewById(R.id.actionBarDoneLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name field is the first child of the dialog's custom view.
        EditText input = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        String proposed = input.getText().toString();
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work, so the upload has started before awaitShare polls.
        shadowOf(Looper.getMainLooper()).idle();
        return proposed;
    }

    /** The upload's end: the share chooser's intent, or null on a failure toast or after 20 s; collects the progress shown. */
    private static Intent awaitShare(List<String> progress) throws Exception {
        Intent started = null;
        // Stops when an activity starts, when 20 s pass, or when the latest toast ends in
        // Failed...; String.valueOf turns a missing toast into the text null, which never matches.
        for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end
                && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Failed..."); ) {
            AppRun.waitFor(50);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Each distinct progress message is recorded once, in the order it first appears.
            if (dialog != null && dialog.isShowing() && !progress.contains(shadowOf(dialog).getMessage().toString()))
                progress.add(shadowOf(dialog).getMessage().toString());
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    /** The album's link in a share chooser's text, checked against its subject. */
    private static String sharedLink(Intent chooser, String caption) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(caption, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Greedy \S+ runs to the last slash before any whitespace, so the match is the link up to
        // and including its final /.
        Matcher link = Pattern.compile("http\\S+/").matcher(share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        return link.group();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to exactly one char, so two images compare byte for byte
            // as strings.
            return new String(IOUtils.toByteArray(in), StandardCharsets.ISO_8859_1);
        }
    }

    /** Where the album page's images are served. */
    private static Set<String> albumImages(String link) throws Exception {
        Set<String> images = new HashSet<>();
        // Collects the src of every img tag on the page; as a set, a repeated image counts once.
        for (Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(fetch(link)); img.find(); )
            images.add(img.group(1));
        return images;
    }

    @Test
    public void newAlbumFromDrawerUploadsPickedPhotosAndSharesTheAlbumPage() throws Exception {
        start(7);
        PhotoGalleryOverlayActivity gallery = openGallery(drawerRow(R.id.albumsDrawerContainer, "New Album"));
        TextView count = gallery.findViewById(R.id.goActionBarCaption);
        // Nine of the ten start picked, with the oldest left out; the two clicks below swap it for
        // the newest, so photos 0 to 8 end up picked.
        assertEquals("9 / 10", count.getText().toString());
        GridView grid = gallery.findViewById(R.id.goGridView);
        grid.getChildAt(0).findViewById(R.id.photoTileBackground).performClick(); // the newest, unpicked
        assertEquals("8 / 10", count.getText().toString());
        grid.getChildAt(9).findViewById(R.id.photoTileBackground).performClick(); // the oldest, picked
        assertEquals("9 / 10", count.getText().toString());

        String proposed = nameAlbum(gallery, ""); // an empty name takes the proposal
        // Days 10 to 18 because the nine oldest photos are picked: seven in Tel Aviv and two in
        // Haifa, with the place order not fixed.
        assertTrue(proposed, proposed.matches("(Tel Aviv, Haifa|Haifa, Tel Aviv) \\| Jul 10 - 18, 2017"));
        List<String> progress = new ArrayList<>();
        String link = sharedLink(awaitShare(progress), proposed);
        assertFalse(progress.isEmpty());
        // Every message is either the album step or a numbered photo step out of 9.
        for (String message : progress) assertTrue(message, message.matches("Creating album\\.\\.\\.|Uploading photo [1-9] of 9\\.\\.\\."));
        // A successful upload closes the gallery; the failure test checks the opposite.
        assertTrue(gallery.isFinishing());
        Set<String> served = new HashSet<>(), picked = new HashSet<>();
        for (String image : albumImages(link)) served.add(fetch(image));
        for (File f : photos.subList(0, 9)) picked.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        // Content equality proves the page serves exactly the nine picked files, whatever their
        // order.
        assertEquals(picked, served);
    }

    @Test
    public void albumButtonOnMapMakesNamedAlbumThatTheDrawerShowsAndSharesAgain() throws Exception {
        start(8);
        PhotoGalleryOverlayActivity gallery = openGallery(main.findViewById(R.id.topBarCreateOrShareAlbumIv));
        nameAlbum(gallery, "Trip");
        String link = sharedLink(awaitShare(new ArrayList<String>()), "Trip");

        View row = drawerRow(R.id.albumsDrawerContainer, "Trip");
        // The badge counts the album's nine photos.
        assertEquals("9", ((TextView) row.findViewById(R.id.badge)).getText().toString());
        row.performClick();
        AppRun.waitFor(300);
        assertEquals("Trip", ((TextView) main.findViewById(R.id.topBarTv)).getText().toString());
        Set<Uri> shown = new HashSet<>(), picked = new HashSet<>();
        for (CustomClusterItem item : mapFragment().getItemsInCurrentView()) shown.add(item.getItem().uri());
        // Left untouched, the gallery's picks leave out the oldest photo, index 0, hence
        // subList(1, 10).
        for (File f : photos.subList(1, 10)) picked.add(Uri.fromFile(f)); // the album's own photos, from the device
        assertEquals(picked, shown);

        main.findViewById(R.id.topBarCreateOrShareAlbumIv).performClick();
        // With an album in view, the same button shares straight away, without the gallery, and
        // the link equals the first upload's.
        assertEquals(link, sharedLink(shadowOf(main).getNextStartedActivity(), "Trip"));

        drawerRow(R.id.chronicleDrawerContainer, monthCaption).performClick(); // the same photos again: their uploads are reused
        nameAlbum(openGallery(main.findViewById(R.id.topBarCreateOrShareAlbumIv)), "Trip again");
        // Equal image sets show the second album serves the same stored files as the first.
        assertEquals(albumImages(link), albumImages(sharedLink(awaitShare(new ArrayList<String>()), "Trip again")));
    }

    private CustomMapFragment mapFragment() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapOverviewFragment)
                return (CustomMapFragment) f.getChildFragmentManager().findFragmentById(R.id.moMapFragment);
        throw new AssertionError("no map");
    }

    @Test
    public void uploadWithServerDownFailsAndKeepsTheGalleryOpen() throws Exception {
        start(9);
        PhotoGalleryOverlayActivity gallery = openGallery(main.findViewById(R.id.topBarCreateOrShareAlbumIv));
        // A server started and stopped at once leaves a base URL with nothing answering, so
        // creating the album fails.
        BackendServer down = BackendServer.start(0);
        down.stop();
        System.setProperty("backend.url", down.baseUrl());
        try {
            nameAlbum(gallery, "Trip");
            assertNull(awaitShare(new ArrayList<String>()));
        } finally {
            // Restores the shared server for later tests even when an assertion above fails.
            System.setProperty("backend.url", run.server.baseUrl());
        }
        assertEquals("Creating album - Failed...", ShadowToast.getTextOfLatestToast());
        // After the failure the gallery stays open, unlike after the successful uploads.
        assertFalse(gallery.isFinishing());
    }
}
