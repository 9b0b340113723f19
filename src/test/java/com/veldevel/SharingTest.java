/*
 * Tests the share menu, album links and the rate prompt on a Robolectric main screen. start()
 * reuses one static AppRun and pauses the previous screen. It then sets the server's remote config
 * to turn sharing on or off, adds the photos and starts the app. choose() picks an item in the
 * latest AlertDialog's spinner and presses a button. The tests check the intents handed to
 * Facebook's ShareDialog, e-mail and SMS, the toasts, and the counters in PreferencesStorage. The
 * server stops only in @AfterClass and data carries over, so counters are read before acting and
 * compared after.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Cloud.DjangoApiImpl;
import com.veldevel.Common.Constants;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Photos.PhotoGalleryOverlayActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Job 8: the share menu (Facebook photos and link, e-mail and SMS invites), album links, rating.
 * The app keeps its state in statics for the whole JVM, so the tests share one back end, as one
 * phone does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SharingTest {
    /**
     * Static, so one server and its stored data outlive each test instance JUnit creates; it is
     * made by the first start().
     */
    private static AppRun run;
    /**
     * The screen started last; null until start() runs in this test instance.
     */
    private MainActivity main;

    private void start(int photos, boolean shareDisabled) throws Exception {
        if (run == null) run = new AppRun();
        // Pauses the screen of an earlier call, since facebookGallery and rateButtonAfterStart
        // call start() more than once per test.
        leaveApp();
        // Set before the start, so the new start is served this shareDisabled value.
        run.server.setConfigJson("{\"params\":{\"shareDisabled\":" + shareDisabled + "}}");
        DevicePhotos.install();
        // Photo i lies 0.001 degree further north and one day later than photo i-1, so all have
        // distinct coordinates and times.
        for (int i = 0; i < photos; i++)
            DevicePhotos.add("photo" + i, 32.08 + i * 0.001, 34.78, 1500000000000L + i * 86400000L);
        main = run.start(false);
    }

    /** The user leaves the main screen: it pauses, which stops its refresh timer. */
    @After
    public void leaveApp() {
        // main is null in a fresh test instance until start() runs, hence the check.
        if (main != null) InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    @AfterClass
    public static void stopServer() {
        // Stopped once, after every test, because all tests share this server.
        run.server.stop();
    }

    /** Shows the action buttons: the play button doubles as the overflow button when they are folded. */
    private void expandButtons() throws Exception {
        // The home button's visibility tells whether the buttons are already unfolded, so a second
        // call doesn't click play again and fold them.
        AppRun.waitFor(200);
        if (main.findViewById(R.id.moHomeActionButton).getVisibility() != View.VISIBLE)
            main.findViewById(R.id.moPlayActionButton).performClick();
    }

    /** Picks an entry of the share menu on show and presses Ok (or Cancel). */
    private void choose(int index, int button) throws Exception {
        // Item indices as the tests use them: 0 photos on Facebook, 1 the link on Facebook, 2
        // e-mail, 3 SMS.
        AppRun.waitFor(200);
        // getLatestAlertDialog is the newest AlertDialog created, so the caller must have opened
        // the menu just before.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) picker.findViewById(R.id.ipSpinner)).setSelection(index);
        // button is a DialogInterface.BUTTON_* constant. The 300 ms wait lets the chosen action
        // start before the caller checks intents or toasts.
        picker.getButton(button).performClick();
        AppRun.waitFor(300);
    }

    private static String latestToast() {
        // The toast text is a CharSequence, hence toString.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** Opens "Post photos on Facebook" from the share menu with all the photos in view. */
    private PhotoGalleryOverlayActivity facebookGallery(int photos) throws Exception {
        start(photos, false);
        main.findViewById(R.id.moHomeActionButton).performClick(); // all photos in view
        expandButtons();
        // The long click is the way into the menu when sharing is on. With sharing off, the next
        // test uses the top bar's icon instead.
        main.findViewById(R.id.moMyLocationActionButton).performLongClick(); // sharing is on
        choose(0, DialogInterface.BUTTON_POSITIVE);
        // AppRun.next follows the activity the main screen started.
        PhotoGalleryOverlayActivity gallery = (PhotoGalleryOverlayActivity) AppRun.next(main, PhotoGalleryOverlayActivity.class);
        AppRun.waitFor(200);
        return gallery;
    }

    @Test
    public void facebookPhotosPostsMapSnapshotAndUpToSixPickedPhotos() throws Exception {
        PhotoImportTest.newProcess(); // a new app process: none of the photos of the class's earlier tests
        PhotoGalleryOverlayActivity gallery = facebookGallery(3); // fewer than six: Done follows the selection
        View done = gallery.findViewById(R.id.actionBarDoneLayout);
        assertEquals(View.GONE, done.getVisibility());
        ((GridView) gallery.findViewById(R.id.goGridView)).getChildAt(0).findViewById(R.id.photoTileBackground).performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        // Finishing this gallery lets the second facebookGallery call open a fresh one.
        gallery.finish();

        // Read before posting, because the counter persists across tests.
        int sharesBefore = PreferencesStorage.getInt(Constants.prefsNumFbShares, 0);
        gallery = facebookGallery(8);
        GridView grid = gallery.findViewById(R.id.goGridView);
        TextView caption = gallery.findViewById(R.id.goSelectCaption);
        // Seven taps against a cap of six: the caption goes from 6 to 5 after the first tap and
        // ends at the max, with the action bar showing 6 selected.
        assertEquals("Select up to 6 more images", caption.getText().toString());
        for (int i = 0; i < 7; i++) {
            grid.getChildAt(i).findViewById(R.id.photoTileBackground).performClick();
            if (i == 0) assertEquals("Select up to 5 more images", caption.getText().toString());
        }
        assertEquals("Max Images Selected (6)", caption.getText().toString());
        assertTrue(((TextView) gallery.findViewById(R.id.goActionBarCaption)).getText().toString().startsWith("6 / "));

        gallery.findViewById(R.id.actionBarDoneLayout).performClick();
        // The intent is captured rather than launched; its photos extra is expected to hold six
        // URIs.
        Intent post = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(ShareDialog.ACTION_SHARE, post.getAction());
        List<Uri> photos = post.getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS);
        assertEquals(6, photos.size());

        // the newest first: the map snapshot, with its white strip, caption and divider on the left
        Bitmap shot = BitmapFactory.decodeFile(photos.get(0).getPath());
        // The strip's width in pixels at xhdpi; x = strip / 2 lies inside the white strip, and row
        // 2 is near the top.
        int strip = main.getResources().getDimensionPixelSize(R.dimen.white_strip_width);
        // OR with 0x0f0f0f sets the low four bits of each color channel. Any opaque pixel whose
        // channels are all at least 0xf0 becomes exactly WHITE: 0xfff2f3f1 passes, 0xffe0ffff
        // gives 0xffefffff and fails.
        assertEquals(Color.WHITE, shot.getPixel(strip / 2, 2) | 0x0f0f0f);
        // At x = strip, just right of the strip, a red value under 80 at mid-height is taken as
        // the dark divider.
        assertTrue(Color.red(shot.getPixel(strip, shot.getHeight() / 2)) < 80);
        boolean captionDrawn = false;
        // Scans the strip's middle column top to bottom. Any pixel with red under 128 counts as
        // drawn caption, since the strip is otherwise white.
        for (int y = 0; y < shot.getHeight(); y++) captionDrawn |= Color.red(shot.getPixel(strip / 2, y)) < 128;
        assertTrue(captionDrawn);

        // Handing RESULT_OK back to the gallery is expected to count one share and finish the
        // gallery.
        shadowOf(gallery).receiveResult(post, Activity.RESULT_OK, new Intent());
        assertEquals(sharesBefore + 1, PreferencesStorage.getInt(Constants.prefsNumFbShares, 0));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void shareMenuPostsLinkInvitesByEmailAndSmsAndCancels() throws Exception {
        start(2, true); // the remote config turns sharing off: the top bar's icon opens the menu
        int sharesBefore = PreferencesStorage.getInt(Constants.prefsNumFbShares, 0);
        View shareIcon = main.findViewById(R.id.topBarCreateOrShareAlbumIv);
        shareIcon.performClick();
        // Item 1 posts the Play Store link, whose EXTRA_LINK is built from the package name.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        Intent post = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), post.getStringExtra(ShareDialog.EXTRA_LINK));
        assertEquals(main.getString(R.string.invitation_to_get_polo_photos_title), post.getStringExtra(ShareDialog.EXTRA_TITLE));
        // A cancelled result with null data leaves the share counter as it was, unlike RESULT_OK
        // in the previous test.
        shadowOf(main).receiveResult(post, Activity.RESULT_CANCELED, null);
        assertEquals(sharesBefore, PreferencesStorage.getInt(Constants.prefsNumFbShares, 0));

        shareIcon.performClick();
        choose(2, DialogInterface.BUTTON_POSITIVE);
        // E-mail goes through a chooser: the started intent carries the ACTION_SEND_MULTIPLE
        // intent in EXTRA_INTENT.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals(main.getString(R.string.invitation_to_get_polo_photos_title), email.getStringExtra(Intent.EXTRA_SUBJECT));

        shareIcon.performClick();
        choose(3, DialogInterface.BUTTON_POSITIVE);
        // SMS is started directly, with an empty smsto: address and the text in the sms_body
        // extra.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(main.getString(R.string.invitation_to_get_polo_photos_content), sms.getStringExtra("sms_body"));

        shareIcon.performClick();
        // Item 0 is selected but Cancel is pressed, so only the cancel toast is expected.
        choose(0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Sharing cancelled", latestToast());
    }

    @Test
    public void shareMenuOpenWhenThePhoneRotatesClosesAndOpensAgain() throws Exception {
        start(2, true);
        // The screen from start() is paused, so the controller's own MainActivity is the one that
        // rotates.
        leaveApp();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.topBarCreateOrShareAlbumIv).performClick();
        AppRun.waitFor(200);
        // recreate destroys and rebuilds the activity as a configuration change does. The menu
        // open at that moment is expected not to come back.
        main = screen.recreate().get();
        AppRun.waitFor(200);
        assertEquals(1, main.getSupportFragmentManager().getFragments().size()); // the map screen alone
        main.findViewById(R.id.topBarCreateOrShareAlbumIv).performClick();
        choose(2, DialogInterface.BUTTON_POSITIVE);
        // The rebuilt screen's menu still works: its e-mail item starts the chooser.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void albumChosenInDrawerIsSharedByItsLink() throws Exception {
        start(2, false);
        // Both albums are created on the server with the logged-in user's token, then added to
        // UserData by hand.
        String token = UserData.getInstance().getUser().getToken();
        Collection own = new DjangoApiImpl().createCollection(token, "Trip", true);
        UserData.getInstance().addCollection(own);
        Collection notOwn = new DjangoApiImpl().createCollection(token, "Featured", false);
        UserData.getInstance().addCollection(notOwn);

        tapDrawerRow(R.id.albumsDrawerContainer, "Trip");
        AppRun.waitFor(200);
        View shareIcon = main.findViewById(R.id.topBarCreateOrShareAlbumIv);
        shareIcon.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The chooser's inner intent must carry the album's web link in its text; the text doubles
        // as the assert message, so a failure shows it.
        assertTrue(text, text.contains(own.getWebServingLink()));

        main.switchToAlbum("Featured"); // the drawer's callback: the drawer lists the user's own albums only
        shareIcon.performClick();
        // Sharing an album the user did not create gives this toast instead of a chooser.
        assertEquals("This collection can't be shared again - please create a new one.", latestToast());

        tapDrawerRow(R.id.allPhotosDrawerContainer, "All Photos");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection, so sharing All
        // Photos now gives the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        shareIcon.performClick();
        assertEquals("No internet connection", latestToast());
    }

    /** Opens the drawer with the top bar's button and taps the row with that title. */
    private void tapDrawerRow(int containerId, String title) {
        ((ViewGroup) main.findViewById(R.id.topBarLayout)).getChildAt(0).performClick();
        ViewGroup rows = main.findViewById(containerId);
        // Rows are looked up after the drawer opens. A title that matches no row clicks nothing
        // and raises no error; duplicate titles are each clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                rows.getChildAt(i).performClick();
    }

    /** A user who has used the app enough to be asked for a rating, and has not answered yet. */
    private void experiencedUser() {
        PreferencesStorage.putInt(Constants.prefsEngagementNumLaunches, 2);
        PreferencesStorage.putInt(Constants.prefsEngagementNumPhotos, 10);
        PreferencesStorage.putInt(Constants.prefsEngagementScore, 200);
        // 0 leaves the never-ask flag off, so a Never answered in an earlier round doesn't hide
        // the button.
        PreferencesStorage.putInt(Constants.prefsNeverAskToRateApp, 0);
    }

    private View rateButtonAfterStart() throws Exception {
        // Preferences are written before start() so the new screen sees them. Each call writes
        // them again, undoing the previous round's answer.
        experiencedUser();
        start(10, false);
        // The rate button is one of the folded buttons, so they are unfolded before its visibility
        // is checked.
        expandButtons();
        View rate = main.findViewById(R.id.moRateActionButton);
        assertEquals(View.VISIBLE, rate.getVisibility());
        return rate;
    }

    @Test
    public void rateAppPanelAnswersLaterNeverAndOk() throws Exception {
        // Registered with the package manager only for the second and third rounds; in the first
        // round nothing resolves it.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veldevel.polo.photo"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";

        View rate = rateButtonAfterStart(); // no market app
        rate.performClick();
        // With no market app, a tap thanks the user and hides the button at once, without opening
        // the panel.
        assertEquals("Thank you!", latestToast());
        assertEquals(View.GONE, rate.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        rate = rateButtonAfterStart();
        View panel = main.findViewById(R.id.pfRateAppPanel);
        rate.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Later closes the panel but keeps the button; Never, below, closes both.
        main.findViewById(R.id.rateAppLater).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        main.findViewById(R.id.rateAppNever).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, rate.getVisibility());

        rate = rateButtonAfterStart();
        rate.performClick();
        main.findViewById(R.id.rateAppOk).performClick();
        // Ok starts the store intent, checked only by its data URI, and hides the button.
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(View.GONE, rate.getVisibility());
    }
}
