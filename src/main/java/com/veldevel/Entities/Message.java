/*
 * Carries one message from a user to a pub with its content and time, serialized through
 * BaseCommEntity. makeNew stamps the current time; the constructor requires a non-null
 * destination. Equality compares user, destination and content null-tolerantly plus the exact
 * timestamp, and the hash uses the timestamp only, so equal messages always hash the same.
 */
package com.veldevel.Entities;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.BaseCommEntity;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.User;

import java.util.Objects;

/**
 * Message is a communication from an initiating user to a destination pub.
 */
public class Message extends BaseCommEntity
{
    User initiatingUser;
    Pub destination;

    MessageContent msg;
    long timeStamp;

    public static Message makeNew(User initiatingUser, Pub destination, MessageContent msg) {
        return new Message(initiatingUser, destination, msg, Utils.currentTimestamp());
    }

    // ------- public methods -----------------

    public long getTimestamp() {
        return timeStamp;
    }

    /**
     * The boxed argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setTimestamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public User getInitiatingUser() {
        return initiatingUser;
    }

    public Pub getDestination() {
        return destination;
    }

    public MessageContent getMessageContent() {
        return msg;
    }

    @Override
    public String toString() {
        // Needs non-null user and content as well as destination, since toString is called on
        // each.
        return "from user: " + initiatingUser.toString() + " to " + destination.toString() + ", msg: " + msg.toString() + ", stamp: " + Utils.timestampToHumanReadableDateTime(timeStamp, false);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Message) {
            Message otherMsg = (Message) other;
            // User, destination and content compare null-tolerantly.
            if ((otherMsg != null) && Objects.equals(initiatingUser, otherMsg.initiatingUser) && Objects.equals(otherMsg.destination, destination) && Objects.equals(otherMsg.msg, msg) &&
                    (timeStamp == otherMsg.timeStamp)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal messages always have the same timestamp.
        return Objects.hashCode(timeStamp);
    }


    // ----- deserializers

    public static Message fromJson(String wire) {
        // Throws ClassCastException if the decoded entity is not a Message.
        return (Message) BaseCommEntity.fromJson(wire);
    }

    // ------ Protected c'tor -----------------
    protected Message(User initiatingUser, Pub destination, MessageContent msg, long timeStamp) {
        // Only the destination is checked here; user and content may be null, which equals
        // tolerates.
        Assertions.checkState(destination != null, "Message destination is null");
        this.initiatingUser = initiatingUser;
        this.destination = destination;
        this.msg = msg;
        this.timeStamp = timeStamp;
    }

}
