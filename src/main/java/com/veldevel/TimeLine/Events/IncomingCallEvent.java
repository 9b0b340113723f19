/*
 * Records a received phone call as a pub event: the raw caller string is reduced to a phone
 * number, wrapped as a user pub id and tagged with the INCOMING_CALL action.
 */
package com.veldevel.TimeLine.Events;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.UI.Misc.PubActions;

/**
 * Make sure there's such a pub in your DB.
 */
public class IncomingCallEvent extends PubEvent {

    public IncomingCallEvent(long timestampInMs, String callerNumber) {
        super(timestampInMs, PubId.makeUserId(Utils.extractPhoneNumberFromRawString(callerNumber)), PubActions.Type.INCOMING_CALL);
    }

    @Override
    public boolean equals(Object object) {
        // Beyond the inherited timestamp, pub id and action match, the other object must also be
        // an IncomingCallEvent.
        return super.equals(object) && object instanceof IncomingCallEvent;
    }
}
