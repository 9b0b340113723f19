/*
 * Parses a JSON personal message from MQTT and requires its destination to be a user. It then
 * either posts a notification for the chat with the sender or, when NotificationHelper declines to
 * notify for that sender, only plays a gentle beep.
 */
package com.veldevel.NetWork.MQTT.IncomingMessageHandlers;

import android.content.Intent;

import com.veldevel.Common.Assertions;
import com.veldevel.Entities.Message;
import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;
import com.veldevel.Services.NotificationHelper;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Actions.Chat.ChatController;

public class MqttPersonalMessageHandler implements CloudMqttSubscribeCB {
    private static MqttPersonalMessageHandler instance;

    public static synchronized MqttPersonalMessageHandler getInstance() {
        if (instance == null) {
            instance = new MqttPersonalMessageHandler();
        }
        return instance;
    }

    @Override
    public synchronized void onMessageArrived (String jsonPayload) {
        Message incomingMsg = Message.fromJson(jsonPayload);
        Assertions.assertNotNull(incomingMsg, "Bad personal message from mqtt");

        Assertions.checkState(incomingMsg.getDestination().getId().isUser(), "Wrong message destination");
        // The decision is made from the initiating user. On the notify branch, the destination's
        // phone number must also match the device's own number from UserProfile.
        if (NotificationHelper.shouldNotifyAboutChatForPub(incomingMsg.getInitiatingUser())) {
            Assertions.checkState(
                    UserProfile.getInstance().myNumber().equals(incomingMsg.getDestination().getId().getPhoneNumber()),
                    "Wrong incoming msg");
            // The chat intent is keyed to the sender's id rather than to the destination, which is
            // this user.
            Intent activityIntent = ChatController.getChatFragmentIntent(incomingMsg.getInitiatingUser().getId());
            NotificationHelper.issueNotification(activityIntent, "New personal message", "from " + incomingMsg.getInitiatingUser().getName());
        } else {
            NotificationHelper.gentleBeep();
        }
    }

    private MqttPersonalMessageHandler() {
    }

}
