/*
 * Runs a fixed sequence of self-checks over the app's entities and storage types, mostly JSON
 * round trips. In each round trip a value is serialized with toJson, parsed back with the matching
 * fromJson and compared with equals; other checks cover equality, equivalence, location proximity
 * and expiry rules. The static run method creates one instance and calls the private test methods
 * in order, chaining their booleans with short-circuit AND. Each failing check logs the case at
 * error level and returns false, while passing checks only emit info logs. The last step hands
 * over to the timeline tester, and its result becomes the final one.
 */
package com.veldevel.TestingAndMaintanance;

import android.location.Location;
import android.util.Log;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.BaseCommEntity;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Call;
import com.veldevel.Entities.LocationSharingModel;
import com.veldevel.Entities.Message;
import com.veldevel.Entities.PositionReport;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Landmark;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.PubDirectory;
import com.veldevel.Storage.PubDirectoryEntry;
import com.veldevel.Storage.Sighting;
import com.veldevel.Storage.SightingManager;
import com.veldevel.Storage.UserProfile;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;
import com.veldevel.TimeLine.TimeLineTester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// tests methods between modules
public class LocalLogicTester {
    /**
     * Log tag used by every message in this class; it is the fully qualified class name.
     */
    private static final String TAG = LocalLogicTester.class.getName();

    public LocalLogicTester() {
    }

    /**
     * Returns true only if every test passes. Because each line is written as overall && next
     * test, once a test returns false the remaining test methods are not called at all, so an
     * early failure hides the outcome of every later test.
     */
    public static boolean run() {
        boolean overall = true;
        LocalLogicTester t = new LocalLogicTester();
        overall = overall && t.testJsonSerialization();
        overall = overall && t.testLocationSharingModel();
        overall = overall && t.testPlaceId();
        overall = overall && t.testPlace();
        overall = overall && t.testUser();
        overall = overall && t.testCall();
        overall = overall && t.testSharePlaceIntent();
        overall = overall && t.testMessage();
        overall = overall && t.testPubEvent();
        overall = overall && t.testTimeLine();
        return overall;
    }

