/*
 * Runs three MQTT round-trip checks against the adapter from CloudMqttAdapter.testingApi(). Each
 * check connects one or two clients, subscribes, publishes a JSON payload and compares what the
 * subscription callback delivers with what was sent. Callbacks pass received payloads back through
 * the shared volatile fields subJson0 and subJson1; each check clears them first and then spins on
 * them. Every check busy-waits for connect, delivery and disconnect, so test() blocks the calling
 * thread until they finish, and it returns true only if all three pass.
 */
package com.veldevel.TestingAndMaintanance;

import android.util.Log;

import com.veldevel.NetWork.MQTT.CloudMqttAdapter;
import com.veldevel.NetWork.MQTT.CloudMqttAdapterTestingApi;
import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;

public class MqttTester {
    private static String TAG = MqttTester.class.getName();

    // Written by the MQTT callback thread while the test thread spins on them.
    private volatile String subJson0 = null;
    private volatile String subJson1 = null;

    /**
     * The checks are evaluated left to right with short-circuit &&, so a failing check skips the
     * ones after it and the success line is never logged.
     */
    public boolean test() {
        boolean passed = false;
        if (testSameClientPublishSubscribe() &&
                testDiffClientPublishSubscribe() &&
                testDiffClientPublishTwice()) {
            Log.i(TAG, "Passed all tests!");
            passed = true;
        }
        return passed;
    }

    private boolean testSameClientPublishSubscribe() {
        boolean res = false;
        CloudMqttAdapterTestingApi cloudMqttAdapter = CloudMqttAdapter.testingApi();

        String clientId = "testClient";
        // Cleared so the wait below ends only on a payload delivered during this check, not one
        // left by an earlier run on the same instance.
        subJson0 = null;
        // The callback stores whatever JSON arrives on the subscribed topic into subJson0, which
        // is what ends the delivery wait after publishing.
        TestCloudMqttSubscribeCB subscribeCb0 = new TestCloudMqttSubscribeCB(this) {
            @Override
            public void onMessageArrived(String json) {
                mqttTester.subJson0 = json;
            }
        };

        cloudMqttAdapter.connect(clientId);
        // Spins with no sleep until the adapter reports this client connected, so subscribe and
        // publish below run only on a connected client.
        while (!cloudMqttAdapter.isConnected(clientId)) {
        }
        Log.i(TAG, "connected");

        String topic = "locations/1234";
        // The subscription is made before the publish because the wait below ends only when this
        // callback sees the message.
        cloudMqttAdapter.subscribe(clientId, topic, subscribeCb0);

        String payload = "{\"oh\":\"yea!\"}";
        cloudMqttAdapter.publish(clientId, topic, payload);

        // Blocks until the callback has stored a payload; there is no timeout, so a message that
        // never arrives keeps this thread here.
        while (subJson0 == null) {}

        Log.i(TAG, "Received Json: " + subJson0);

        cloudMqttAdapter.disconnect(clientId);
        // Waits for the disconnect to take effect before computing the result, so the next check
        // starts with this client disconnected.
        while (cloudMqttAdapter.isConnected(clientId)) {}

        // subJson0 is non-null here because of the wait above, and the check passes only on an
        // exact string match with the payload.
        res = subJson0.equals(payload);
        if (!res) {
            Log.e(TAG, subJson0 + " vs " + payload);
        }

        return res;
    }


    private boolean testDiffClientPublishSubscribe() {
        boolean res = false;
        subJson0 = null;

        CloudMqttAdapterTestingApi cloudMqttAdapter = CloudMqttAdapter.testingApi();

        String clientId0 = "id0";
        String clientId1 = "id1";

        // Both clients are asked to connect before either is awaited, so the two connections can
        // proceed together.
        cloudMqttAdapter.connect(clientId0);
        cloudMqttAdapter.connect(clientId1);

        while (!cloudMqttAdapter.isConnected(clientId0)) {
        }
        Log.i(TAG, "connected 0");

        while (!cloudMqttAdapter.isConnected(clientId1)) {
        }
        Log.i(TAG, "connected 1");

        // Both clients must still report connected after the two waits; if either does not, the
        // check returns false at once.
        if (!cloudMqttAdapter.isConnected(clientId0) || !cloudMqttAdapter.isConnected(clientId1)) {
            Log.e(TAG, "not connected");
            return res;
        }

        // Only clientId1 subscribes while clientId0 publishes, so a match shows the message
        // crossed from one client to the other.
        TestCloudMqttSubscribeCB subscribeCb1 = new TestCloudMqttSubscribeCB(this) {
            @Override
            public void onMessageArrived(String json) {
                mqttTester.subJson0 = json;
            }
        };

        String topic = "locations/1235";
        cloudMqttAdapter.subscribe(clientId1, topic, subscribeCb1);

        String payload = "{\"oh\":\"yea1!\"}";
        cloudMqttAdapter.publish(clientId0, topic, payload);

        while (subJson0 == null) {}

        Log.i(TAG, "Received Json: " + subJson0);

        // Each client is disconnected and awaited in turn before the payload is compared.
        cloudMqttAdapter.disconnect(clientId0);
        while (cloudMqttAdapter.isConnected(clientId0)) {}
        Log.i(TAG, "disconnect0");
        cloudMqttAdapter.disconnect(clientId1);
        while (cloudMqttAdapter.isConnected(clientId1)) {}
        Log.i(TAG, "disconnect0");

        res = subJson0.equals(payload);
        if (!res) {
            Log.e(TAG, subJson0 + " vs " + payload);
        }

        return res;
    }


