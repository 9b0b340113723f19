package com.veldevel.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.TimeLine.Events.OutgoingCallEvent;
import com.veldevel.TimeLine.TimeLineApiImpl;

/**
 * Records each outgoing call as a timeline event holding the dialled number. It does nothing while
 * photosOnMapOnly is on.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Constants.photosOnMapOnly())return;
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // This is null when the broadcast carries no number, and the event then stores null.
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if(Utils.debugInstance())Toast.makeText(context, "Intent Received", Toast.LENGTH_LONG).show();
            TimeLineApiImpl.getInstance().addEvent(new OutgoingCallEvent(Utils.currentTimestamp(), phoneNumber));
        }
    }
}