    /**
     * Checks that each serializable type survives toJson followed by its own fromJson and still
     * compares equal to the original. Each braced block covers one type family and returns false
     * on the first mismatch, so later blocks run only when all earlier ones pass. Mixing subtypes
     * in one array means the base-type fromJson must restore each concrete kind for equals to
     * hold.
     */
    private boolean testJsonSerialization() {
        {
            Log.i(TAG, "Json serialization of pub-ids array");

            // Four ids built by four different factory methods (user, beacon, geo and landmark),
            // all parsed back through the single PubId.fromJson.
            PubId[] pubIds = {
                    PubId.makeUserId("12345612345"),
                    PubId.makeBeaconId("rrr"),
                    PubId.makeGeoId(new PlaceLocation(0, 1, "Ddd", "ddd", "Fff")),
                    PubId.makeLandmarkId("SFO")
            };

            for (PubId p : pubIds) {
                String beJson = p.toJson();
                PubId beOther = PubId.fromJson(beJson);
                if (!p.equals(beOther)) {
                    Log.e(TAG, "Json serialization failed:\n" + p.toString() + "\n-vs-\n" + beOther.toString());
                    return false;
                }
            }
        }

        {
            Log.i(TAG, "Json serialization of pubs array");

            // A user, a beacon, a place and a landmark, all restored through Pub.fromJson, so the
            // parsed object must come back as the same subtype.
            Pub[] pubs = {
                    new User("12345678900", "u", "testUuid"),
                    new Beacon("p", "some place", "testUuid", "testOwnerUuid", false),
                    new Place(new PlaceLocation(0.1, 0.2, "str", "city", "country"), "some place", "testUuid", "testOwnerUuid", false),
                    new Landmark("SF", "some city", "testUuid", "testOwnerUuid", false),
            };

            for (Pub pub : pubs) {
                String beJson = pub.toJson();
                Pub beOther = Pub.fromJson(beJson);
                if (!pub.equals(beOther)) {
                    Log.e(TAG, "Json serialization failed:\n" + pub.toString() + "\n-vs-\n" + beOther.toString());
                    return false;
                }
            }
        }

        {
            Log.i(TAG, "Json serialization of base-entity array");

            // Covers a call, a location-sharing model, messages addressed to a user and to a
            // beacon, a position report and a share intent, all parsed back through
            // BaseCommEntity.fromJson.
            BaseCommEntity[] baseEntities = {
                    Call.makeNew(new User("12345678901", "u", "testUuid"), new Beacon("SF:55", "n", new Icon(Icon.Type.GIRL), "u", "oy", false)),
                    new LocationSharingModel(Arrays.asList(new User("12345678903", "u", "testUuid"), new User("12345678904", "u", "testUuid")), "cap", new User("12345678905", "u", "testUuid"), Utils.currentTimestamp() + 1000),
                    Message.makeNew(new User("12345678900", "u", "testUuid"), new User("12345678901", "u", "testUuid"), MessageContent.makeNew("hi")),
                    Message.makeNew(new User("12345678900", "u", "testUuid"), new Beacon("there", "n", new Icon(Icon.Type.GIRL), "u", "oy", false), MessageContent.makeNew("ho")),
                    new PositionReport(-1.2, 4.5, Utils.currentTimestamp(), "there"),
                    SharePlaceIntent.makeNew(new User("12345678900", "u", "testUuid"), new User("12345678901", "u", "testUuid"), new Beacon("p", "some place", "testUuid", "testUuid", false), MessageContent.makeNew("share"))
            };

            for (BaseCommEntity be : baseEntities) {
                String beJson = be.toJson();
                BaseCommEntity beOther = BaseCommEntity.fromJson(beJson);
                if (!be.equals(beOther)) {
                    Log.e(TAG, "Json serialization failed:\n" + be.toString() + "\n-vs-\n" + beOther.toString());
                    return false;
                }
            }
        }

        {
            Log.i(TAG, "Json serialization of pubdirectoryentry");
            PubDirectoryEntry pbe = new PubDirectoryEntry(new Beacon("p", "some place", "testUuid", "testUuid", false), false);
            String pbeJason = pbe.toJson();
            if (!pbe.equals(PubDirectoryEntry.fromJson(pbeJason))) {
                Log.e(TAG, "Json serialization failed:\n" + pbeJason);
                return false;
            }
        }

        {
            Log.i(TAG, "Json serialization of pubdirectory");
            // Round-trips a directory holding two beacons; the next block repeats this with two
            // users, so both pub kinds are checked inside a directory.
            PubDirectory pb = new PubDirectory();
            pb.addNewPub(new Beacon("i", "place1", "testUuid", "testUuid", false));
            pb.addNewPub(new Beacon("ii", "place2", "testUuid", "testUuid", false));
            if (!pb.equals(PubDirectory.fromJson(pb.toJson()))) {
                Log.e(TAG, "Json serialization failed:\n" + pb.toJson());
                return false;
            }
        }

        {
            Log.i(TAG, "Json serialization of pubdirectory with users");
            PubDirectory cb = new PubDirectory();
            cb.addNewPub(new User("12345678900", "u", "testUuid"));
            cb.addNewPub(new User("12345678901", "u", "testUuid"));

            if (!cb.equals(PubDirectory.fromJson(cb.toJson()))) {
                Log.e(TAG, "Json serialization failed:\n" + cb.toJson());
                return false;
            }
        }

        {
            Log.i(TAG, "Json serialization of sightings");
            // A single sighting is round-tripped on its own before the manager that holds
            // sightings is checked.
            Sighting s = new Sighting("mac", -30, 42);
            String sJason = s.toJson();
            if (!s.equals(Sighting.fromJson(sJason))) {
                Log.e(TAG, "Json serialization failed:\n" + sJason);
                return false;
            }
            // The manager comes from getInstanceForTesting and is fed two entries mapping
            // identifiers to negative integers before being serialized, so the round trip covers a
            // non-empty state.
            SightingManager sm = SightingManager.getInstanceForTesting();
            Map<String, Integer> sightings = new HashMap<>();
            sightings.put("mac1", -10);
            sightings.put("mac2", -20);
            sm.pushBeaconSightings(sightings);
            // The returned ids are discarded; the call is made before toJson, so the compared
            // state is the one left after it.
            sm.getNearbyBeaconIds();
            String smJason = sm.toJson();
            if (!sm.equals(SightingManager.fromJson(smJason))) {
                Log.e(TAG, "Json serialization failed:\n" + smJason);
                return false;
            }
        }

        {
            // The event is parsed through TimeLineEvent.fromJson, so it must come back as a
            // PubEvent with the same fields for equals to pass.
            TimeLineEvent tle = new PubEvent(0, PubId.makeBeaconId("123"));
            if (!tle.equals(TimeLineEvent.fromJson(tle.toJson()))) {
                Log.e(TAG, "Json serialization failed:\n" + tle.toJson());
                return false;
            }
        }

        return true;
    }

