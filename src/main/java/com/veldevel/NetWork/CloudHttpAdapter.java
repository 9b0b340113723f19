/*
 * Common contract for the HTTP adapters in this package: connection management plus GET, form
 * POST, image POST, PATCH and DELETE calls, each returning a buffered ResponseContent or throwing
 * NetworkErrorException.
 */
package com.veldevel.NetWork;

import android.accounts.NetworkErrorException;

import java.util.List;

import org.apache.http.NameValuePair;

public interface CloudHttpAdapter {

    boolean connect();
    /**
     * In both implementations here, CONNECTED requires an active network and a built HTTP client;
     * every other case reports OFFLINE.
     */
    enum ConnectionState {OFFLINE, CONNECTED}

    ConnectionState getConnectionState();

    ResponseContent post(String url, List<NameValuePair> dataParams) throws NetworkErrorException;

    ResponseContent postImage(String url, List<NameValuePair> headerParams, String imageName, byte[] image) throws NetworkErrorException;

    ResponseContent post(String url, List<NameValuePair> headerParams, List<NameValuePair> dataParams) throws NetworkErrorException;

    ResponseContent get(String url) throws NetworkErrorException;

    ResponseContent get(String uri, List<NameValuePair> headerParams) throws NetworkErrorException;

    ResponseContent patch(String uri, List<NameValuePair> headerParams, List<NameValuePair> data) throws NetworkErrorException;

    ResponseContent delete(String uri, List<NameValuePair> headerParams) throws NetworkErrorException;
}
