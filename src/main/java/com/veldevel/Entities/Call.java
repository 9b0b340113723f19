/*
 * Records one call from a user to a pub at a fixed time, serialized through BaseCommEntity.
 * makeNew stamps the current time; equality needs user, pub and timestamp to match, and the hash
 * uses the timestamp only.
 */
package com.veldevel.Entities;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.BaseCommEntity;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.User;

import java.util.Objects;

/**
 * Call is a call from an initiating user to a destination pub.
 */
public class Call extends BaseCommEntity
{
    User initiatingUser;
    Pub destinationPub;
    long timeStamp;

    /**
     * The only public way to create a call; the constructor is protected.
     */
    public static Call makeNew(User initiatingUser, Pub destinationPlace) {
        return new Call(initiatingUser, destinationPlace, Utils.currentTimestamp());
    }

    // ------- public methods -----------------

    public long getTimestamp() {
        return timeStamp;
    }

    public User getInitiatingUser() {
        return initiatingUser;
    }

    public Pub getDestination() {
        return destinationPub;
    }


    @Override
    public String toString() {
        return "user: " + initiatingUser.toString() + ", pub: " + destinationPub.toString() + ", stamp: " + timeStamp;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Call) {
            Call otherCall = (Call) other;
            // Assumes initiatingUser and destinationPub are non-null on this instance; the other
            // call's fields are passed to their equals methods.
            if ((otherCall != null) && initiatingUser.equals(otherCall.initiatingUser) && destinationPub.equals(otherCall.destinationPub) &&
                    (timeStamp == otherCall.timeStamp)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal calls always share a timestamp; calls made in the
        // same time unit share a hash bucket.
        return Objects.hashCode(timeStamp);
    }


    // ----- deserializers

    public static Call fromJson(String wire) {
        // The cast throws ClassCastException if the decoded entity is not a Call.
        return (Call) BaseCommEntity.fromJson(wire);
    }

    public String getLuid(){
        // Local id from user id and time, for example uuid "u7" at 1500 gives "u7:1500"; two calls
        // by one user at the same timestamp get the same id.
        return initiatingUser.getUuid() + ":" + timeStamp;
    }

    // ------ Protected c'tor -----------------
    protected Call(User initiatingUser, Pub destinationPub, long timeStamp) {
        this.initiatingUser = initiatingUser;
        this.destinationPub = destinationPub;
        this.timeStamp = timeStamp;
    }

}
