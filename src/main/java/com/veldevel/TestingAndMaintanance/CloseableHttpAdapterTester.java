/*
 * Exercises a cloud HTTP adapter against a server. test builds the adapter, connects, and starts a
 * background task only when the state reads CONNECTED. The task logs in with a fixed username to
 * get a token, then lists places, creates one, lists again, patches a place by a fixed uuid and
 * lists once more, logging each response. Every request after login carries an Authorization
 * header of "Token " plus the token. The adapter sits in a static field that both test and the
 * task read, so test must assign it before the task sends any request.
 */
package com.veldevel.TestingAndMaintanance;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veldevel.NetWork.CloseableHttpAdapterImpl;
import com.veldevel.NetWork.CloudHttpAdapter;
import com.veldevel.NetWork.REST.UserToken;
import com.veldevel.NetWork.ResponseContent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloseableHttpAdapterTester {
    private static String TAG = CloseableHttpAdapterTester.class.getName();
    private static CloudHttpAdapter cloudHttpAdapter = null;

    /**
     * Returns true only when connect() leaves the adapter CONNECTED and the task was started; the
     * requests run later on a background thread, so this result says nothing about their outcome.
     */
    public boolean test(Context context) {
        boolean started = false;
        cloudHttpAdapter = new CloseableHttpAdapterImpl(context, "http://dev.example");
        Log.i(TAG, "cloudHttpAdapter connection state:" + cloudHttpAdapter.getConnectionState());
        cloudHttpAdapter.connect();
        if (cloudHttpAdapter.getConnectionState() == CloudHttpAdapter.ConnectionState.CONNECTED) {
            Log.i(TAG, "CONNECTED");
            new TestGetTask().execute(cloudHttpAdapter);
            started = true;
        }
        return started;
    }

    /**
     * doInBackground ignores the adapter passed to execute and reads the static cloudHttpAdapter
     * field instead.
     */
    private class TestGetTask extends AsyncTask<CloudHttpAdapter, Void, Boolean> {

        @Override
        protected Boolean doInBackground(CloudHttpAdapter... cloudAdapters) {
            // Without a valid token no request is sent and the task reports false; otherwise it
            // reports true whatever each request returns, because every helper catches its own
            // network errors.
            UserToken userToken = getToken();
            if (userToken == null) {
                return false;
            } else {
                testGetAllPlaces(userToken);

                Log.i(TAG, "__________________________");
                Log.i(TAG, "Test Create new place");
                testCreateNewPlace(userToken);
                testGetAllPlaces(userToken);

                Log.i(TAG, "__________________________");
                Log.i(TAG, "Test Update");
                testUpdatePlace(userToken, "QPGBqxhwK86tQbuznqd9iR");
                testGetAllPlaces(userToken);

                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "result:" + result);
        }
    }

    /**
     * Posts the username as form data to the login path. The parsed token is returned only when
     * its token string has exactly 40 characters and its uuid exactly 22; otherwise it logs which
     * check failed and returns null, as it also does on NetworkErrorException.
     */
    private UserToken getToken() {
        UserToken token = null;
        try {
            List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
            dataParams.add(new BasicNameValuePair("username", "+15555550100"));
            ResponseContent res = cloudHttpAdapter.post("/login/", dataParams);

            UserToken userToken = UserToken.fromJson(res.getContentAsString());

            if (userToken.getToken() == null || userToken.getToken().length() != 40) {
                Log.e(TAG, "Invalid userToken token.");
            } else if (userToken.getUuid() == null || userToken.getUuid().length() != 22) {
                Log.e(TAG, "Invalid userToken UUID.");
            } else {
               token =  userToken;
            }
        } catch (NetworkErrorException e) {
            Log.e(TAG, "Failed getting login userToken.");
        }
        return token;
    }

    /**
     * Sends a GET with the Authorization header and logs the response body; a network error is
     * logged with its stack trace and not rethrown.
     */
    private boolean testGetAllPlaces(UserToken userToken) {
        try {
            List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
            ResponseContent res = cloudHttpAdapter.get("/api/places/", headerParams);
            Log.i(TAG, "get response = " + res.getContentAsString());
        } catch (NetworkErrorException e) {
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        }
        return false;
    }

    private boolean testCreateNewPlace(UserToken userToken) {
        try {
            List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));

            List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
            dataParams.add(new BasicNameValuePair("latitude", "6"));
            dataParams.add(new BasicNameValuePair("longitude", "5"));
            dataParams.add(new BasicNameValuePair("data", "blabla"));
            // The create request sends the Authorization header as a header and latitude,
            // longitude and data as form fields.
            ResponseContent res = cloudHttpAdapter.post("/api/places/", headerParams, dataParams);

            Log.i(TAG, "testCreateNewPlace response = " + res.getContentAsString());
        } catch (NetworkErrorException e) {
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        }
        return false;
    }

    private boolean testUpdatePlace(UserToken userToken, String uuid) {
        try {
            List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));

            List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
            dataParams.add(new BasicNameValuePair("latitude", "6"));
            dataParams.add(new BasicNameValuePair("longitude", "5"));
            dataParams.add(new BasicNameValuePair("data", "blabla"));

            // The path is built from the uuid, so a uuid "abc" gives "/api/places/abc/"; the body
            // carries the same three fields as the create request.
            ResponseContent res = cloudHttpAdapter.patch("/api/places/" + uuid + "/",headerParams, dataParams);

            Log.i(TAG, "testCreateNewPlace response = " + res.getContentAsString());
        } catch (NetworkErrorException e) {
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        }
        return false;
    }
}
