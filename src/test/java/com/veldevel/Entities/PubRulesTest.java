package com.veldevel.Entities;

import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.Landmark;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.PubDirectoryEntry;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.Events.TimeLineEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// The rules that TestingAndMaintanance/LocalLogicTester and TimeLine/TimeLineTester state for pubs and their ids.
@RunWith(RobolectricTestRunner.class)
public class PubRulesTest {
    @Test
    public void pubsAndPubIdsKeepTheirRules() {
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
            PubDirectoryEntry entry = new PubDirectoryEntry(pub, false);
            assertEquals(entry, PubDirectoryEntry.fromJson(entry.toJson()));
            assertEquals(pub.getClass(), PubDirectoryEntry.fromJson(entry.toJson()).getPub().getClass());
        }
        Call call = Call.makeNew((User) pubs[0], pubs[1]);
        assertEquals(call, Call.fromJson(call.toJson()));
        TimeLineEvent event = new PubEvent(0, PubId.makeBeaconId("123"));
        assertEquals(event, TimeLineEvent.fromJson(event.toJson()));

        // Ids are values; pubs with one id are equivalent whatever their names, users with two numbers differ.
        PubId beaconId = PubId.makeBeaconId("123");
        assertEquals(beaconId, PubId.fromJson(beaconId.toJson()));
        assertNotEquals(beaconId, PubId.makeBeaconId("321"));
        assertNotEquals(beaconId, PubId.makeUserId("123"));
        assertTrue(pubs[1].equivalent(new Beacon("1,2;3", "some other name", "testUuid", "testUuid", false)));
        assertFalse(pubs[1].equivalent(new Beacon("12;3", "some, place", "testUuid", "testOwnerUuid", false)));
        assertNotEquals(pubs[0], new User("12345678901", "u", "testUuid"));

        // A hair apart is within; nine degrees apart is not.
        PubId g1 = PubId.makeGeoId(new PlaceLocation(1.0, 2.0, null, null, null));
        assertEquals(g1, PubId.fromJson(g1.toJson()));
        assertTrue(g1.within(PubId.makeGeoId(new PlaceLocation(1.00000001, 2.0000001, null, null, null))));
        assertFalse(g1.within(PubId.makeGeoId(new PlaceLocation(10.0, 20.0, null, null, null))));
    }
}
