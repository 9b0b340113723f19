/*
 * Holds a time-limited location-sharing group: the participants with their acceptance flags, a
 * caption, the initiator and the creation and expiration times. The public constructor wraps each
 * user as a participant, accepts the initiator automatically and requires expiration after now.
 * canTrackEachOther then grants tracking only while the model has not expired and both users have
 * accepted; setUserAccepted changes a flag. Participant lookup is a linear scan by User.equals.
 */
package com.veldevel.Entities;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.BaseCommEntity;
import com.veldevel.Entities.Base.LocationSharingParticipant;
import com.veldevel.Entities.Pubs.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The per-user location-sharing model
 */
public class LocationSharingModel extends BaseCommEntity
{
    private List<LocationSharingParticipant> participants;
    private String caption;
    private User initiator;
    private long expirationTimestamp; // end of the valid period for the sharing
    private long creationTimestamp;

    public LocationSharingModel(List<User> allParticipants, String caption, User initiator, long expirationTimestamp) {

        participants = new ArrayList<>();
        for (User u : allParticipants) {
            // Acceptance uses u.equivalent(initiator), while later lookups match by equals; a
            // duplicate user in the list becomes two participants, and lookups find only the
            // first.
            participants.add(new LocationSharingParticipant(u, u.equivalent(initiator)));  // if the user is the initiator, the participant is automatically set to accepted
        }

        this.caption = caption;
        this.initiator = initiator;
        this.expirationTimestamp = expirationTimestamp;
        this.creationTimestamp = Utils.currentTimestamp();
        // creationTimestamp has just been set to now, so an expiration equal to or before the
        // current time fails this state check.
        Assertions.checkState(expirationTimestamp > creationTimestamp, "No valid period for location sharing");
    }

    public boolean canTrackEachOther(User u1, User u2) {
        boolean result = false;

        // Strictly before expiration: at the exact expiration time the result is already false.
        if (expirationTimestamp > Utils.currentTimestamp()) { // only before expiration
            LocationSharingParticipant cp1 = lookupByUser(u1);
            // A user who is not a participant gets null from the lookup and is treated like one
            // who has not accepted.
            if ((cp1 != null) && (cp1.getAccepted())) {
                LocationSharingParticipant cp2 = lookupByUser(u2);
                if ((cp2 != null) && (cp2.getAccepted())) {
                    result = true;
                }
            }
        }

        return result;
    }

    public void setUserAccepted(User user, boolean val) {
        LocationSharingParticipant lsp = lookupByUser(user);
        // The user must be a participant: lookupByUser returns null otherwise, and this call then
        // throws NullPointerException.
        lsp.setAccepted(val);
    }

    @Override
    public String toString() {
        String res = "name: " + caption + ", initiator: " + initiator.toString() + ", created: " + Utils.timestampToHumanReadableDateTime(creationTimestamp, false) + " expiration: " + Utils.timestampToHumanReadableDateTime(expirationTimestamp, false) + " participants: {";
        String delim = "";

        for (LocationSharingParticipant cp : participants) {
            res += (delim + cp.toString());
            delim = ", ";
        }

        res += "}";
        return res;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other != null) && (other instanceof LocationSharingModel)) {
            LocationSharingModel o = (LocationSharingModel) other;
            // Participant lists must match in order, because List.equals compares position by
            // position; the size check before it only exits early.
            if ((creationTimestamp == o.creationTimestamp) && (expirationTimestamp == o.expirationTimestamp) && caption.equals(o.caption) && initiator.equals(o.initiator) && (participants.size() == o.participants.size())
                    && participants.equals(o.participants)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Only the creation time is hashed, which stays consistent with equals since equal models
        // share it.
        return Objects.hashCode(creationTimestamp);
    }

    // ---------- static deserializers
    public static LocationSharingModel fromJson(String wire) {
        return (LocationSharingModel) BaseCommEntity.fromJson(wire);
    }

    //------- private methods -----------------
    private LocationSharingParticipant lookupByUser(User user) {
        Iterator<LocationSharingParticipant> iterator = participants.iterator();
        while (iterator.hasNext()) {
            LocationSharingParticipant participant = iterator.next();
            if (participant.getUser().equals(user)) {
                return participant;
            }
        }

        // Null means no participant matched.
        return null;
    }

    //------- private c'tor -----------------
    private LocationSharingModel(List<LocationSharingParticipant> participants, String caption, User initiator, long creationTs, long expirationTs) {
        // Takes both timestamps as given, without the expiration check or acceptance setup of the
        // public constructor.
        this.participants = participants;
        this.caption = caption;
        this.initiator = initiator;
        this.creationTimestamp = creationTs;
        this.expirationTimestamp = expirationTs;
    }
}
