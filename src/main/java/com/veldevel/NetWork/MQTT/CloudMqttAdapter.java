package com.veldevel.NetWork.MQTT;

import android.util.Log;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.NetWork.MQTT.IncomingMessageHandlers.MqttCallHandler;
import com.veldevel.NetWork.MQTT.IncomingMessageHandlers.MqttPersonalMessageHandler;
import com.veldevel.NetWork.MQTT.IncomingMessageHandlers.MqttShareHandler;
import com.veldevel.Storage.UserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT is our messaging protocol (i.e. we send messages from mobile to
 * the server (or other peer) and we receive messages on topics we subscribed to.
 *
 * We use MQTT to transfer JSON structures back and forth.
 * Topics
 * XXXXXX - represent mobile UUID.
 * - /event - used to send notification or events, in JSON format. Reserved topics are:
 *   - /event/error/XXXXXX - any event related to errors (used as the connection will)
 *   - /event/message/personal/XXXXXX - personal messages
 *   - /event/call/XXXXXX - indicate start or end of call
 *   - /event/share/XXXXXX  - someone wants to share something with you
 * - note: /event implies QOS2
 **/
public class CloudMqttAdapter implements CloudMqttAdapterApi, CloudMqttAdapterTestingApi,
                                         MqttCallback, IMqttActionListener {
    private final static String BROKER_URL = "tcp://mqtt.example:1883";
    private static final String TAG = CloudMqttAdapter.class.getName();

    // All interface to CloudMqttAdapter operate over default CloudMqttAdapterApi.
    // Derived CloudMqttAdapterTestingApi exists only to support testing
    private static CloudMqttAdapter instance;

    // Keep track of the number of consecutive fails on connect()
    private int numConsecutiveConnectFails = 0;

    // Adapter can hold more than one MQTT clients, to facilitate testing. Each client
    // is identified by unique client ID
    private Map<String, MqttAsyncClient> clients = new HashMap<>();

    private Map<String, Set<CloudMqttSubscribeCB>> topicSubscribers = new HashMap<>();
    private CloudMqttAdapter() {}


    // CloudMqttAdapter is singleton. The following two methods bound the general API
    // and the testing derived api - which provides testing extra features
    public synchronized static CloudMqttAdapterApi api() {
        if (instance == null) {
            instance = new CloudMqttAdapter();
        }
        return instance;
    }

    // Connect using default UUID
    @Override
    public synchronized void connect() {
        Log.i(TAG, "connect");
        connect(defaultClientId());
    }

    // Check if connected using default UUID
    @Override
    public boolean isConnected()  {
        boolean res = isConnected(defaultClientId());
        Log.i(TAG, "isConnected " + res);
        return res;
    }

    // Publish using default UUID
    @Override
    public void publish(String topic, String json) {
        Log.i(TAG, "publish on " + topic + ", connected: " + isConnected());
        publish(defaultClientId(), topic, json);
    }

    @Override
    public synchronized void updateSubscriptions() {
        Log.i(TAG, "updateSubscriptions, connected: " + isConnected());
        String myUuid = UserProfile.getInstance().getDbUuid();

        // Insta message handling
        subscribe("/event/message/personal/" + myUuid, MqttPersonalMessageHandler.getInstance());

        // Share handling
        subscribe("/event/share/" + myUuid, MqttShareHandler.getInstance());

        // Call handling
        subscribe("/event/call/" + myUuid, MqttCallHandler.getInstance());
    }

    // ------------------------------SYNC INTERFACE---------------------------//
    // CloudMqttAdapter only exports one interface api - CloudMqttAdapterApi.
    // To support testing we derive a testing api, CloudMqttAdapterTestingApi,
    // which allows testing operation on non-default clients
    public synchronized static CloudMqttAdapterTestingApi testingApi() {
        if (instance == null) {
            instance = new CloudMqttAdapter();
        }
        return instance;
    }

    // Connect to MQTT broker
    public synchronized void connect(String clientId) {
        if (clientId == null) {
            Log.e(TAG, "Can't connect - no clientId");
        } else if (!isConnected(clientId)) {

            UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_CONNECT);

            // Check if num consecutive connect fails exceeds N. If so, delay the reconnect
            // by a time growing with the number of fails, up to one minute
            if (numConsecutiveConnectFails++ > 3) {
                Log.w(TAG, "numConsecutiveConnectFails: " + numConsecutiveConnectFails);
                try {
                    wait(Math.min(TimeUnit.MINUTES.toMillis(1),
                            numConsecutiveConnectFails * 100));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }

            MqttAsyncClient client = getOrCreateClient(clientId);
            if (client != null && !client.isConnected()) {
                try {
                    MqttConnectOptions conOpt = new MqttConnectOptions();

                    // Keep the session on the broker between connects
                    conOpt.setCleanSession(false);
                    conOpt.setConnectionTimeout(60);
                    conOpt.setKeepAliveInterval(60);

                    // Will
                    conOpt.setWill("/event/error/" + clientId, "Something wrong".getBytes(), 2, false);

                    client.connect(conOpt, this);
                    client.setCallback(this);
                    Log.i(TAG, "Connect sent for client " + clientId);
                } catch (MqttException e) {
                    UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isConnected(String clientId) {
        if (clientId == null) {
            Log.e(TAG, "Can't check connection - no clientId");
            return false;
        } else {
            MqttAsyncClient client = getOrCreateClient(clientId);
            if (client != null && client.isConnected()) {
                numConsecutiveConnectFails = 0;
                return true;
            }
        }
        return false;
    }

    public synchronized void disconnect(String clientId) {
        if (clientId == null) {
            Log.e(TAG, "Can't disconnect - no clientId");
        } else  {
            MqttAsyncClient client = getOrCreateClient(clientId);
            if (client != null && client.isConnected()) {
                UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_DISCONNECT);
                try {
                    client.disconnect();
                } catch (MqttException e) {
                    UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                    Log.e(TAG, "Disconnect err:" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized public void subscribe(String clientId, String topic, CloudMqttSubscribeCB callBack) {
        if (clientId == null) {
            Log.e(TAG, "Can't subscribe - no clientId");
        } else {
            MqttAsyncClient client = getOrCreateClient(clientId);

            int qos = 2;
            Assertions.assertNotNull(client, "client null");
            if (!client.isConnected()) {
                UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                Log.i(TAG, "Client not ready: " + clientId);
            }
            try {
                UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_SUBSCRIBE);
                client.subscribe(topic, qos);
                Set<CloudMqttSubscribeCB> subscribers = topicSubscribers.get(topic);
                if (subscribers == null) {
                    subscribers = new HashSet<>();
                    topicSubscribers.put(topic, subscribers);
                }
                subscribers.add(callBack);
            } catch (MqttException e) {
                UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    public synchronized void unsubscribeWithPrefix(String clientId, String prefix) {
        if (clientId == null) {
            Log.e(TAG, "Can't unsubscribe - no clientId");
        } else {
            MqttAsyncClient client = getOrCreateClient(clientId);
            Assertions.assertNotNull(client, "client null");
            if (!client.isConnected()) {
                UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                Log.i(TAG, "Client not ready: " + clientId);
            }
            Set<String> subscribedTopics = topicSubscribers.keySet();
            for (String topic : subscribedTopics) {
                if (topic.startsWith(prefix)) {
                    UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_UNSUBSCRIBE);
                    try {
                        client.unsubscribe(topic);
                    } catch (MqttException e) {
                        UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                        // Should swallow exception...
                        e.printStackTrace();
                    }
                    Set<CloudMqttSubscribeCB> subscribers = topicSubscribers.get(topic);
                    if (subscribers != null) {
                        // Unsubscribing all handlers of the topic
                        subscribers.clear();
                    }
                }
            }
        }
    }

    synchronized public void publish(String clientId, String topic, String json) {
        if (clientId == null) {
            Log.e(TAG, "Can't publish - no clientId");
        } else {
            MqttAsyncClient client = getOrCreateClient(clientId);
            Assertions.assertNotNull(client, "client is null");
            if (!client.isConnected()) {
                UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                Log.i(TAG, "Client not connected");
            } else {
                boolean retained = false;
                try {
                    UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_PUBLISH);
                    int qos = 2;
                    MqttMessage mqttMessage = client.publish(topic, json.getBytes(), qos, retained).getMessage();
                    Log.i(TAG, "Published: " + mqttMessage.toString());
                } catch (MqttException e) {
                    UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_ERROR);
                    Log.e(TAG, "publish failes:" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    // ------------------------------ASYNC CALLBACKS---------------------------//
    // Methods of MQTT interface that execute asynchronously upon completion of
    // non-blocking actions

    // Message was received. Call topic-specific handler
    public synchronized void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        UsageStats.getInstance().incEvent(UsageStats.Event.MQTT_PROCESS_NEW_INFO);
        String payload = new String(mqttMessage.getPayload());
        Log.i(TAG, "messageArrived: " + mqttMessage.toString() + ", payload: " + payload);
        Set<CloudMqttSubscribeCB> callbacks = topicSubscribers.get(topic);
        if (callbacks != null) {
            for (CloudMqttSubscribeCB callback : callbacks) {
                callback.onMessageArrived(payload);
            }
        }
    }

    // The cs server can be down, changed, restarted. In this case clients should try to
    // reconnect to the server.
    @Override
    public void connectionLost(Throwable throwable)  {
        Log.e(TAG, "connectionLost message" + throwable.getMessage());
        connect();
    }

    // Callback called when an outgoing message was delivered
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        try {
            MqttMessage message = iMqttDeliveryToken.getMessage();
            Log.i(TAG, "deliveryComplete: " + message +
                    ", payload: " + (message == null ? null : message.getPayload()));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // IMqttActionListener  success on non-blocking call
    // On approval of MQTT connection, subscribe to all cs topics applicable to the mobile
    @Override
    public void onSuccess(IMqttToken iMqttToken) {
        Log.i(TAG, "onSuccess");
        updateSubscriptions();
    }

    // IMqttActionListener failure on non-blocking call
    @Override
    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
        Log.i(TAG, "onFailure");
        connect();
    }

    // ------------------------ Private functions -----------------------------//
    private synchronized  MqttAsyncClient getOrCreateClient(String clientId) {
        MqttAsyncClient client = clients.get(clientId);
        if (client == null) {
            try {
                client = new MqttAsyncClient(BROKER_URL, clientId, new MemoryPersistence());
                clients.put(clientId, client);
            } catch (MqttException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                return null;
            }
        }
        return client;
    }

    private String defaultClientId() {
        UserProfile up = UserProfile.getInstance();
        return up != null ? up.getDbUuid() : null;
    }

    private void subscribe(String topic, CloudMqttSubscribeCB callBack) {
        subscribe(defaultClientId(), topic, callBack);
    }

    private void unsubscribeWithPrefix(String prefix) {
        unsubscribeWithPrefix(defaultClientId(), prefix);
    }

}