    private boolean testDiffClientPublishTwice() {
        boolean res = false;
        // Both fields are cleared because this check waits on two separate deliveries.
        subJson0 = null;
        subJson1 = null;

        CloudMqttAdapterTestingApi cloudMqttAdapter = CloudMqttAdapter.testingApi();

        String clientId0 = "id2";
        String clientId1 = "id3";

        cloudMqttAdapter.connect(clientId0);
        cloudMqttAdapter.connect(clientId1);

        while (!cloudMqttAdapter.isConnected(clientId0)) {
        }
        Log.i(TAG, "connected 0");

        while (!cloudMqttAdapter.isConnected(clientId1)) {
        }
        Log.i(TAG, "connected 1");

        if (!cloudMqttAdapter.isConnected(clientId0) || !cloudMqttAdapter.isConnected(clientId1)) {
            Log.e(TAG, "not connected");
            return res;
        }

        // Each topic gets its own callback writing its own field, so the two payloads cannot
        // overwrite each other.
        TestCloudMqttSubscribeCB subscribeCb0 = new TestCloudMqttSubscribeCB(this) {
            @Override
            public void onMessageArrived(String json) {
                mqttTester.subJson0 = json;
            }
        };

        TestCloudMqttSubscribeCB subscribeCb1 = new TestCloudMqttSubscribeCB(this) {
            @Override
            public void onMessageArrived(String json) {
                mqttTester.subJson1 = json;
            }
        };

        String topic0 = "locations/1234";
        // clientId1 subscribes to both topics while clientId0 publishes to both.
        cloudMqttAdapter.subscribe(clientId1, topic0, subscribeCb0);
        String topic1 = "locations/4321";
        cloudMqttAdapter.subscribe(clientId1, topic1, subscribeCb1);

        String payload0 = "{\"oh\":\"yea0!\"}";
        String payload1 = "{\"oh\":\"yea1!\"}";
        cloudMqttAdapter.publish(clientId0, topic0, payload0);
        cloudMqttAdapter.publish(clientId0, topic1, payload1);

        // The two waits run in sequence, but because each callback fills its own field, the
        // messages may arrive in either order.
        while (subJson0 == null) {}

        Log.i(TAG, "Received Json0: " + subJson0);

        while (subJson1 == null) {}

        Log.i(TAG, "Received Json1: " + subJson1);

        cloudMqttAdapter.disconnect(clientId0);
        cloudMqttAdapter.disconnect(clientId1);
        // Loops until neither client reports connected.
        while (cloudMqttAdapter.isConnected(clientId0) || cloudMqttAdapter.isConnected(clientId1)) {}
        Log.i(TAG, "disconnect0");

        // Passes only if each topic delivered exactly its own payload, so a message routed to the
        // wrong callback fails the check.
        res = subJson0.equals(payload0) && subJson1.equals(payload1);
        if (!res) {
            Log.e(TAG, subJson0 + " vs " + payload0 + "\n or " + subJson1 + " vs " + payload1);
        }

        return res;
    }

    /**
     * Abstract callback base holding the tester instance, so the anonymous subclasses above can
     * write the shared result fields through mqttTester.
     */
    private abstract class TestCloudMqttSubscribeCB implements CloudMqttSubscribeCB {
        MqttTester mqttTester;

        TestCloudMqttSubscribeCB(MqttTester mqttTester) {
            this.mqttTester = mqttTester;
        }
    }
}
