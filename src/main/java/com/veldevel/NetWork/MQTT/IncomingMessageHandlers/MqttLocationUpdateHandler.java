/*
 * Supplies one lazily created callback for location update payloads. Its onMessageArrived returns
 * without reading the payload, so messages routed here have no effect.
 */
package com.veldevel.NetWork.MQTT.IncomingMessageHandlers;

import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;

public class MqttLocationUpdateHandler implements CloudMqttSubscribeCB {
    private static MqttLocationUpdateHandler instance;

    public static synchronized MqttLocationUpdateHandler getInstance() {
        if (instance == null) {
            instance = new MqttLocationUpdateHandler();
        }
        return instance;
    }

    @Override
    public synchronized void onMessageArrived (String jsonPayload) {
    }

    private MqttLocationUpdateHandler() {
    }

}
