/*
 * Receives the decoded payload of each message arriving on a subscribed topic.
 */
package com.veldevel.NetWork.MQTT;

public interface CloudMqttSubscribeCB {
    public void onMessageArrived(String json);
}
