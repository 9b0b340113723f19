/*
 * Records a user sharing a pub with another user, together with message content and a time,
 * serialized through BaseCommEntity. makeNew stamps the current time; the constructor keeps only
 * the destination user's PubId, not the User. Equality needs all five fields to match, and the
 * hash uses the timestamp only.
 */
package com.veldevel.Entities;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.BaseCommEntity;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;

import java.util.Objects;

/**
 * SharePlaceIntent is a pub shared by an initiating user with a destination user, along with a message.
 */
public class SharePlaceIntent extends BaseCommEntity
{
    User initiatingUser;
    /**
     * Only the id is kept, so the destination user's other data is not serialized with the intent.
     */
    PubId destination;

    Pub pub; // the shared pub
    MessageContent msg;
    long timeStamp;

    public static SharePlaceIntent makeNew(User initiatingUser, User destinationUser, Pub pub, MessageContent msg) {
        return new SharePlaceIntent(initiatingUser, destinationUser, pub, msg, Utils.currentTimestamp());
    }

    // ------- public methods -----------------

    public long getTimestamp() {
        return timeStamp;
    }

    public User getInitiatingUser() {
        return initiatingUser;
    }

    public PubId getDestination() {
        return destination;
    }

    public Pub getSharedPub() {
        return pub;
    }

    public MessageContent getMessageContent() {
        return msg;
    }

    @Override
    public String toString() {
        // Needs all object fields non-null, since toString is called on each.
        return "from user: " + initiatingUser.toString() + ", to user: " + destination.toString() + ", pub: " + pub.toString() + ", msg: " + msg.toString() + ", stamp: " + timeStamp;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof SharePlaceIntent) {
            SharePlaceIntent otherIntent = (SharePlaceIntent) other;
            // Destination is compared by PubId, so intents to the same user id match even if their
            // User objects differed; the fields of this instance must be non-null.
            if ((otherIntent != null) && initiatingUser.equals(otherIntent.initiatingUser) && destination.equals(otherIntent.destination) && pub.equals(otherIntent.pub) &&
                    msg.equals(otherIntent.msg) && (timeStamp == otherIntent.timeStamp)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal intents always share a timestamp.
        return Objects.hashCode(timeStamp);
    }


    // ----- deserializers

    public static SharePlaceIntent fromJson(String wire) {
        return (SharePlaceIntent) BaseCommEntity.fromJson(wire);
    }

    // ------ Protected c'tor -----------------
    protected SharePlaceIntent(User initiatingUser, User destination, Pub pub, MessageContent msg, long timeStamp) {
        this.initiatingUser = initiatingUser;
        // A null destination user throws NullPointerException here.
        this.destination = destination.getId();
        this.pub = pub;
        this.msg = msg;
        this.timeStamp = timeStamp;
    }
}
