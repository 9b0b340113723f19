/*
 * A Pub identified by a landmark name through PubId.makeLandmarkId, with customName passed to Pub
 * as its name. fromJson casts the result of Pub.fromJson.
 */
package com.veldevel.Entities.Pubs;

public class Landmark extends Pub {
    public Landmark(String landmarkName, String customName, Icon icon, String uuid, String ownerUuid, boolean isPublic) {
        super(PubId.makeLandmarkId(landmarkName), customName, icon, uuid, ownerUuid, isPublic);
    }

    public Landmark(String landmarkName, String customName, String uuid, String ownerUuid, boolean isPublic) {
        super(PubId.makeLandmarkId(landmarkName), customName, uuid, ownerUuid, isPublic);
    }

    public static Landmark fromJson(String wire) {
        return (Landmark) Pub.fromJson(wire);
    }
}
