/*
 * Parses a JSON group message from MQTT, requires a non-user destination, and asks
 * NotificationHelper whether that destination warrants a full notification. If it does, it builds
 * an intent for the destination's chat, looks up the destination's display name through the
 * controller, and issues a notification titled with that name and the sender's name. Otherwise it
 * falls back to a gentle beep.
 */
package com.veldevel.NetWork.MQTT.IncomingMessageHandlers;

import android.content.Intent;

import com.veldevel.Common.Assertions;
import com.veldevel.Entities.Message;
import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;
import com.veldevel.Services.NotificationHelper;
import com.veldevel.UI.Actions.Chat.ChatController;
import com.veldevel.UberController.Controller;

/**
 * Handles incoming group messages. Notifies about new messages(beep notification, or activity notification)
 */
public class MqttPublicMessageHandler implements CloudMqttSubscribeCB {
    /**
     * Created lazily under the class lock in getInstance. Because onMessageArrived is also
     * synchronized, payloads are handled one at a time.
     */
    private static MqttPublicMessageHandler instance;

    public static synchronized MqttPublicMessageHandler getInstance() {
        if (instance == null) {
            instance = new MqttPublicMessageHandler();
        }
        return instance;
    }

    @Override
    public synchronized void onMessageArrived (String jsonPayload) {
        Message incomingMsg = Message.fromJson(jsonPayload);
        Assertions.assertNotNull(incomingMsg, "Bad group message from mqtt");
        
        Assertions.checkState(!incomingMsg.getDestination().getId().isUser(), "Wrong message destination");
        if (NotificationHelper.shouldNotifyAboutChatForPub(incomingMsg.getDestination())) {
            Intent activityIntent = ChatController.getChatFragmentIntent(incomingMsg.getDestination().getId());
            String destinationPlaceName = Controller.api().lookupNameById(incomingMsg.getDestination().getId());
            String contactName = incomingMsg.getInitiatingUser().getName();
            NotificationHelper.issueNotification(activityIntent, "New message @ " + destinationPlaceName, "from " + contactName);
        } else {
            NotificationHelper.gentleBeep();
        }
    }

    private MqttPublicMessageHandler() {
    }
}
