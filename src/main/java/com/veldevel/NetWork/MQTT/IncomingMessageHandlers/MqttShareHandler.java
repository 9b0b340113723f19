/*
 * Handles a shared-item payload from MQTT. It parses a SharePlaceIntent, checks that its
 * destination is equivalent to this device's own user, and posts a notification that opens
 * IncomingShareActivity and names the sender and the shared item.
 */
package com.veldevel.NetWork.MQTT.IncomingMessageHandlers;

import android.content.Intent;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;
import com.veldevel.Services.NotificationHelper;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Actions.Share.IncomingShareActivity;

public class MqttShareHandler implements CloudMqttSubscribeCB {
    private static MqttShareHandler instance;

    public static synchronized MqttShareHandler getInstance() {
        if (instance == null) {
            instance = new MqttShareHandler();
        }
        return instance;
    }

    @Override
    public synchronized void onMessageArrived (String jsonPayload) {
        SharePlaceIntent incomingShare = SharePlaceIntent.fromJson(jsonPayload);
        Assertions.assertNotNull(incomingShare, "Bad share intent from mqtt");
        Assertions.checkState(
                incomingShare.getDestination().equivalent(UserProfile.getInstance().myUser()),
                "Wrong share destination");

        Intent activityIntent = new Intent(App.getContext(), IncomingShareActivity.class);
        // The share is re-serialized to JSON and carried as a string extra under this key, so the
        // receiving activity has to use the same key to get it back.
        activityIntent.putExtra("IncomingShareActivity.SHARE_INTENT", incomingShare.toJson());

        String pubName = incomingShare.getSharedPub().getName();
        String contactName = incomingShare.getInitiatingUser().getName();
        // The sender's name forms the notification title and the shared item's name forms the
        // body.
        NotificationHelper.issueNotification(activityIntent, contactName + " shared an item:", pubName);
    }

    private MqttShareHandler() {
    }
}
