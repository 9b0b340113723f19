/*
 * Runs a suite of network checks on a background AsyncTask and reports each pass/fail result to a
 * Listener. The checks cover local logic, MQTT and REST, plus the NetworkWrapper's string and byte
 * channels (push, read back by index, current index, clear) and its key-value map and set
 * operations, all on channel TEST_CHANNEL or map testMapId. The channel checks assume each push
 * raises the channel's index by exactly one and that nothing else writes to the channel meanwhile.
 * Results arrive in a fixed order, then onComplete follows on the UI thread.
 */
package com.veldevel.TestingAndMaintanance;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.util.Log;

import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.CloudHttpAdapter;
import com.veldevel.NetWork.UberCloudAdapter;

import java.util.Arrays;

public class NetworkWrapperTester {
    private static String TAG = NetworkWrapperTester.class.getName();

    private boolean testPushData(NetworkWrapper networkWrapper) throws NetworkErrorException {
        boolean passed = false;

        String channel = "TEST_CHANNEL";
        // Records the index before pushing; the pushed string is expected at the next index, e.g.
        // a channel at 4 should hold the new string at 5.
        int pre_str_idx = networkWrapper.getCurrentStrIndex(channel);

        String sentStr = "STR_DATA";
        networkWrapper.pushStr(sentStr, channel);

        String recvStr = networkWrapper.getStr(pre_str_idx + 1, channel);

        passed = recvStr.equals(sentStr);

        return passed;
    }

    private boolean testGetData(NetworkWrapper networkWrapper) throws NetworkErrorException {
        boolean passed;
        String channel = "TEST_CHANNEL";
        int pre_bytes_idx = networkWrapper.getCurrentBytesIndex(channel);

        String sentStr = "e04fd020ea3a6910a2d808002b30309d";
        // The 32 hex digits become a 16-byte payload.
        byte[] sentPayload = hexStringToByteArray(sentStr);
        networkWrapper.pushBytes(sentPayload, channel);

        byte[] recvPayload = networkWrapper.getBytes(pre_bytes_idx + 1, channel);
        // Arrays.equals compares contents, so the check passes only if every byte round-trips in
        // order.
        passed = Arrays.equals(sentPayload, recvPayload);

        return passed;
    }

    private boolean testGetCurrentIndex(NetworkWrapper networkWrapper) throws NetworkErrorException {
        String channel = "TEST_CHANNEL";
        int pre_str_idx = networkWrapper.getCurrentStrIndex(channel);

        String sentStr = "GET_CURRENT_INDEX";
        networkWrapper.pushStr(sentStr, channel);

        int post_str_idx = networkWrapper.getCurrentStrIndex(channel);

        int pre_bytes_idx = networkWrapper.getCurrentBytesIndex(channel);

        String sentBytesStr = "00112233ee33ff";
        byte[] sentPayload = hexStringToByteArray(sentBytesStr);
        networkWrapper.pushBytes(sentPayload, channel);


        int post_bytes_idx = networkWrapper.getCurrentBytesIndex(channel);
        // Passes only if each push advanced its own channel's index by exactly one, checked
        // separately for strings and bytes.
        return pre_str_idx + 1 == post_str_idx && pre_bytes_idx + 1 == post_bytes_idx;
    }

    private boolean testClearChannel(NetworkWrapper networkWrapper) throws NetworkErrorException {
        String channel = "TEST_CHANNEL";

        String sentStr = "DATA_TO_BE_CLEARED";
        networkWrapper.pushStr(sentStr, channel);
        // Pushing first ensures a positive index before clearing, so the check tells a real reset
        // to 0 apart from a channel that was already empty.
        int pre_clear_str = networkWrapper.getCurrentStrIndex(channel);
        networkWrapper.clearStrChannel(channel);
        int post_clear_str = networkWrapper.getCurrentStrIndex(channel);

        String sentBytesStr = "0011";
        byte[] sentPayload = hexStringToByteArray(sentBytesStr);
        networkWrapper.pushBytes(sentPayload, channel);
        int pre_clear_bytes = networkWrapper.getCurrentBytesIndex(channel);
        networkWrapper.clearBytesChannel(channel);
        int post_clear_bytes = networkWrapper.getCurrentBytesIndex(channel);

        // All four conditions are needed: indexes above zero after pushing and exactly zero after
        // each clear.
        return pre_clear_str > 0 && post_clear_str == 0 && pre_clear_bytes > 0 && post_clear_bytes == 0;
    }


