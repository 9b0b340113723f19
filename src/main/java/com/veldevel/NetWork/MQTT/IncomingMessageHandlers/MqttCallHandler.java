/*
 * Turns a JSON call payload from MQTT into a Call and rejects it if its destination is a user. If
 * the controller does not report it as blacklisted, it may start the classic phone ringer and then
 * issues a call notification.
 */
package com.veldevel.NetWork.MQTT.IncomingMessageHandlers;

import com.veldevel.Common.Assertions;
import com.veldevel.Entities.Call;
import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;
import com.veldevel.Services.ClassicPhoneRinger;
import com.veldevel.Services.NotificationHelper;
import com.veldevel.UberController.Controller;

public class MqttCallHandler implements CloudMqttSubscribeCB {

    private static MqttCallHandler instance;

    public static synchronized MqttCallHandler getInstance() {
        if (instance == null) {
            instance = new MqttCallHandler();
        }
        return instance;
    }

    @Override
    public synchronized void onMessageArrived (String jsonPayload) {
        Call incomingCall = Call.fromJson(jsonPayload);
        Assertions.assertNotNull(incomingCall, "Bad call from mqtt");

        Assertions.checkState(! incomingCall.getDestination().getId().isUser(), "Wrong call destination type");
        // A blacklisted call returns here, so it neither rings nor produces a notification.
        if (Controller.api().isBlacklisted(incomingCall)) {
            return;
        }

        // Ringing starts before the notification, and only when the ringer's own check accepts the
        // call.
        if (ClassicPhoneRinger.shouldRingClassicPhone(incomingCall)) {
            ClassicPhoneRinger.getInstance().startRinging();
        }

        NotificationHelper.issueCallNotification(incomingCall);
    }

    private MqttCallHandler() {
    }
}
