package com.veldevel.NetWork.MQTT;

// Defines general API for MQTT operation. Used by all operational components
// (UX, Network, CS)
public interface CloudMqttAdapterApi {
    // Connect to cs MQTT system
    void connect();

    // Check if cs mqtt system is available. Used by operational
    // components to avoid knowledge factory transfer if cs is not function,
    public boolean isConnected();

    // Services related topics - see documentation of general topics
    public void publish(String topic, String json);
    // Register and subscribe to all legal cs topics relevant for the
    // account. Should be called in cases where app was restarted and
    // needs to recover
    public void updateSubscriptions();
}