    /**
     * Checks geo, landmark and beacon ids: each must equal its own parsed JSON and differ from a
     * second id of the same kind, and geo ids are also checked for the within relation.
     */
    private boolean testPlaceId() {
        Location loc1 = new Location("");
        loc1.setLatitude(1.0);
        loc1.setLongitude(2.0);
        Location loc2 = new Location("");
        loc2.setLatitude(10.0);
        loc2.setLongitude(20.0);
        // Locations are built from android.location.Location with an empty provider name, only
        // latitude and longitude set, and null passed as the second PlaceLocation argument.
        PubId g1 = PubId.makeGeoId(new PlaceLocation(loc1, null));
        PubId g2 = PubId.makeGeoId(new PlaceLocation(loc2, null));

        String wire = g1.toJson();
        if (!g1.equals(PubId.fromJson(wire)) || g2.equals(PubId.fromJson(wire))) {
            Log.e(TAG, "PlaceId geo serialization failed");
            return false;
        }

        // Points at (1, 2) and (10, 20) are about 9 and 18 degrees apart, so within must be false.
        if (g1.within(g2)) {
            Log.e(TAG, "PlaceId not within test failed");
            return false;
        }

        // This point differs from (1, 2) by 0.00000001 in latitude and 0.0000001 in longitude, so
        // the test requires within to treat such tiny offsets as the same place.
        Location loc3 = new Location("");
        loc3.setLatitude(1.00000001);
        loc3.setLongitude(2.0000001);
        PubId g3 = PubId.makeGeoId(new PlaceLocation(loc3, null));
        if (!g1.within(g3)) {
            Log.e(TAG, "PlaceId within test failed");
            return false;
        }

        PubId f1 = PubId.makeLandmarkId("f1");
        PubId f2 = PubId.makeLandmarkId("f2");
        wire = f1.toJson();
        if (!f1.equals(PubId.fromJson(wire)) || f2.equals(PubId.fromJson(wire))) {
            Log.e(TAG, "PlaceId feature serialization failed");
            return false;
        }

        PubId b1 = PubId.makeBeaconId("123");
        PubId b2 = PubId.makeBeaconId("321");
        wire = b1.toJson();
        if (!b1.equals(PubId.fromJson(wire)) || b2.equals(PubId.fromJson(wire))) {
            Log.e(TAG, "PlaceId beacon serialization failed");
            return false;
        }

        return true;
    }

    /**
     * Checks that Beacon equivalence follows the first constructor argument, which the log
     * messages call the place id, and ignores the name. pU and pC share "1,2;3" with different
     * names and must be equivalent; pOtherId with "12;3" must not be.
     */
    private boolean testPlace() {
        Pub pU = new Beacon("1,2;3", "some, place", "testUuid", "testUuid", false);
        Pub pC = new Beacon("1,2;3", "some other name, same place", "testUuid", "testUuid", false);
        Pub pOtherId = new Beacon("12;3", "some other name, same place", "testUuid", "testUuid", false);

        // Compares JSON text rather than objects: serializing the parsed copy must yield exactly
        // the same string, which also exercises the commas and semicolon in the id and name.
        if (!pU.toJson().equals(Pub.fromJson(pU.toJson()).toJson())) {
            Log.e(TAG, "Place serialization failed");
            return false;
        }

        if (!pU.equivalent(pC)) {
            Log.e(TAG, "Place equality failed - same placeid should imply same place");
            return false;
        }

        if (pOtherId.equivalent(pC)) {
            Log.e(TAG, "Place equality failed - diff placeid should imply diff place");
            return false;
        }

        return true;
    }

    /**
     * Two users differing only in the first argument must be unequal, and a user must equal its
     * own parsed JSON.
     */
    private boolean testUser() {
        User u1 = new User("12345678900", "testUuid", "u");
        User u2 = new User("12345678901", "testUuid", "u");

        if (u1.equals(u2)) {
            Log.e(TAG, "User equality failed");
            return false;
        }

        if (!u1.equals(User.fromJson(u1.toJson()))) {
            Log.e(TAG, "User serialization failed");
            return false;
        }

        return true;
    }

