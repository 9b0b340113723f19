/*
 * A Pub tied to a geographic location. Two constructors derive its id from a PlaceLocation with
 * PubId.makeGeoId; the third takes a ready PubId and checks that it is a geo-location id.
 */
package com.veldevel.Entities.Pubs;

import com.veldevel.Common.Assertions;
import com.veldevel.Services.Location.PlaceLocation;

public class Place extends Pub {
    public Place(PlaceLocation pl, String name, Icon icon, String uuid, String ownerUuid, boolean isPublic) {
        super(PubId.makeGeoId(pl), name, icon, uuid, ownerUuid, isPublic);
    }

    public Place(PlaceLocation pl, String name, String uuid, String ownerUuid, boolean isPublic) {
        super(PubId.makeGeoId(pl), name, uuid, ownerUuid, isPublic);
    }

    public Place(PubId pId, String name, Icon icon, String uuid, String ownerUuid, boolean isPublic) {
        super(pId, name, icon, uuid, ownerUuid, isPublic);
        // The check follows super(...) because Java requires the superclass constructor call to
        // come first.
        Assertions.checkState(pId.isGeoLocation(), "Not a place");
    }

    public static Place fromJson(String wire) {
        return (Place) Pub.fromJson(wire);
    }
}
