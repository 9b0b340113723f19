/*
 * Opens a list of activities under Robolectric, each with the intent its callers build, and checks
 * that each stays open, shows content and inflates its options menu. The main test first starts a
 * back-end server, points the backend.url system property at it, creates a signed-up user and
 * registers RBLService's binder. Only then does it build the screens one at a time. The other
 * tests cover single screens: an outgoing share to an unreadable number, ForkingActivity after
 * recreation, PhotoViewer loading its image and MigrateCloudActivity's button staying responsive.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.veldevel.Common.App;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.Misc.Activities.RootActivity;
import com.veldevel.Misc.Activities.SandBoxActivity;
import com.veldevel.Misc.BleOverCloud.BleOverCLoudController;
import com.veldevel.Misc.BleOverCloud.BleReceiver;
import com.veldevel.Misc.BleOverCloud.BleSniffer;
import com.veldevel.Misc.LocationDev.LocationActivity;
import com.veldevel.Misc.RedBear.RBLService;
import com.veldevel.Misc.RedBear.RedBearSandboxActivity;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.UserProfile;
import com.veldevel.TestingAndMaintanance.DisplayDebugMsgActivity;
import com.veldevel.TestingAndMaintanance.MigrateCloudActivity;
import com.veldevel.TestingAndMaintanance.TestActivity;
import com.veldevel.UI.Actions.Chat.ChatActivity;
import com.veldevel.UI.Actions.Share.IncomingShareActivity;
import com.veldevel.UI.Actions.Share.OutgoingShareActivity;
import com.veldevel.UI.BeaconActivation.ActivateNewBeaconActivity;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UI.Forking.ForkingMainFragment;
import com.veldevel.UI.Overview.TileGallery;
import com.veldevel.UI.Photos.PhotoViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/** Issue G: each screen of the other version opens with the intent its own code builds for it. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {
    @Test
    public void otherVersionScreensOpen() throws Exception {
        BackendServer server = BackendServer.start(0);
        // Set before any screen is built, so code that reads the property finds this server.
        System.setProperty("backend.url", server.baseUrl());
        App app = (App) App.getContext();
        // The other version's screens run for a signed-up user (its profile, as UserProfile makes it).
        User me = UserProfile.createNewUser("5551234567", "Me", "myUuid", "myToken").myUser();
        User friend = new User("5557654321", "Friend", "friendUuid");
        // One place, serialised to JSON, serves every screen that takes a place extra.
        Place place = new Place(new PlaceLocation(32.0853, 34.7818, "street", "city", "country"), "harbour", "placeUuid", "friendUuid", true);
        // RBLService's binder, as the system hands it to RedBearSandboxActivity's bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RBLService.class),
                Robolectric.buildService(RBLService.class).create().get().onBind(null));

        // Each intent as the screen's callers build it (Pub.onClicked, ForkingActivity's chat tile,
        // MqttShareHandler, ...); the debug screens are started plain, as RootActivity's menu does.
        Intent[] intents = {
                new Intent(app, ForkingActivity.class).putExtra(ForkingActivity.PUB, place.toJson()),
                new Intent(app, ChatActivity.class).putExtra(ChatActivity.PUB, place.toJson()),
                new Intent(app, IncomingShareActivity.class).putExtra(IncomingShareActivity.SHARE_INTENT,
                        SharePlaceIntent.makeNew(friend, me, place, MessageContent.makeNew("look")).toJson()),
                new Intent(app, OutgoingShareActivity.class).putExtra(OutgoingShareActivity.PLACE, place.toJson()),
                new Intent(app, ActivateNewBeaconActivity.class),
                PhotoViewer.makeIntent(app, "file:///sdcard/DCIM/harbour.jpg", "harbour"),
                new Intent(app, TestActivity.class),
                DisplayDebugMsgActivity.getIntent("debug message"),
                new Intent(app, MigrateCloudActivity.class),
                new Intent(app, RootActivity.class),
                new Intent(app, SandBoxActivity.class),
                new Intent(app, BleOverCLoudController.class),
                new Intent(app, BleReceiver.class),
                new Intent(app, BleSniffer.class),
                new Intent(app, LocationActivity.class),
                new Intent(app, RedBearSandboxActivity.class),
                // MODE = NEARBY_PLACES (package-private), as TilesOverviewFragment sets it; last, as its search
                // holds Controller's lock while it waits for the back end, and RootActivity's stats take it too
                new Intent(app, TileGallery.class).putExtra(TileGallery.class.getName() + ".MODE", TileGallery.class.getName() + ".MODE.NEARBY_PLACES")};
        for (Intent intent : intents) {
            // The screen class comes from the intent's component, so the array alone decides what
            // is opened.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            Activity activity = controller.get();
            // Idling the main looper runs posted work, so a screen that finishes itself from a
            // posted task is caught by the next check.
            shadowOf(Looper.getMainLooper()).idle();
            // The screen's name is the failure message, identifying which one closed.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
            // its layout is shown (LocationActivity has none) and its menu, where it has one, inflates
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertTrue(screen.getSimpleName(), content.getChildCount() > 0 || screen == LocationActivity.class);
            // Each screen must return true when handed a fresh RoboMenu.
            assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
            // Each screen is torn down before the next is built, so no two are alive at once.
            controller.pause().stop().destroy();
        }
        // TileGallery is built last, so the latest dialog is its search dialog, which must be gone
        // after destroy.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // TileGallery's search dialog went with it
        server.stop();
    }

    @Test
    public void outgoingShareTellsOfANumberItCannotRead() {
        Place place = new Place(new PlaceLocation(32.0853, 34.7818, "street", "city", "country"), "harbour", "placeUuid", "friendUuid", true);
        Activity share = Robolectric.buildActivity(OutgoingShareActivity.class, new Intent(App.getContext(), OutgoingShareActivity.class)
                .putExtra(OutgoingShareActivity.PLACE, place.toJson())).setup().get();
        ((EditText) share.findViewById(R.id.shareEditDestinationUser)).setText("Dana");
        share.findViewById(R.id.shareSendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast repeats the unreadable input after the message.
        assertEquals("Invalid destination number: Dana", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forkingScreenRotatedHoldsOneMainPart() {
        UserProfile.createNewUser("5551234567", "Me", "myUuid", "myToken");
        Place place = new Place(new PlaceLocation(32.0853, 34.7818, "street", "city", "country"), "harbour", "placeUuid", "friendUuid", true);
        ActivityController<ForkingActivity> controller = Robolectric.buildActivity(ForkingActivity.class,
                new Intent(App.getContext(), ForkingActivity.class).putExtra(ForkingActivity.PUB, place.toJson())).setup();
        // recreate destroys and rebuilds the activity as a configuration change does, restoring
        // its saved fragments.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> parts = controller.get().getSupportFragmentManager().getFragments();
        // Exactly one fragment after recreation: the restored main part and no second copy.
        assertEquals(1, parts.size());
        assertTrue(parts.get(0) instanceof ForkingMainFragment);
    }

    @Test
    public void photoViewerShowsThePhotoItOpens() throws Exception {
        // DevicePhotos.add returns the file, whose URI is passed on as a string, as the callers
        // do.
        Uri photo = Uri.fromFile(DevicePhotos.add("viewed", 32.0853, 34.7818, 1500000000000L));
        Activity viewer = Robolectric.buildActivity(PhotoViewer.class, PhotoViewer.makeIntent(App.getContext(), photo.toString(), "viewed")).setup().get();
        // 500 ms of main-looper time lets the image load finish before the ImageView is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(((ImageView) viewer.findViewById(R.id.pvImageView)).getDrawable());
    }

    @Test
    public void migrateWaitsForTheCloudOffTheUiThread() throws Exception {
        View migrate = Robolectric.buildActivity(MigrateCloudActivity.class).setup().get().findViewById(R.id.migrateButton);
        long start = System.currentTimeMillis();
        migrate.performClick();
        // With no cloud connection the wait for it takes about 5 s; the click must not hold the UI thread that long.
        assertTrue(System.currentTimeMillis() - start < 2500);
        // Up to 100 rounds of 100 ms, about 10 s, idling the main looper each round so work posted
        // back from the background can re-enable the button.
        for (int i = 0; i < 100 && !migrate.isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The button being enabled again shows that the background wait ended and the UI was
        // updated.
        assertTrue(migrate.isEnabled());
    }
}
