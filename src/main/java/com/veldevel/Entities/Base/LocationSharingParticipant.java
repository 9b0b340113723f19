/*
 * Pairs a User with a flag saying whether that user has accepted location sharing. The user is
 * fixed at construction, while the flag can change through setAccepted.
 */
package com.veldevel.Entities.Base;

import com.veldevel.Entities.Pubs.User;

import java.util.Objects;

/**
 * a wrapper of a User with the added param of accepted flag
 */
public class LocationSharingParticipant {
    private User user;
    private boolean accepted;

    public LocationSharingParticipant(User user, boolean accepted) {
        this.user = user;
        this.accepted = accepted;
    }

    public User getUser() {
        return user;
    }

    public boolean getAccepted() {
        return this.accepted;
    }

    public void setAccepted(boolean accept) {
        this.accepted = accept;
    }
    // toString == user and accepted flag
    public String toString() {
        // Renders as the user's text followed by "/a" when accepted or "/n" when not.
        return user.toString() + "/" + ((accepted) ? "a" : "n");
    }

    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (other != null && other instanceof LocationSharingParticipant) {
            LocationSharingParticipant otherParticipant = (LocationSharingParticipant) other;
            if (otherParticipant.user.equals(this.user) && otherParticipant.accepted == this.accepted)
                ret = true;
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes on the user alone. Participants that are equal share both user and flag, so their
        // hashes still match even though the flag is ignored here.
        return Objects.hashCode(this.user);
    }
}