    /**
     * A call from a user to a beacon must round-trip through JSON. A second call with the same
     * user and beacon, made after a 100 ms pause, must then compare unequal, so equality depends
     * on when the call was made and not only on its parties.
     */
    private boolean testCall() {
        User iD = new User("12345678900", "testUuid", "u");
        Pub p = new Beacon(",destination,bla;haha", "n", new Icon(Icon.Type.GIRL), "u", "oy", false);

        Call cNow = Call.makeNew(iD, p);
        if (!cNow.equals(Call.fromJson(cNow.toJson()))) {
            Log.e(TAG, "Call to place serialization test failed");
            return false;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Call cLater = Call.makeNew(iD, p);
        if (cNow.equals(cLater)) {
            Log.e(TAG, "Call equality failed");
            return false;
        }

        return true;
    }

    /**
     * Same pattern as testCall. The intent, whose message contains commas, a semicolon and a
     * newline, must round-trip, and an identical intent created 100 ms later must differ; the log
     * message attributes that difference to timestamping.
     */
    private boolean testSharePlaceIntent() {
        User u1 = new User("12345678901", "testUuid", "u");
        User u2 = new User("12345678902", "testUuid", "u");
        Pub p = new Beacon("1,2;3", "some, place", "testUuid", "testUuid", false);
        SharePlaceIntent spi = SharePlaceIntent.makeNew(u1, u2, p, MessageContent.makeNew("hi! ma, kore?\n ok;"));
        if (!spi.equals(SharePlaceIntent.fromJson(spi.toJson()))) {
            Log.e(TAG, "SharePlaceIntent serialization failed");
            return false;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SharePlaceIntent spiLater = SharePlaceIntent.makeNew(u1, u2, p, MessageContent.makeNew("hi! ma, kore?\n ok;"));
        if (spi.equals(spiLater)) {
            Log.e(TAG, "SharePlaceIntent timestamping failed");
            return false;
        }

        return true;
    }

    /**
     * Builds messages to a user and to a beacon with the same sender and content, and checks that
     * each round-trips. It then checks that the parsed beacon message is not equal to the user
     * message, so the recipient takes part in equality.
     */
    private boolean testMessage() {
        MessageContent mc = MessageContent.makeNew("hi, ma kore? ok; \n bye");
        User iU = new User("12345678900", "testUuid", "u");
        User iD = new User("12345678901", "testUuid", "u");
        Message m = Message.makeNew(iU, iD, mc);
        if (!m.equals(Message.fromJson(m.toJson()))) {
            Log.e(TAG, "Message to user serialization test failed");
            return false;
        }

        Pub p = new Beacon(",destination,bla;haha", "n", new Icon(Icon.Type.GIRL), "u", "oy", false);
        Message mp = Message.makeNew(iU, p, mc);
        if (!mp.equals(Message.fromJson(mp.toJson()))) {
            Log.e(TAG, "Message to place serialization test failed");
            return false;
        }

        if (m.equals(Message.fromJson(mp.toJson()))) {
            Log.e(TAG, "Message wtf?");
            return false;
        }

        return true;
    }

    private boolean testLocationSharingModel() {
        // u1 is the profile's own user and is also passed as the third constructor argument; the
        // expiry argument is the current timestamp plus 1000.
        User u1 = UserProfile.getInstance().myUser();
        User u2 = new User("12345678900", "testUuid", "u");
        List<User> participants = new ArrayList<>();
        participants.add(u1);
        participants.add(u2);

        LocationSharingModel lsm = new LocationSharingModel(participants, "test",
                u1, Utils.currentTimestamp() + 1000);

        // Before u2 has accepted, the pair must not be able to track each other.
        if (lsm.canTrackEachOther(u1, u2)) {
            Log.e(TAG, "tracking should not be allowed");
            return false;
        }

        // After u2's acceptance, tracking must be allowed while the expiry is still ahead.
        lsm.setUserAccepted(u2, true);

        if (!lsm.canTrackEachOther(u1, u2)) {
            Log.e(TAG, "tracking should be allowed");
            return false;
        }

        try {
            // The test requires tracking to be refused after a 1001 ms pause, one more than the
            // 1000 added to the expiry at construction.
            Thread.sleep(1001);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (lsm.canTrackEachOther(u1, u2)) {
            Log.e(TAG, "expiration test failed");
            return false;
        }

        // Serialization is checked last, on the model that now holds the acceptance and has
        // expired.
        String wire = lsm.toJson();
        LocationSharingModel lsmCopy = LocationSharingModel.fromJson(wire);

        if (!lsm.equals(lsmCopy)) {
            Log.e(TAG, "serialization failed:\n" + lsm.toString() + "\nvs\n" + lsmCopy.toString());
            return false;
        }
        return true;
    }

    private boolean testPubEvent() {
        // Events with the same first argument but different beacon ids must be unequal, and an
        // event must equal itself.
        PubEvent pe0 = new PubEvent(0, PubId.makeBeaconId("123"));
        PubEvent pe1 = new PubEvent(0, PubId.makeBeaconId("456"));

        if (pe0.equals(pe1) || !pe0.equals(pe0)) {
            Log.e(TAG, "PlaceEvent equals failed");
            return false;
        }

        // Make sure the after-deserialization objects are still equal...
        if (!pe0.equals(TimeLineEvent.fromJson(pe0.toJson()))) {
            Log.e(TAG, "PlaceEvent serialization failed");
            return false;
        }

        return true;
    }

    /**
     * Delegates to TimeLineTester; as the last step of run, its result is returned unchanged.
     */
    private boolean testTimeLine() {
        TimeLineTester timeLineTester = new TimeLineTester();
        return timeLineTester.test();
    }
}
