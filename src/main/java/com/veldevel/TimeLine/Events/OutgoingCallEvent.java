/*
 * Records a placed phone call as a pub event: the dialed string is reduced to a phone number,
 * wrapped as a user pub id and tagged OUTGOING_CALL.
 */
package com.veldevel.TimeLine.Events;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.UI.Misc.PubActions;

public class OutgoingCallEvent extends PubEvent {
    public OutgoingCallEvent(long timestampInMs, String calledNumber) {
        super(timestampInMs, PubId.makeUserId(Utils.extractPhoneNumberFromRawString(calledNumber)), PubActions.Type.OUTGOING_CALL);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) && object instanceof OutgoingCallEvent;
    }
}
