package com.veldevel.NetWork.MQTT;

// Defines an extended interface that offers general MQTT functionality,
// and in addition support tetsting: connect, publish and subscribe onto
// an arbitrary MQTT client. Implemented to allow "messaging" between
// multiple devices / app users (for testing only) on the same phone
public interface CloudMqttAdapterTestingApi {
    public void connect(String clientId);
    public boolean isConnected(String clientId);
    public void disconnect(String clientId);
    public void subscribe(String clientId, String topic, CloudMqttSubscribeCB callBack);
    public void unsubscribeWithPrefix(String clientId, String prefix);
    public void publish(String clientId, String topic, String json);
}
