package com.veldevel.Entities.Pubs;

public class User extends Pub {
    public User(String phoneNumber, String name, String uuid, Icon icon) {
        // The user's uuid is also its owner's uuid, and a User is never public.
        super(PubId.makeUserId(phoneNumber), name, icon, uuid, uuid, false);
    }
    
    public User(String phoneNumber, String name, String uuid) {
        super(PubId.makeUserId(phoneNumber), name, uuid, uuid, false);
    }

    public static User fromJson(String wire) {
        return (User) Pub.fromJson(wire);
    }
}
