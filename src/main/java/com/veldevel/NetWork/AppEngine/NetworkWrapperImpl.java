/*
 * Implements the network wrapper as one shared object that turns each call into a form-encoded
 * POST through a single cloud HTTP adapter. Channel calls go through four private helpers (push,
 * get, getCurrentIndex, clearChannel), and the public string and byte variants differ only in the
 * suffix they add to the channel name. Map calls each build their own parameter list, count a read
 * or write in UsageStats, and check argument lengths before posting. getInstance must run first,
 * because it is the only place the adapter is created.
 */
package com.veldevel.NetWork.AppEngine;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.NetWork.CloudHttpAdapter;
import com.veldevel.NetWork.CloudHttpAdapterImp;
import com.veldevel.NetWork.ResponseContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetworkWrapperImpl implements NetworkWrapper {

    private static NetworkWrapperImpl instance = null;
    /**
     * Static and shared by every call; it stays null until the first getInstance, so calling any
     * method on an instance made another way would fail on it.
     */
    private static CloudHttpAdapter cloudHttpAdapter = null;

    protected NetworkWrapperImpl() {

    }

    /**
     * Only the first call's appContext is used to build the adapter; later calls return the same
     * instance and ignore their argument.
     */
    public static synchronized NetworkWrapperImpl getInstance(Context appContext) {
        if(instance == null) {
            instance = new NetworkWrapperImpl();
            cloudHttpAdapter = new CloudHttpAdapterImp(appContext, "http://backend.example");
        }
        return instance;
    }

    public synchronized void connect() {
        cloudHttpAdapter.connect();
    }

    public void pushStr(String strPayload, String channel) throws NetworkErrorException {
        // The suffix keeps string and byte data apart on the server: channel "chat" becomes
        // "chat__STRING__" here but "chat__BYTE_ARRAY__" in the byte methods.
        push(strPayload, channel + "__STRING__");
    }

    public String getStr(int index, String channel) throws NetworkErrorException {
        return get(index, channel + "__STRING__");
    }

    public int getCurrentStrIndex(String channel) throws NetworkErrorException {
        return getCurrentIndex(channel + "__STRING__");
    }

    public void clearStrChannel(String channel) throws NetworkErrorException {
        clearChannel(channel + "__STRING__");
    }

    public void pushBytes(byte[] bytePayload, String channel) throws NetworkErrorException {
        // Bytes travel as text, so {1, -2} is sent as "[1, -2]"; getBytes reverses this with
        // strToByteArray.
        push(Arrays.toString(bytePayload), channel + "__BYTE_ARRAY__");
    }

    public byte[] getBytes(int index, String channel) throws NetworkErrorException {
        return strToByteArray(get(index, channel + "__BYTE_ARRAY__"));
    }

    public int getCurrentBytesIndex(String channel) throws NetworkErrorException {
        return getCurrentIndex(channel + "__BYTE_ARRAY__");
    }

    public void clearBytesChannel(String channel) throws NetworkErrorException {
        clearChannel(channel + "__BYTE_ARRAY__");
    }

    public CloudHttpAdapter.ConnectionState getConnectionState() {
        return cloudHttpAdapter.getConnectionState();
    }

    public void putInMap(String mid, String key, String val) throws NetworkErrorException {
        // The read or write is counted before the argument check runs, so a call with overlong
        // arguments is still counted.
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_WRITE);
        validateMapArgs(mid, key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        // Every map method adds the same "v7_" prefix, so mid "abc" is sent as "v7_abc"; a new map
        // method must add it too, or it will address a different server map.
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        nameValuePairList.add(new BasicNameValuePair("key", key));
        nameValuePairList.add(new BasicNameValuePair("val", val));
        ResponseContent res = cloudHttpAdapter.post("/putInMap", nameValuePairList);
        // The server reply is only logged; callers get no result and cannot tell whether the write
        // took effect.
        Log.i("putInMap: ", res == null ? "null" : res.getContentAsString());
    }

    public String getFromMap(String mid, String key) throws NetworkErrorException {
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_READ);
        validateMapArgs(mid, key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        nameValuePairList.add(new BasicNameValuePair("key", key));
        ResponseContent res = cloudHttpAdapter.post("/getFromMap", nameValuePairList);
        // Both a missing response and the reply text "None" give null, so a value stored as the
        // text "None" also reads back as null.
        return res == null || res.getContentAsString().equals("None") ? null : res.getContentAsString();
    }

    public void deleteFromMap(String mid, String key) throws NetworkErrorException {
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_WRITE);
        validateMapArgs(mid, key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        nameValuePairList.add(new BasicNameValuePair("key", key));
        // Unlike the other map writes, this one does not keep or log the response.
        cloudHttpAdapter.post("/deleteFromMap", nameValuePairList);
    }

    public void addToSetInMap(String mid, String key, String val) throws NetworkErrorException {
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_WRITE);
        validateMapArgs(mid, key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        nameValuePairList.add(new BasicNameValuePair("key", key));
        nameValuePairList.add(new BasicNameValuePair("val", val));
        ResponseContent res = cloudHttpAdapter.post("/addToSetInMap", nameValuePairList);
        Log.i("addToSetInMap: ", res == null ? "null" : res.getContentAsString());
    }

    public void deleteFromSetInMap(String mid, String key, String val) throws NetworkErrorException {
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_WRITE);
        validateMapArgs(mid, key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        nameValuePairList.add(new BasicNameValuePair("key", key));
        nameValuePairList.add(new BasicNameValuePair("val", val));
        ResponseContent res = cloudHttpAdapter.post("/deleteFromSetInMap", nameValuePairList);
        Log.i("deleteFromSetInMap: ", res == null ? "null" : "content=" + res.getContentAsString());
    }

    public boolean belongsToSetInMap(String mid, String key, String val) throws Exception {
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_READ);
        validateMapArgs(mid, key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        nameValuePairList.add(new BasicNameValuePair("key", key));
        nameValuePairList.add(new BasicNameValuePair("val", val));
        ResponseContent res = cloudHttpAdapter.post("/belongsToSetInMap", nameValuePairList);
        Log.i("belongsToSetInMap: ", res == null ? "null" : res.getContentAsString());
        boolean result;
        // Server returns text. Translating it to boolean.
        if (res != null && res.getContentAsString().equals("true")) {
            result = true;
        } else if (res != null && res.getContentAsString().equals("false")) {
            result = false;
        } else {
            throw new Exception("invalid bool value!");
        }
        return result;
    }

    public void wipeoutMap(String mid) throws NetworkErrorException {
        UsageStats.getInstance().incEvent(UsageStats.Event.APPENGINE_WRITE);
        // wipeoutMap has no key, so it passes mid twice and the check only limits mid's length.
        validateMapArgs(mid, mid);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("mid", "v7_" + mid));
        ResponseContent res = cloudHttpAdapter.post("/wipeoutMap", nameValuePairList);
        Log.i("wipeoutMap: ", res == null ? "null" : res.getContentAsString());
    }

    // Parses the "[1, 2, 3]" form produced by Arrays.toString(byte[])
    private byte[] strToByteArray(String str) throws NetworkErrorException {
        // Drops the first and last characters, the brackets: "[1, -2]" becomes "1, -2".
        String bytesStr = str.substring(1, str.length() - 1);
        // An empty array arrives as "[]", leaving "", and splitting "" would yield one empty token
        // that fails to parse, so this case maps straight to a zero-length array.
        String[] bytesArray = bytesStr.isEmpty() ? new String[0] : bytesStr.split(",");
        byte[] bytesRet = new byte[bytesArray.length];
        try {
            for (int i = 0, len = bytesRet.length; i < len; i++) {
                bytesRet[i] = Byte.parseByte(bytesArray[i].trim());
            }
        } catch (NumberFormatException exp) {
            // A token that is not a byte-range number, such as "300" or "x", is reported as a
            // network error rather than a NumberFormatException.
            throw new NetworkErrorException("getHttp failed");
        }
        return bytesRet;
    }

    /**
     * Shared by pushStr and pushBytes; the payload always goes in the strPayload field, because
     * byte arrays have already been turned into text by then.
     */
    private void push(String payload, String channel) throws NetworkErrorException {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("channel", channel));
        nameValuePairList.add(new BasicNameValuePair("strPayload", payload));
        cloudHttpAdapter.post("/pushData", nameValuePairList);
    }

    private String get(int index, String channel) throws NetworkErrorException {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("channel", channel));
        nameValuePairList.add(new BasicNameValuePair("index", Integer.toString(index)));
        ResponseContent res = cloudHttpAdapter.post("/getData", nameValuePairList);
        // The body is returned as is; only getBytes parses it further.
        return res.getContentAsString();
    }

    private int getCurrentIndex(String channel) throws NetworkErrorException {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("channel", channel));
        ResponseContent res = cloudHttpAdapter.post("/getCurrentIndex", nameValuePairList);
        String currIndexStr = res.getContentAsString();
        // A reply that is not a decimal integer throws the unchecked NumberFormatException here,
        // not the declared NetworkErrorException.
        return Integer.parseInt(currIndexStr);
    }

    private void clearChannel(String channel) throws NetworkErrorException {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(1);
        nameValuePairList.add(new BasicNameValuePair("channel", channel));
        cloudHttpAdapter.post("/clearChannel", nameValuePairList);
    }

    private void validateMapArgs(String mid, String key) {
        // Both mid (before the "v7_" prefix is added) and key must be shorter than 400 characters;
        // a 400-character key fails.
        Assertions.checkState(mid.length() < 400 && key.length() < 400,
                "Invalid map operation: mid=" + mid + ", key=" + key);
    }
}
