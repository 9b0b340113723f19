/*
 * Robolectric tests of the pub model's rules. JSON round trips must keep each Pub subclass and the
 * wrappers built on it, and PubId and Icon must behave as values. They also check that the
 * timeline leaves out the action types it is asked to, and that timeline incognito survives a
 * rebuilt instance. The last two tests change the profile and save a place with no back end
 * reachable. They use crashWhileOffline, which installs a default uncaught-exception handler, runs
 * the change, and polls the log until the background work reports it is offline or a thread
 * crashes.
 */
package com.veldevel.Entities;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Landmark;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.PubDirectoryEntry;
import com.veldevel.Storage.UserProfile;
import com.veldevel.TimeLine.AllDayEvents;
import com.veldevel.TimeLine.Events.IncomingCallEvent;
import com.veldevel.TimeLine.Events.OutgoingCallEvent;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.TimeLine.TimeLineApi;
import com.veldevel.TimeLine.TimeLineApiImpl;
import com.veldevel.UI.Misc.PubActions;
import com.veldevel.UberController.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The rules that TestingAndMaintanance/LocalLogicTester and TimeLine/TimeLineTester state for pubs and their ids,
// and how the timeline, the profile and the saved places keep them.
@RunWith(RobolectricTestRunner.class)
public class PubRulesTest {
    @Test
    public void pubsAndPubIdsKeepTheirRules() {
        // One pub of each subclass, so every round trip below is checked for every concrete class.
        Pub[] pubs = {
                new User("12345678900", "u", "testUuid"),
                new Beacon("1,2;3", "some, place", "testUuid", "testOwnerUuid", false),
                new Place(new PlaceLocation(0.1, 0.2, "str", "city", "country"), "some place", "testUuid", "testOwnerUuid", false),
                new Landmark("SF", "some city", "testUuid", "testOwnerUuid", false)};
        for (Pub pub : pubs) {
            // A JSON round trip keeps the concrete class, through the custom Gson and the plain one.
            Pub copy = Pub.fromJson(pub.toJson());
            assertEquals(pub.getClass(), copy.getClass());
            assertEquals(pub, copy);
            assertEquals(pub.toJson(), copy.toJson());
            // The directory entry wraps the pub, so its own round trip must also rebuild the same
            // concrete class inside it.
            PubDirectoryEntry entry = new PubDirectoryEntry(pub, false);
            assertEquals(entry, PubDirectoryEntry.fromJson(entry.toJson()));
            assertEquals(pub.getClass(), PubDirectoryEntry.fromJson(entry.toJson()).getPub().getClass());
        }
        // The call is made from the user and the beacon above, which checks that a round trip
        // keeps both of its sides.
        Call call = Call.makeNew((User) pubs[0], pubs[1]);
        assertEquals(call, Call.fromJson(call.toJson()));
        TimeLineEvent event = new PubEvent(0, PubId.makeBeaconId("123"));
        assertEquals(event, TimeLineEvent.fromJson(event.toJson()));

        // Ids are values; pubs with one id are equivalent whatever their names, users with two numbers differ.
        PubId beaconId = PubId.makeBeaconId("123");
        // A round trip of the id gives back an equal value, and a different number or a different
        // kind makes it unequal.
        assertEquals(beaconId, PubId.fromJson(beaconId.toJson()));
        assertNotEquals(beaconId, PubId.makeBeaconId("321"));
        assertNotEquals(beaconId, PubId.makeUserId("123"));
        // Same id "1,2;3", but a different name and owner uuid: equivalence goes by the id alone.
        assertTrue(pubs[1].equivalent(new Beacon("1,2;3", "some other name", "testUuid", "testUuid", false)));
        // "12;3" is a different id from "1,2;3", so the beacons are not equivalent even with the
        // same name and owner.
        assertFalse(pubs[1].equivalent(new Beacon("12;3", "some, place", "testUuid", "testOwnerUuid", false)));
        assertNotEquals(pubs[0], new User("12345678901", "u", "testUuid"));

        // A hair apart is within; nine degrees apart is not.
        PubId g1 = PubId.makeGeoId(new PlaceLocation(1.0, 2.0, null, null, null));
        assertEquals(g1, PubId.fromJson(g1.toJson()));
        // A latitude 1e-8 away and a longitude 1e-7 away count as within; a spot 9 and 18 degrees
        // away does not.
        assertTrue(g1.within(PubId.makeGeoId(new PlaceLocation(1.00000001, 2.0000001, null, null, null))));
        assertFalse(g1.within(PubId.makeGeoId(new PlaceLocation(10.0, 20.0, null, null, null))));
    }

