package com.veldevel.NetWork;

import static org.junit.Assert.assertFalse;

import com.veldevel.NetWork.MQTT.CloudMqttAdapter;
import com.veldevel.NetWork.REST.RestResponse;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The other version's MQTT and REST classes, where no server is needed. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {
    @Test
    public void deliveredMessageIsLoggedWithoutItsMessage() {
        // Once a message is delivered, its token no longer holds it.
        ((MqttCallback) CloudMqttAdapter.testingApi()).deliveryComplete(new MqttDeliveryToken("client"));
    }

    @Test
    public void replyWithoutPublicKeyIsNotPublic() {
        assertFalse(RestResponse.fromJson("{\"uuid\": \"a1\"}").isPublic());
    }
}