    private boolean testMapApi(NetworkWrapper networkWrapper) throws NetworkErrorException {
        boolean passed = false;
        // Wiped first so keys left by an earlier run cannot affect the reads below.
        networkWrapper.wipeoutMap("testMapId");
        networkWrapper.putInMap("testMapId", "k1", "v0");
        // A second put on k1 must overwrite the first, so the read expects v1.
        networkWrapper.putInMap("testMapId", "k1", "v1");
        networkWrapper.putInMap("testMapId", "k2", "v2");
        String val = networkWrapper.getFromMap("testMapId", "k1");
        if (!val.equals("v1")) {
            Log.e(TAG, "Test failed: wrong val: " + val + " vs v1");
            return passed;
        }
        networkWrapper.deleteFromMap("testMapId", "k1");
        // After deleting, the read must return null, and the untouched key k2 must still hold v2.
        val = networkWrapper.getFromMap("testMapId", "k1");
        if (val != null) {
            Log.e("post delete: ", "val not null = " + val);
            return passed;
        }
        val = networkWrapper.getFromMap("testMapId", "k2");
        if (!val.equals("v2")) {
            Log.e(TAG, "Test failed: wrong val: " + val + " vs v2");
            return passed;
        }
        networkWrapper.wipeoutMap("testMapId");
        // After a wipe, even k2 must read as null.
        val = networkWrapper.getFromMap("testMapId", "k2");
        if (val != null) {
            Log.e("post wipeout: ", "val not null");
            return passed;
        }
        networkWrapper.wipeoutMap("testMapId");

        //Test long value
        String longVal = "long_shit,|with**crap#";
        // Each pass sets the length to 2L+1, so the starting 22 characters grow to 45, then 91,
        // and after ten passes reach 23551, far longer than the short values above.
        for (int i = 0; i < 10; ++i) {
            longVal += " " + longVal;
        }
        networkWrapper.putInMap("testMapId", "kLong", longVal);
        String retLongVal = networkWrapper.getFromMap("testMapId", "kLong");
        // Compared with equals, so any truncation or changed character fails; the log shows both
        // lengths.
        if (!longVal.equals(retLongVal)) {
            Log.e(TAG, "Long val test failed: " + longVal.length() + " vs " + retLongVal.length());
            return passed;
        }
        networkWrapper.wipeoutMap("testMapId");

        // Adding to k1's set twice must keep both members, and getFromMap is expected to return
        // them comma-joined in insertion order as v0,v1.
        networkWrapper.addToSetInMap("testMapId", "k1", "v0");
        networkWrapper.addToSetInMap("testMapId", "k1", "v1");
        networkWrapper.addToSetInMap("testMapId", "k2", "v2");
        val = networkWrapper.getFromMap("testMapId", "k1");
        if (!val.equals("v0,v1")) {
            Log.e(TAG, "Test failed: wrong val: " + val + " vs v0,v1");
            return passed;
        }

        // The set checks sit in a try so that any exception from them, not only
        // NetworkErrorException, is logged and fails this check.
        try {
            // Membership must hold for v0 and v1 under k1 and not for v2, which was added only
            // under k2.
            if (!networkWrapper.belongsToSetInMap("testMapId", "k1", "v0") ||
                    !networkWrapper.belongsToSetInMap("testMapId", "k1", "v1") ||
                    networkWrapper.belongsToSetInMap("testMapId", "k1", "v2")) {
                return passed;
            }
            networkWrapper.deleteFromSetInMap("testMapId", "k1", "v0");
            if (networkWrapper.belongsToSetInMap("testMapId", "k1", "v0")) {
                return passed;
            }
            // Deleting the only member of k2's set must leave v2 absent.
            networkWrapper.deleteFromSetInMap("testMapId", "k2", "v2");
            if (networkWrapper.belongsToSetInMap("testMapId", "k2", "v2")) {
                return passed;
            }
        } catch (Exception e) {
            Log.e("Exception:", e.toString());
            return passed;
        }

        passed = true;
        return passed;
    }

