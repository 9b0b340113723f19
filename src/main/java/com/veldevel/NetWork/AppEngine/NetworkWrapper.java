package com.veldevel.NetWork.AppEngine;

import android.accounts.NetworkErrorException;

import com.veldevel.NetWork.CloudHttpAdapter;

public interface NetworkWrapper {

    /**
     * Convenience method for pushing to the str channel
     * @param strPayload
     * @param channel
     * @throws NetworkErrorException
     */
    public void pushStr(String strPayload, String channel) throws NetworkErrorException;

    /**
     * Convenience method for get the str channel
     * @param index
     * @param channel
     * @return
     * @throws NetworkErrorException
     */
    public String getStr(int index, String channel) throws NetworkErrorException;

    /**
     * Convenience method for getting the current index of str channel
     * @param channel
     * @return
     * @throws NetworkErrorException
     */
    public int getCurrentStrIndex(String channel) throws NetworkErrorException;

    /**
     * Convenience method for clearing the str channel
     * @param channel
     * @throws NetworkErrorException
     */
    public void clearStrChannel(String channel) throws NetworkErrorException;

    /**
     * Convenience method for pushing to the byte array channel
     * @param bytePayload
     * @param channel
     * @throws NetworkErrorException
     */
    public void pushBytes(byte[] bytePayload, String channel) throws NetworkErrorException;

    /**
     * Convenience method for getting from the bye[] channel
     * @param index
     * @param channel
     * @return
     * @throws NetworkErrorException
     */
    public byte[] getBytes(int index, String channel) throws NetworkErrorException;

    /**
     * Convenience method for getting the current index of bye[] channel
     * @param channel
     * @return
     * @throws NetworkErrorException
     */
    public int getCurrentBytesIndex(String channel) throws NetworkErrorException;

    /**
     * Convenience method for clearing the byte[] channel
     * @param channel
     * @throws NetworkErrorException
     */
    public void clearBytesChannel(String channel) throws NetworkErrorException;

    /**
     * Connect to the cloud endpoint
     */
    public void connect();

    /**
     * Information on the state of the connection to the cloud endpoint
     * @return
     */
    public CloudHttpAdapter.ConnectionState getConnectionState();

    /**
     * Put a Key-Value in a Map based on mid
     * @param mid
     * @param key
     * @param val
     * @throws NetworkErrorException
     */
    public void putInMap(String mid, String key, String val) throws NetworkErrorException;

    /**
     * Get a Key-Value from a Map based on mid
     * @param mid
     * @param key
     * @return
     * @throws NetworkErrorException
     */
    public String getFromMap(String mid, String key) throws NetworkErrorException;

    /**
     * Delete a Key-Value from a Map based on mid
     * @param mid
     * @param key
     * @throws NetworkErrorException
     */
    public void deleteFromMap(String mid, String key) throws NetworkErrorException;

    /**
     * Adds a String to a specific Key-Value in a Map based on mid
     * @param mid
     * @param key
     * @param val
     * @throws NetworkErrorException
     */
    public void addToSetInMap(String mid, String key, String val) throws NetworkErrorException;

    /**
     * Deletes a String to a specific Key-Value in a Map based on mid
     * @param mid
     * @param key
     * @param strElement
     * @throws NetworkErrorException
     */
    public void deleteFromSetInMap(String mid, String key, String strElement) throws NetworkErrorException;

    /**
     * Checks if a String belongs to a specific Key-Value in a Map based on mid
     * @param mid
     * @param key
     * @param strElement
     * @return
     * @throws Exception
     */
    public boolean belongsToSetInMap(String mid, String key, String strElement) throws Exception;

    /**
     * Delete an entire map
     * @param mid
     * @throws NetworkErrorException
     */
    public void wipeoutMap(String mid) throws NetworkErrorException;

}
