/*
 * A timeline event tied to a pub, identified by a PubId and an action type that defaults to
 * physical presence. Coordinates, caption and icon come from the pub id itself when it is a geo
 * location, or else from a lookup of the user's stored pub through the Controller API. A tap opens
 * the stored pub in ForkingActivity, dials for call events, builds a temporary Place for unknown
 * geo ids, or otherwise shows a toast. Equality requires the same timestamp, pub id and action.
 */
package com.veldevel.TimeLine.Events;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Actions.Call.Dialer;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UI.Misc.DrawableFactory;
import com.veldevel.UI.Misc.PubActions;
import com.veldevel.UberController.Controller;

public class PubEvent extends TimeLineEvent {
    protected PubId pubId;
    protected PubActions.Type actionType;

    public PubEvent(long enterTimeStampInMs, PubId pubId) {
        // Events built without an action are treated as the user being physically at the pub.
        this (enterTimeStampInMs, pubId, PubActions.Type.PHYSICAL_PRESENCE);
    }

    public PubEvent(long timeStampInMs, PubId pubId, PubActions.Type pubAction) {
        super(timeStampInMs);
        this.pubId = pubId;
        this.actionType = pubAction;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && pubId != null && actionType != null;
    }

    public String toString() {
        // Reads pubId directly, so this expects a non-null pubId, as isValid checks.
        return super.toString() + " PubEvent pubId:" + pubId.toString() + ", action: " + actionType + " }";
    }

    public boolean equals(Object object) {
        // Action types are compared with ==, which works as an enum identity check.
        return super.equals(object) && object instanceof PubEvent && ((PubEvent) object).pubId.equals(pubId) && ((PubEvent)object).actionType == actionType;
    }


    public PubId getPubId() {
        return pubId;
    }

    public PubActions.Type getActionType() {
        return actionType;
    }

    @Override
    public String getCaption() {
        return Controller.api().lookupNameById(pubId);
    }

    @Override
    public Double latitude() {
        // Geo ids carry their own coordinates; other ids need a stored pub, and when none is found
        // the result is null, which also makes getLocationInfo return null.
        if (pubId.isGeoLocation()) {
            return pubId.getLat();
        } else {
            Pub p = Controller.api().lookupPersonalPubById(pubId, true);
            return (p == null ? null : p.latitude());
        }
    }

    @Override
    public Double longitude() {
        if (pubId.isGeoLocation()) {
            return pubId.getLng();
        } else {
            Pub p = Controller.api().lookupPersonalPubById(pubId, true);
            return p == null ? null : p.longitude();
        }
    }

    @Override
    public void onClicked(Context caller) {
        // Order matters: a stored pub wins even for call events, and dialing only happens when no
        // stored pub matches the id.
        Pub pub = Controller.api().lookupPersonalPubById(pubId, true);
        if (pub != null) {
            Intent intent = new Intent(caller, ForkingActivity.class);
            intent.putExtra(ForkingActivity.PUB, pub.toJson());
            caller.startActivity(intent);
        } else if (getActionType() == PubActions.Type.INCOMING_CALL || getActionType() == PubActions.Type.OUTGOING_CALL) {
            Dialer.makeCall(pubId.getPhoneNumber());
        } else {
            if (pubId.isGeoLocation()) {
                // Wraps an unsaved geo id in a Place with a temporary uuid and the current
                // profile's database uuid, so ForkingActivity can show a location that was never
                // saved.
                Pub newPub = new Place(pubId, pubId.details(), new Icon(Icon.Type.LOCATION), Utils.generateTempUuid(), UserProfile.getInstance().getDbUuid(), false);
                Intent intent = new Intent(caller, ForkingActivity.class);
                intent.putExtra(ForkingActivity.PUB, newPub.toJson());
                caller.startActivity(intent);
            } else {
                Toast toast = Toast.makeText(caller, "Creating new entity from timeline - coming soon..", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public Drawable getDrawable() {
        return DrawableFactory.getDrawableWithAction(fetchIcon(), actionType);
    }

    protected Icon fetchIcon() {
        Pub p = Controller.api().lookupPersonalPubById(pubId, true);
        // Without a stored pub, the icon is inferred from the pub id alone.
        return p == null ? Icon.guessIcon(pubId) : p.getIcon();
    }
}