    /**
     * Receives one result per check from the background thread, in the order the setters are
     * declared, then onComplete on the UI thread.
     */
    public interface Listener {
        public void setLocalLogic(boolean passed);

        public void setMqttTest(boolean passed);

        public void setRestTest(boolean passed);

        public void setPushData(boolean passed);

        public void setGetData(boolean passed);

        public void setGetCurrentIndex(boolean passed);

        public void setClearChannel(boolean passed);

        public void setMapApiTest(boolean passed);

        public void onComplete();
    }


    private boolean testMqtt() {
        MqttTester mqttTester = new MqttTester();
        return mqttTester.test();
    }

    private boolean testRest() {
        RestTester restTester = new RestTester();
        return restTester.test();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, which is how
     * results and the completion signal reach the listener.
     */
    private class AsyncTester extends AsyncTask<Void, Void, Void> {
        final NetworkWrapper networkWrapper;
        final UberCloudAdapter cloudAdapter;
        final Listener listener;

        AsyncTester(NetworkWrapper networkWrapper, UberCloudAdapter cloudAdapter, Listener listener) {
            this.networkWrapper = networkWrapper;
            this.cloudAdapter = cloudAdapter;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... v) {
            // When the wrapper is not CONNECTED, no check runs and no setter is called, yet
            // onPostExecute still fires, so the listener gets onComplete with no results.
            if (networkWrapper.getConnectionState() != CloudHttpAdapter.ConnectionState.CONNECTED) {
                return null;
            }

            // A NetworkErrorException from any wrapper check skips the remaining setters, though
            // onComplete is still called afterward.
            try {
                listener.setLocalLogic(LocalLogicTester.run());
                // The MQTT and REST checks block this worker thread until they finish.
                listener.setMqttTest(testMqtt());
                listener.setRestTest(testRest());
                listener.setPushData(testPushData(networkWrapper));
                listener.setGetData(testGetData(networkWrapper));
                listener.setGetCurrentIndex(testGetCurrentIndex(networkWrapper));
                listener.setClearChannel(testClearChannel(networkWrapper));
                listener.setMapApiTest(testMapApi(networkWrapper));
            } catch (NetworkErrorException e) {
                Log.e(TAG, "Uncaught exception " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            listener.onComplete();
            super.onPostExecute(v);
        }
    }

    /**
     * Returns at once and results arrive later through the listener; AsyncTask.execute must be
     * called from the UI thread.
     */
    public void test(NetworkWrapper networkWrapper, UberCloudAdapter cloudAdapter, Listener listener) {
        new AsyncTester(networkWrapper, cloudAdapter, listener).execute();
    }

    /*-------------------------------------------------------------------------------*/
    /*-----------------------------     Utils------------------------------------*/
    /*-------------------------------------------------------------------------------*/
    private static byte[] hexStringToByteArray(String str) {
        // Turns each pair of hex digits into one byte, high digit first: 1f gives 1<<4 + 15 = 31.
        // The string must have even length, since the last pair reads charAt(i + 1) and an odd
        // length throws StringIndexOutOfBoundsException.
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }
    /*-------------------------------------------------------------------------------*/
}
