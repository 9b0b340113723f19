/*
 * Implements CloudHttpAdapter on DefaultHttpClient, with 7000 ms connection and socket timeouts
 * and no credentials. Only get(url) and post(url, dataParams) build requests: they append the path
 * to serviceUrl and hand the request to getHttp or postHttpEntity, which share one client. That
 * client follows the same connect()/getConnectionState() rules as CloseableHttpAdapterImpl, so a
 * request made while not CONNECTED tries connect() if online and returns null. postHttpEntity logs
 * the time between posts through a static timestamp shared by all instances.
 */
package com.veldevel.NetWork;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.veldevel.Common.Assertions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CloudHttpAdapterImp  implements CloudHttpAdapter {
    private static String TAG = CloudHttpAdapterImp.class.getName();

    /**
     * Static, so getAppEngineInstance hands one instance to the whole process.
     */
    private static CloudHttpAdapterImp appEngineInstance = null;

    private DefaultHttpClient httpClient;

    private String serviceUrl = null;
    private boolean connected = false;

    private Context appContext;

    /**
     * Only stores the arguments; request methods return null until connect() has built a client.
     */
    public CloudHttpAdapterImp(Context appContext, String serviceUrl) {
        assert appContext != null;

        this.appContext = appContext;
        this.serviceUrl = serviceUrl;
    }

    @Deprecated
    public static synchronized CloudHttpAdapterImp getAppEngineInstance(Context context) {
        if (appEngineInstance == null) {
            appEngineInstance = new CloudHttpAdapterImp(context, "http://cloud-service.example");
        }

        return appEngineInstance;
    }

    @Override
    public synchronized ResponseContent get(String url) throws NetworkErrorException {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        String uri = (serviceUrl + url);

        return getHttp(uri);
    }
    @Override
    public ResponseContent post(String url, List<NameValuePair> headerParams, List<NameValuePair> dataParams) throws NetworkErrorException {
        Assertions.failed("Post with headerParams not implemented for CloudHttpAdapterImp");
        return null;
    }

    @Override
    public ResponseContent get(String url, List<NameValuePair> headerParams) throws NetworkErrorException {
        Assertions.failed("Get with headerParams not implemented for CloudHttpAdapterImp");
        return null;
    }

    @Override
    public ResponseContent patch(String url, List<NameValuePair> headerParams, List<NameValuePair> data) throws NetworkErrorException {
        Assertions.failed("Patch not implemented for CloudHttpAdapterImp");
        return null;
    }

    @Override
    public ResponseContent delete(String url, List<NameValuePair> headerParams) throws NetworkErrorException {
        Assertions.failed("Delete not implemented for CloudHttpAdapterImp");
        return null;
    }


    @Override
    public synchronized ResponseContent post(String url, List<NameValuePair> dataParams) throws NetworkErrorException {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            if (isOnline()) connect();
            return null;
        }

        String uri = (serviceUrl + url);


        Log.i(TAG, "uri:" + uri);

        try {
            // The pairs are form-encoded (e.g. (a,1) becomes "a=1"); an encoding failure comes
            // back as a NetworkErrorException carrying its text.
            HttpEntity httpEntity = new UrlEncodedFormEntity(dataParams);
            return postHttpEntity(uri, httpEntity);

        } catch (UnsupportedEncodingException e) {
            throw new NetworkErrorException(e.toString());
        }
    }

    @Override
    public ResponseContent postImage(String url, List<NameValuePair> headerParams, String imageName, byte[] image) throws NetworkErrorException {
        Assertions.checkState(false,"");
        return null;
    }
    /**
     * Time of the last post log event, shared by all instances; it starts at 0, so the first
     * interval logged is the full current epoch time in ms.
     */
    private static long lastTimeMsec = 0;

    private synchronized ResponseContent postHttpEntity(String uri, HttpEntity httpEntity) throws NetworkErrorException {
        // Logs the last path segment and the ms since the previous post event: a uri ending
        // "/send" 250 ms after the last event logs "Posting: send,250". A uri without "/" is
        // logged whole, because lastIndexOf gives -1.
        Log.d(TAG, "Posting: " + uri.substring(uri.lastIndexOf("/") + 1) + ","
                + (System.currentTimeMillis() - lastTimeMsec));
        lastTimeMsec = System.currentTimeMillis();

        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(httpEntity);

        try {
            HttpResponse httpResponse = getHttpClient().execute(httpPost);
            ResponseContent responseContent = new ResponseContent(httpResponse);

            // Returns only when the response has an entity; otherwise, as after a caught
            // exception, control reaches the failure log and the NetworkErrorException.
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();

                if (responseContent != null) {
                    Log.d(TAG, "Posted: " + (System.currentTimeMillis() - lastTimeMsec));
                    lastTimeMsec = System.currentTimeMillis();
                    return responseContent;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Exception: " + (System.currentTimeMillis() - lastTimeMsec) + ", " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Exception: " + (System.currentTimeMillis() - lastTimeMsec) + ", " + e.toString());
            if (isOnline()) connect();
        }

        Log.e(TAG, "Post failed: " + (System.currentTimeMillis() - lastTimeMsec));
        lastTimeMsec = System.currentTimeMillis();

        throw new NetworkErrorException("postHttpEntity failed to:" + serviceUrl);
    }

    private synchronized ResponseContent getHttp(String uri) throws NetworkErrorException {
        HttpGet httpGet = new HttpGet(uri);

        try {
            HttpResponse httpResponse = getHttpClient().execute(httpGet);
            ResponseContent responseContent = new ResponseContent(httpResponse);

            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }

            return responseContent;
        } catch (ClientProtocolException e) {
            throw new NetworkErrorException("getHttp failed");
        } catch (IOException e) {
            // Only an I/O error calls connect() when online; both branches throw.
            if (isOnline()) connect();
            throw new NetworkErrorException("getHttp failed message:"+e.getMessage());
        }
    }

    /**
     * Returns true at once while CONNECTED; otherwise it discards the client and builds a fresh
     * one, only if online.
     */
    @Override
    public synchronized boolean connect() {
        //noinspection SimplifiableIfStatement
        if (ConnectionState.CONNECTED.equals(getConnectionState())) {
            return true;
        }
        connected = false;
        httpClient = null;

        if (isOnline()) {
            // Not connected: create a new HTTP client

             HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 7000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 7000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            httpClient = new DefaultHttpClient(httpParameters);
            Log.i(TAG, "New HTTP client constructed");
            connected = true;
        }


        return ConnectionState.CONNECTED.equals(getConnectionState());
    }

    @Override
    public synchronized ConnectionState getConnectionState() {
        if (isOnline() && connected) {
            return ConnectionState.CONNECTED;
        }
        return ConnectionState.OFFLINE;
    }

    private synchronized boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    /**
     * A missing client becomes an IOException, so callers' IOException branches handle it.
     */
    private synchronized DefaultHttpClient getHttpClient() throws IOException {
        if (httpClient == null) {
            throw new IOException("Null HTTP client");
        }

        return httpClient;
    }

}
