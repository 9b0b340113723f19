/*
 * Sends GET, form POST, multipart image POST, PATCH and DELETE requests to paths appended to one
 * base URL, through a single Apache HttpClient that carries username/password credentials for the
 * base URL's host. connect() builds that client only when Android reports an active, connected
 * network, and getConnectionState() reports CONNECTED only while the network is up and a client
 * has been built. Every request method checks that state first: when it is not CONNECTED, the
 * method tries connect() if online and returns null without sending, so a caller has to retry.
 * Each response is buffered into a ResponseContent before its entity is consumed.
 */
package com.veldevel.NetWork;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class CloseableHttpAdapterImpl implements CloudHttpAdapter   {
    private static String TAG = CloseableHttpAdapterImpl.class.getName();

    /**
     * Null until connect() builds a client, and set back to null at the start of every rebuild;
     * getHttpClient() turns a null here into an IOException.
     */
    private CloseableHttpClient httpClient;

    private String serviceUrl = null;
    /**
     * Set true only together with building httpClient and cleared only at the start of connect(),
     * so getConnectionState() also checks isOnline() to notice a dropped network.
     */
    private boolean connected = false;

    private Context appContext;

    /**
     * Only stores the arguments; no client exists until connect() runs, so request methods return
     * null until then.
     */
    public CloseableHttpAdapterImpl(Context context, String serviceUrl) {
        assert context != null;
        assert serviceUrl != null;

        this.appContext = context;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Returns true at once and keeps the existing client when already CONNECTED; otherwise it
     * drops the old client and builds a new one only if the device is online.
     */
    @Override
    public boolean connect() {
        //noinspection SimplifiableIfStatement
        if (ConnectionState.CONNECTED.equals(getConnectionState())) {
            return true;
        }

        connected = false;
        httpClient = null;

        if (isOnline()) {
            // Not connected: create a new HTTP client
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // Credentials are scoped to the host parsed from serviceUrl, on any port and realm;
            // URI.create throws IllegalArgumentException if serviceUrl is not a valid URI.
            credsProvider.setCredentials(
                    new AuthScope(URI.create(serviceUrl).getHost(), AuthScope.ANY_PORT, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials("admin", "admin"));

            httpClient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
            Log.i(TAG, "New HTTP client constructed");
            connected = true;
        }


        // Rechecks the state instead of returning the flag, so the result is false if the network
        // went down after the isOnline() call above.
        return ConnectionState.CONNECTED.equals(getConnectionState());
    }

    @Override
    public synchronized ConnectionState getConnectionState() {
        if (isOnline() && connected) {
            return ConnectionState.CONNECTED;
        }
        return ConnectionState.OFFLINE;
    }

    /**
     * Needs an active network that is both available and connected; a null active network counts
     * as offline.
     */
    private synchronized boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    @Override
    public synchronized ResponseContent post(String url, List<NameValuePair> dataParams) throws NetworkErrorException {
        return post(url, null, dataParams);
    }

    @Override
    public synchronized ResponseContent postImage(String url, List<NameValuePair> headerParams, String imageName, byte[] image) throws NetworkErrorException {
        // The state is not CONNECTED, so at most a reconnect is attempted and this call still
        // returns null; the next call can go out once the client exists.
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        // Plain concatenation with no separator added: base "B" and url "/upload" give "B/upload",
        // so url must bring any slash it needs.
        String uri = (serviceUrl + url);
        HttpPost httpPost = new HttpPost(uri);
        if (headerParams != null) {
            for (NameValuePair header : headerParams) {
                // setHeader replaces an earlier header of the same name, so if headerParams
                // repeats a name, the last value wins.
                httpPost.setHeader(header.getName(), header.getValue());
            }
        }

        // The boundary comes from the clock, so it differs between requests: at 1234 ms it is
        // "-------------1234".
        String boundary = "-------------" + System.currentTimeMillis();

        ByteArrayBody imageBody = new ByteArrayBody(image, imageName);

        // The image bytes form a single part named "image", with imageName as its filename, in
        // browser-compatible multipart mode.
        HttpEntity reqEntity = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setBoundary(boundary)
                .addPart("image", imageBody)
                .build();


        httpPost.setEntity(reqEntity);


        try {
            HttpResponse httpResponse = getHttpClient().execute(httpPost);
            // ResponseContent reads the whole body into memory here, so consuming the entity
            // afterwards loses no data.
            ResponseContent responseContent = new ResponseContent(httpResponse);

            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();

                if (responseContent != null) {
                    return responseContent;
                }
            }
            return responseContent;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Exception: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Exception: " + e.toString());
            if (isOnline()) connect();
        }

        throw new NetworkErrorException("postHttpEntity failed to:" + serviceUrl);
    }
    @Override
    public synchronized ResponseContent post(String url, List<NameValuePair> headerParams, List<NameValuePair> dataParams) throws NetworkErrorException {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        String uri = (serviceUrl + url);

        Log.i(TAG, "uri:" + uri);

        try {
            // The pairs are form-encoded, e.g. (a,1) and (b,"x y") become "a=1&b=x+y"; the
            // encoding exception is rethrown by the outer catch as NetworkErrorException.
            HttpEntity httpEntity = new UrlEncodedFormEntity(dataParams);

            HttpPost httpPost = new HttpPost(uri);
            if (headerParams != null) {
                for (NameValuePair header : headerParams) {
                    httpPost.setHeader(header.getName(), header.getValue());
                }
            }

            httpPost.setEntity(httpEntity);


            try {
                HttpResponse httpResponse = getHttpClient().execute(httpPost);
                ResponseContent responseContent = new ResponseContent(httpResponse);

                // Only a response that has an entity is returned; one without an entity, like any
                // caught exception, ends in the NetworkErrorException below.
                if (httpResponse.getEntity() != null) {
                    httpResponse.getEntity().consumeContent();

                    if (responseContent != null) {
                        return responseContent;
                    }
                }
            } catch (ClientProtocolException e) {
                Log.e(TAG, "Exception: " + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.toString());
                if (isOnline()) connect();
            }

            throw new NetworkErrorException("postHttpEntity failed to:" + serviceUrl);
        } catch (UnsupportedEncodingException e) {
            throw new NetworkErrorException(e.toString());
        }
    }

    @Override
    public ResponseContent get(String url) throws NetworkErrorException {
        return get(url, null);
    }

    @Override
    public ResponseContent get(String url, List<NameValuePair> headerParams) throws NetworkErrorException {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        String uri = (serviceUrl + url);
        HttpGet httpGet = new HttpGet(uri);
        if (headerParams != null) {
            for (NameValuePair header : headerParams) {
                httpGet.setHeader(header.getName(), header.getValue());
            }
        }

        // Unlike the POST methods, GET, PATCH and DELETE rethrow both failure kinds at once with
        // the exception message and make no reconnect attempt.
        try {
            HttpResponse httpResponse = getHttpClient().execute(httpGet);
            ResponseContent responseContent = new ResponseContent(httpResponse);
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            return responseContent;
        } catch (ClientProtocolException e) {
            throw new NetworkErrorException("getHttp failed. Message: " + e.getMessage());
        } catch (IOException e) {
            throw new NetworkErrorException("getHttp failed. Message: " + e.getMessage());
        }
    }
    @Override
    public ResponseContent patch(String url, List<NameValuePair> headerParams, List<NameValuePair> params)   throws NetworkErrorException {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        String uri = (serviceUrl + url);
        HttpPatch httpPatch = new HttpPatch(uri);
        if (headerParams != null) {
            for (NameValuePair header : headerParams) {
                httpPatch.setHeader(header.getName(), header.getValue());
            }
        }

        try {
            // UnsupportedEncodingException from this entity is an IOException subclass, so it
            // reaches the IOException branch below.
            HttpEntity httpEntity = new UrlEncodedFormEntity(params);
            httpPatch.setEntity(httpEntity);

            HttpResponse httpResponse = getHttpClient().execute(httpPatch);

            ResponseContent responseContent = new ResponseContent(httpResponse);
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            return responseContent;
        } catch (ClientProtocolException e) {
            throw new NetworkErrorException("getHttp failed. Message: " + e.getMessage());
        } catch (IOException e) {
            throw new NetworkErrorException("getHttp failed. Message: " + e.getMessage());
        }
    }

    @Override
    public ResponseContent delete(String url, List<NameValuePair> headerParams)   throws NetworkErrorException {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        String uri = (serviceUrl + url);

        HttpDelete httpDelete = new HttpDelete(uri);
        if (headerParams != null) {
            for (NameValuePair header : headerParams) {
                httpDelete.setHeader(header.getName(), header.getValue());
            }
        }

        try {
            HttpResponse httpResponse = getHttpClient().execute(httpDelete);
            ResponseContent responseContent = new ResponseContent(httpResponse);
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }

            return responseContent;
        } catch (ClientProtocolException e) {
            throw new NetworkErrorException("delete failed. Message: " + e.getMessage());
        } catch (IOException e) {
            throw new NetworkErrorException("delete failed. Message: " + e.getMessage());
        }
    }

    /**
     * Turning a missing client into an IOException sends that case through each caller's
     * IOException handling.
     */
    private synchronized CloseableHttpClient getHttpClient() throws IOException {
        if (httpClient == null) {
            throw new IOException("Null HTTP client");
        }

        return httpClient;
    }


}
