/*
 * Records navigation toward a given pub as a PubEvent tagged NAVIGATE; equality also requires the
 * other object to be a NavigationEvent.
 */
package com.veldevel.TimeLine.Events;

import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.UI.Misc.PubActions;

public class NavigationEvent extends PubEvent {
    public NavigationEvent(long timestampInMs, PubId toPlace) {
        super(timestampInMs, toPlace, PubActions.Type.NAVIGATE);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) && object instanceof NavigationEvent;
    }
}
