/*
 * A Pub whose id is built from a MAC address through PubId.makeBeaconId. fromJson decodes through
 * Pub.fromJson and casts, so a wire string holding another Pub subtype fails with
 * ClassCastException.
 */
package com.veldevel.Entities.Pubs;

public class Beacon extends Pub {
    public Beacon(String mac, String name, Icon icon, String uuid, String ownerUuid, boolean isPublic) {
        super(PubId.makeBeaconId(mac), name, icon, uuid, ownerUuid, isPublic);
    }

    public Beacon(String mac, String name, String uuid, String ownerUuid, boolean isPublic) {
        super(PubId.makeBeaconId(mac), name, uuid, ownerUuid, isPublic);
    }

    public static Beacon fromJson(String wire) {
        return (Beacon) Pub.fromJson(wire);
    }
}