    @Test
    public void equalIconsHashAlike() {
        // The set lookup only finds a second, equal Icon if equal icons also have equal hash
        // codes.
        assertTrue(new HashSet<>(Collections.singleton(new Icon(Icon.Type.CAR))).contains(new Icon(Icon.Type.CAR)));
    }

    @Test
    public void timelineLeavesOutTheActionsAskedFor() {
        // The timeline is read with a signed-up user in place.
        UserProfile.createNewUser("12345678900", "u", "testUuid", "testToken");
        // Ten days in milliseconds, 864,000,000. The calls come at +1000 and +2000, both inside
        // the interval up to +3000, so only the type filter can drop one.
        long day = 10 * 24 * 60 * 60 * 1000L;
        AllDayEvents.getInstance().addEvent(new IncomingCallEvent(day + 1000, "5551234567"));
        AllDayEvents.getInstance().addEvent(new OutgoingCallEvent(day + 2000, "5557654321"));
        // The EnumSet names the types to leave out, so dropping incoming calls leaves just the
        // outgoing one.
        List<TimeLineEvent> events = TimeLineApiImpl.getInstance().getEventsInInterval(day, day + 3000,
                EnumSet.of(PubActions.Type.INCOMING_CALL), TimeLineApi.Verbosity.V_MAX);
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof OutgoingCallEvent);
    }

    @Test
    public void timelineIncognitoOutlivesTheProcess() {
        TimeLineApiImpl.getInstance().setTimeLineIncognito(true);
        // The rebuilt instance can only report incognito if the setting was stored, not just kept
        // in the old instance.
        ReflectionHelpers.setStaticField(TimeLineApiImpl.class, "instance", null);
        assertTrue(TimeLineApiImpl.getInstance().isTimeLineIncognito());
    }

    @Test
    public void profileChangedOfflineCrashesNoThread() throws Exception {
        UserProfile profile = UserProfile.createNewUser("12345678900", "u", "testUuid", "testToken");
        // The tag is the class name, so the log and crash checks look only at that class's own
        // threads; null means nothing crashed.
        assertNull(crashWhileOffline(() -> profile.updateProfile("v", new Icon(Icon.Type.MAN)), UserProfile.class.getName()));
    }

    @Test
    public void placeSavedOfflineCrashesNoThread() throws Exception {
        UserProfile.createNewUser("12345678900", "u", "testUuid", "testToken");
        Place place = new Place(new PlaceLocation(1.0, 2.0, null, null, null), "harbour", Utils.generateTempUuid(), "testUuid", false);
        // Saving a place goes through Controller.api() on a background thread; it must log that it
        // is offline instead of crashing.
        assertNull(crashWhileOffline(() -> Controller.api().allocateAndSaveNewPlace(place, "pier", place.getIcon(), false), Controller.class.getName()));
    }

    // Makes the change, then waits until the tag's background thread logs that the back end can't be had
    // (this machine has no route to those servers), or until a thread of the tag's class crashes; returns the crash.
    private static Throwable crashWhileOffline(Runnable change, String tag) throws InterruptedException {
        // An array, so the handler's lambda can write the crash it sees.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // A crash is recorded only if its stack has a frame whose class name starts with the
            // tag, so nested classes of that class also match.
            if (Arrays.stream(e.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(tag))) crash[0] = e;
        });
        change.run();
        // Polls up to 300 times at 100 ms, about 30 seconds. It stops early on a crash or on a log
        // line matching one of the four offline messages; with neither, it returns null when the
        // time runs out.
        for (int i = 0; i < 300 && crash[0] == null && ShadowLog.getLogsForTag(tag).stream().noneMatch(item ->
                item.msg.matches("Offline|Rest api is null|No network|Rest not connected")); i++) {
            Thread.sleep(100);
        }
        return crash[0];
    }
}
