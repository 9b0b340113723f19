/*
 * Marks saving a pub as a PubEvent with the SAVE action; equality checks the PubSaveEvent type
 * first, then applies the inherited timestamp, pub and action comparison.
 */
package com.veldevel.TimeLine.Events;

import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.UI.Misc.PubActions;

public class PubSaveEvent extends PubEvent {
    public PubSaveEvent(long timestampInMs, PubId savePubId) {
        super(timestampInMs, savePubId, PubActions.Type.SAVE);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof PubSaveEvent && super.equals(object);
    }
}
