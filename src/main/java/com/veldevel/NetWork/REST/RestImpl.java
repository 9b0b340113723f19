/*
 * Client for a REST service of user profiles, places, beacons, events, collections and images,
 * built on a CloudHttpAdapter. Callers run connect() and then login(), which posts a username and
 * stores the returned UserToken; the other requests send that token as an "Authorization: Token
 * ..." header, mostly through the shared get, create, update and delete helpers. Listings first
 * read a "count" field, then fetch items one at a time by overall index, mapping each index to a
 * 1-based page of ten results. Two single-page caches, one static and one per instance, keep
 * lookups on the same page from repeating the request. Failures are counted in UsageStats and come
 * back as null or false.
 */
package com.veldevel.NetWork.REST;

import android.accounts.NetworkErrorException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.UsageStats.UsageStats;
import com.veldevel.NetWork.CloseableHttpAdapterImpl;
import com.veldevel.NetWork.CloudHttpAdapter;
import com.veldevel.NetWork.ResponseContent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestImpl implements RestApi {
    private static String TAG = RestImpl.class.getName();
    /**
     * Single-entry page cache used by getPage. It is static, so every RestImpl instance shares it.
     */
    private static ResponseContent cachedPage = null;
    /**
     * The path whose response is held in cachedPage. Null means nothing is cached, and
     * getNumberOfEntries sets it to null to force the next getPage to refetch.
     */
    private static String cachedPagePath = null;

    /**
     * Null until connect() creates it. The request methods dereference it without a null check, so
     * connect() must run before any of them.
     */
    private CloudHttpAdapter cloudHttpAdapter = null;
    /**
     * Null until login succeeds. It is also reset to null when a login fails. getUuid, getToken
     * and every helper that builds an Authorization header read it, so they need a prior
     * successful login.
     */
    private UserToken userToken = null;

    /**
     * Creates the adapter only on the first call and reuses it afterwards. It then connects only
     * when the adapter is not already in the CONNECTED state. The method is synchronized, so two
     * threads cannot both see a null adapter and create two of them.
     */
    @Override
    public synchronized void connect() {
        if (cloudHttpAdapter == null) {
            cloudHttpAdapter = new CloseableHttpAdapterImpl(App.getContext(), "https://api.service.example");
        }

        if (!isConnected()) {
            cloudHttpAdapter.connect();
        }
    }

    /**
     * Reports true only when an adapter exists and its state is CONNECTED. Any other state, or a
     * missing adapter, gives false.
     */
    @Override
    public boolean isConnected() {
        if (cloudHttpAdapter == null || cloudHttpAdapter.getConnectionState() != CloudHttpAdapter.ConnectionState.CONNECTED)
            return false;

        return true;
    }

    /**
     * Reads the adapter state directly, so connect() must have been called first. When the adapter
     * is not CONNECTED, the method returns false without counting a login event.
     */
    @Override
    public boolean login(String uid)  {
        if (cloudHttpAdapter.getConnectionState() == CloudHttpAdapter.ConnectionState.CONNECTED) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_LOGIN);
            return setToken(uid);
        }
        return false;
    }

    /**
     * Delegates to the stored token, so it only works after a successful login.
     */
    @Override
    public String getUuid() {
        return userToken.getUuid();
    }
    @Override
    public String getToken() {
        return userToken.getToken();
    }

    /**
     * Fetches one profile with a GET. It returns null when the request fails or gets no response.
     */
    @Override
    public RestResponse readUser(String uuid) {
        String path = "/api/profiles/" + uuid + "/";
        return read(path);
    }

    /**
     * Sends the profile data as a single "data" form field in a PATCH request. The result follows
     * the rules in update().
     */
    @Override
    public boolean updateUser(String uuid, String data) {
        List<NameValuePair> dataParams = new ArrayList<>();
        dataParams.add(new BasicNameValuePair("data", data));

        String path = "/api/profiles/" + uuid + "/";
        return update(dataParams, path);
    }

    /**
     * Returns the single profile registered to the number. It returns null when there is none or
     * when the request or parsing fails. More than one match fails the checkState assertion.
     */
    @Override
    public RestResponse searchUserByPhoneNumber(String phoneNumber) {
        // replaceAll takes a regex, and a bare "+" is a quantifier there, so Pattern.quote makes
        // it literal. The plus is written as "%2b" because a raw "+" in a query string decodes as
        // a space. For example, "+15550100" becomes "%2b15550100".
        String revisedPhoneNumber = phoneNumber.replaceAll(Pattern.quote("+"), "%2b");
        String path = "/api/profiles/search/?phone=" + revisedPhoneNumber;
        Log.i(TAG, "lookupUserUuid path: " + path);
        try {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_READ);
            List<NameValuePair> headerParams = new ArrayList<>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
            ResponseContent responseContent = cloudHttpAdapter.get(path, headerParams);
            Log.i(TAG, "lookupUserUuid response:" + responseContent.getContentAsString());
            JSONObject json = new JSONObject(responseContent.getContentAsString());
            // "count" holds the total number of matches, not just the number on this page. Only
            // count 1 leads to reading results[0].
            int numOfUsersWithThisNumber = Integer.parseInt(json.getString("count"));

            Assertions.checkState(numOfUsersWithThisNumber <= 1,
                    "More then one user with number " + phoneNumber);

            if (numOfUsersWithThisNumber == 1) {
                return (RestResponse.fromJson(json.getJSONArray("results").getJSONObject(0)));
            }
            else {
                return null;
            }
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        } catch (JSONException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            e.printStackTrace();
        }
        return null;
    }


    // Places

    @Override
    public String createPlace(Double latitude, Double longitude, boolean isPublic, String data) {
        List<NameValuePair> dataParams = new ArrayList<>();
        dataParams.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
        dataParams.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
        dataParams.add(new BasicNameValuePair("public", Boolean.toString(isPublic)));
        dataParams.add(new BasicNameValuePair("data", data));

        String path = "/api/places/";

        return create(dataParams, path);
    }

    @Override
    public RestResponse readPlace(String uuid) {
        String path = "/api/places/" + uuid + "/";
        return read(path);
    }

    /**
     * Sends only the visibility flag and the data, so the coordinates are not changed by this
     * PATCH.
     */
    @Override
    public boolean updatePlace(String uuid, boolean isPublic, String data) {
        List<NameValuePair> dataParams = new ArrayList<>();
        dataParams.add(new BasicNameValuePair("public", Boolean.toString(isPublic)));
        dataParams.add(new BasicNameValuePair("data", data));

        String path = "/api/places/" + uuid + "/";
        return update(dataParams, path);
    }

    /**
     * Returns true whenever the DELETE request raises no NetworkErrorException. The response body
     * is not inspected.
     */
    @Override
    public boolean deletePlace(String uuid) {
        String path = "/api/places/" + uuid + "/";
        return delete(path);
    }

    /**
     * Returns null when the count cannot be read. Otherwise it fetches every place by index, one
     * request per page. getNumberOfPlacesNear clears the static page cache first, so the pages are
     * read fresh for each search. The index order follows the server's result order.
     */
    @Override
    public List<RestResponse> searchPlacesNearLatLong(Double latitude, Double longitude, double delta) {
        List<RestResponse> result = new ArrayList<>();

        // The count comes from getNumberOfEntries, which also clears cachedPagePath.
        Integer numberOfPlaces = getNumberOfPlacesNear(latitude, longitude, delta);

        if (numberOfPlaces == null)
            result = null;
        else {
            for (int i = 0; i < numberOfPlaces; i++) {
                RestResponse restResponse = getPlaceNearLatLongWithIndex(latitude, longitude,i,delta);
                Assertions.assertNotNull(restResponse, "");
                result.add(restResponse);
            }
        }

        return result;
    }

    public Integer getNumberOfPlacesNear(Double latitude, Double longitude, double delta) {
        String path = "/api/places/search/?latitude="+latitude+"&longitude="+longitude + "&delta=" + delta;
        Log.i(TAG, "path: " + path);

        Integer res = getNumberOfEntries(path);
        Log.i(TAG, "num places = " + res);
        return res;
    }

    /**
     * Maps an overall index to a 1-based page of ten results and a slot within that page. For
     * example, index 23 becomes page 3, slot 3. It returns null when the page request fails, the
     * JSON does not parse, or the slot is past the end of the page.
     */
    private RestResponse getPlaceNearLatLongWithIndex(Double latitude, Double longitude, int index, double delta) {
        int pageIndex = (index / 10) + 1;
        int indexInPage = index % 10;

        String path = "/api/places/search/?latitude="+latitude+"&longitude="+longitude + "&delta=" + delta +"&page=" + pageIndex;
        // Consecutive indices on the same page hit the static cache, so ten places cost one
        // request.
        ResponseContent responseContent = getPage(path);
        if (responseContent == null)
            return null;

        RestResponse response = null;
        try {
            JSONObject json = new JSONObject(responseContent.getContentAsString());
            JSONArray resultArray = json.getJSONArray("results");
            int numberOfEventsInThisPage = resultArray.length();

            if (indexInPage < numberOfEventsInThisPage) {
                Log.i(TAG, "entry:" + json.getJSONArray("results").getJSONObject(indexInPage));
                response = RestResponse.fromJson(json.getJSONArray("results").getJSONObject(indexInPage));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }




    // Beacons
    @Override
    public String createBeacon(String mac, boolean isPublic, String data) {
        List<NameValuePair> dataParams = new ArrayList<>();
        dataParams.add(new BasicNameValuePair("mac", mac));
        dataParams.add(new BasicNameValuePair("public", Boolean.toString(isPublic)));
        dataParams.add(new BasicNameValuePair("data", data));

        String path = "/api/beacons/";

        return create(dataParams, path);
    }

    @Override
    public RestResponse readBeacon(String uuid) {
        String path = "/api/beacons/" + uuid + "/";
        return read(path);
    }

    @Override
    public boolean updateBeacon(String uuid, boolean isPublic, String data) {
        List<NameValuePair> dataParams = new ArrayList<>();
        dataParams.add(new BasicNameValuePair("public", Boolean.toString(isPublic)));
        dataParams.add(new BasicNameValuePair("data", data));

        String path = "/api/beacons/" + uuid + "/";
        return update(dataParams, path);
    }

    @Override
    public boolean deleteBeacon(String uuid) {
        String path = "/api/beacons/" + uuid + "/";
        return delete(path);
    }

    /**
     * Returns null when the count request fails. Otherwise it returns every beacon, walking the
     * indices from count-1 down to 0.
     */
    @Override
    public List<RestResponse> getAllBeacons() {
        List<RestResponse> result = new ArrayList<>();

        // Reading the count clears the static page cache, so this listing does not reuse a page
        // from an earlier call.
        Integer numberOfBeacons = getNumberOfBeacons();

        if (numberOfBeacons == null)
            result = null;
        else {
            // return most recent beacons first (beacon index 0 is always the oldest one!)
            for (int i = numberOfBeacons - 1; i >= 0; i--) {
                RestResponse restResponse = getBeacon(i);
                Assertions.assertNotNull(restResponse, "");
                result.add(restResponse);
            }
        }

        return result;
    }

    public Integer getNumberOfBeacons() {
        String path = "/api/beacons/";
        return getNumberOfEntries(path);
    }

    /**
     * Uses the same paging as the place search: ten results per page and 1-based page numbers. For
     * example, index 9 is page 1, slot 9, and index 10 is page 2, slot 0. It returns null when the
     * page fails to load or parse, or when the slot is past the page's end.
     */
    private RestResponse getBeacon(int beaconIndex) {
        int pageIndex = (beaconIndex / 10) + 1;
        int indexInPage = beaconIndex % 10;

        String path = "/api/beacons/?page=" + pageIndex;
        Log.i(TAG, "path: " + path);

        ResponseContent responseContent = getPage(path);
        if (responseContent == null)
            return null;
        Log.i(TAG, "getEvent responseContent:" + responseContent.getContentAsString());

        RestResponse response = null;
        try {
            JSONObject json = new JSONObject(responseContent.getContentAsString());
            JSONArray resultArray = json.getJSONArray("results");
            int numberOfEventsInThisPage = resultArray.length();

            if (indexInPage < numberOfEventsInThisPage) {
                Log.i(TAG, "entry:" + json.getJSONArray("results").getJSONObject(indexInPage));
                response = RestResponse.fromJson(json.getJSONArray("results").getJSONObject(indexInPage));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Downloads the full beacon list and scans it in order for an exact MAC match. The cost grows
     * with the total number of beacons. It returns null when nothing matches or when the list
     * could not be read.
     */
    @Override
    public RestResponse lookupBeacon(String mac) {
        List<RestResponse> allBeacons = getAllBeacons();

        if (allBeacons != null) {
            for (RestResponse response : allBeacons) {
                if (response != null && response.getMac().equals(mac))
                    return response;
            }
        }

        return null;
    }


    // Events
    @Override
    public List<RestResponse> getLatestEvents(String topic, int k) {
        Log.i(TAG, "getLatestEvents topic: " + topic + ", k: " + k);
        List<RestResponse> result = new ArrayList<>();

        Integer numberOfEvents = getNumberOfEvents(topic);
        if (numberOfEvents == null)
            result = null;
        else {
            // Walks from the newest index down to, but not including, count-1-k, and never below
            // 0. For example, with count 25 and k 3 it reads indices 24, 23 and 22. With count 2
            // and k 5 it reads only 1 and 0. With k 0 or less it returns an empty list.
            for (int index = numberOfEvents-1;
                 index > (numberOfEvents-1-k) && index >= 0; // go backward until k events found, or we reach the earliest event
                 index--) {
                RestResponse restResponse = getEvent(topic, index);
                Assertions.assertNotNull(restResponse, "Failed to get response #" + (numberOfEvents-1-index)
                + " out of " + k + " in total " + numberOfEvents);
                Log.i(TAG, "Index #" + (numberOfEvents-1-index) + " response: " + restResponse);
                result.add(restResponse);
            }
        }

        return result;
    }

    @Override
    public List<RestResponse> getEventsSinceTimestamp(String topic, long timestamp) {
        Log.i(TAG, "getEventsSinceTimestamp: " + timestamp);
        // This log line issues its own count request, so the event count is fetched twice per
        // call.
        Log.i(TAG, "num of events: " + getNumberOfEvents(topic));

        List<RestResponse> result = new ArrayList<>();

        Integer numberOfEvents = getNumberOfEvents(topic);
        if (numberOfEvents != null) {
            // Walks from the newest index toward the oldest and stops at the first event with
            // createdAt <= timestamp. This relies on higher indices holding newer events, so
            // everything older than that event is skipped without being fetched.
            for (int index = numberOfEvents - 1; index >= 0; index--) {
                RestResponse restResponse = getEvent(topic, index);
                Assertions.assertNotNull(restResponse, "");
                if (restResponse != null && restResponse.getCreatedAt() <= timestamp)
                    return result;

                result.add(restResponse);
            }
            return result;
        }

        return null;
    }

    /**
     * Each call may issue a network request, so it asserts that it is not running on the UI
     * thread. The topic is concatenated into the query unencoded.
     */
    private RestResponse getEvent(String topic, int eventIndex) {
        Assertions.checkNotOnUiThread();

        final String path = "/api/events/search/?topic="+topic;
        final JSONObject jsonObject = getObjectByIndex(path, eventIndex);
        return jsonObject == null ? null : RestResponse.fromJson(jsonObject);
    }

    /**
     * The path must already contain a query, because the page number is appended with "&". For
     * example, index 12 on "/api/events/search/?topic=t" requests "...?topic=t&page=2" and takes
     * slot 2.
     */
    private JSONObject getObjectByIndex(String path, int overallIndex) {
        Assertions.assertNotNull((Object) path, "");
        Assertions.checkState(overallIndex >= 0, "illegal object index");

        int pageIndex = (overallIndex / 10) + 1;
        int indexInPage = overallIndex % 10;
        String fullPath = path + "&page=" + pageIndex;
        return getObjectFromPage(fullPath, indexInPage);
    }

    /**
     * Per-instance page cache used only by getObjectFromPage. It is separate from the static
     * cachedPage. Neither getNumberOfEntries nor getNumberOfEvents clears it, so a page can stay
     * cached across calls until another path is requested.
     */
    String newCachedPagePath = null;
    JSONArray newCachedPageArray = null;
    /**
     * -1 means no page has been cached yet. It is compared against the requested slot.
     */
    int newCachedPageArraySize = -1;
    /**
     * Refetches when the path differs from the cached one, or when the slot is at or past the
     * cached page's size. That second case lets a short page that was read earlier be read again
     * in case it now holds more entries. The cache is replaced only after the new page parses, so
     * a failed fetch keeps the previous page. It returns null on failure or when the slot is still
     * out of range after the refetch.
     */
    private JSONObject getObjectFromPage(String pagePath, int indexInPage) {
        Assertions.assertNotNull((Object) pagePath, "");
        Assertions.checkState(indexInPage >= 0, "illegal index in page.");
        if ((newCachedPagePath == null) ||
                !newCachedPagePath.equals(pagePath) ||
                (indexInPage >= newCachedPageArraySize)) {
            ResponseContent responseContentPage = get(pagePath);
            if (responseContentPage == null)
                return null;
            JSONArray pageArray;
            try {
                pageArray = new JSONObject(responseContentPage.getContentAsString()).getJSONArray("results");
                if (pageArray == null) {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
            newCachedPagePath = pagePath;
            newCachedPageArray = pageArray;
            newCachedPageArraySize = pageArray.length();
        }

        // Still reached after a refetch, because the fresh page may also be shorter than the
        // requested slot.
        if (indexInPage >= newCachedPageArraySize) {
            return null;
        }

        try {
            return newCachedPageArray.getJSONObject(indexInPage);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the total number of events on the topic from the first page's "count". It returns null
     * when the request fails or the JSON does not parse. It does not clear either page cache.
     */
    public Integer getNumberOfEvents(String topic) {
        final String path = "/api/events/search/?topic="+topic;
        ResponseContent responseContent = get(path);

        if (responseContent != null) {
            Log.i(TAG, "getAllBeacons responseContent:" + responseContent.getContentAsString());

            try {
                return Integer.parseInt(new JSONObject(responseContent.getContentAsString()).getString("count"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    // Collections
    @Override
    public String createCollection(){
        List<NameValuePair> dataParams = new ArrayList<>();

        List<NameValuePair> headerParams = new ArrayList<>();
        headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
        ResponseContent res = null;
        try {
            res = cloudHttpAdapter.post("/api/collections/", headerParams, dataParams);
            JSONObject json = new JSONObject(res.getContentAsString());

            Log.i(TAG, json.getString("uuid"));
            return json.getString("uuid");
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        } catch (JSONException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            e.printStackTrace();
        }
        return null;
    }

    // Images
    @Override
    public ResponseContent createImageContainer(String collectionUuid, double lat, double lng){
        List<NameValuePair> dataParams = new ArrayList<>();
        dataParams.add(new BasicNameValuePair("collection", collectionUuid));
        dataParams.add(new BasicNameValuePair("latitude", Double.toString(lat)));
        dataParams.add(new BasicNameValuePair("longitude", Double.toString(lng)));

        List<NameValuePair> headerParams = new ArrayList<>();
        headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
        ResponseContent res = null;
        try {
            res = cloudHttpAdapter.post("/api/images/", headerParams, dataParams);

        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        }

        return res;
    }

    @Override
    public String getImageContainerUrl(ResponseContent responseContent) {
        String imageContainerUrl = null;
        try {
            JSONObject json = new JSONObject(responseContent.getContentAsString());
            imageContainerUrl = json.getString("s3_public_url");
        } catch (JSONException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            e.printStackTrace();
        }

        return imageContainerUrl;
    }
    @Override
    public String getImageContainerUuid(ResponseContent responseContent) {
        String imageContainerUuid = null;
        try {
            JSONObject json = new JSONObject(responseContent.getContentAsString());
            imageContainerUuid = json.getString("uuid");
        } catch (JSONException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            e.printStackTrace();
        }

        return imageContainerUuid;
    }

    /**
     * Decodes the file at the URI's path into a Bitmap and re-encodes it as JPEG at quality 70.
     * The upload therefore sends re-compressed bytes, not the original file. A decode failure
     * trips the non-null assertion.
     */
    private byte[] getBytesFromImage(String imageUri) {
        Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(imageUri).getPath());
        Assertions.assertNotNull(bitmap, "");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    @Override
    public void uploadImageToContainer(String imageUri, String containerUuid) {
        String path = "/api/images/" + containerUuid + "/upload/";

        List<NameValuePair> headerParams = new ArrayList<>();
        headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));

        byte[] imageBytes = getBytesFromImage(imageUri);

        try {
            cloudHttpAdapter.postImage(path, headerParams, "", imageBytes);
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        }
    }



    // Private methods

    private String create(List<NameValuePair> dataParams, String path) {
        List<NameValuePair> headerParams = new ArrayList<>();
        headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
        try {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_WRITE);
            ResponseContent res = cloudHttpAdapter.post(path, headerParams, dataParams);
            Log.i(TAG, "createPlace response = " + res.getContentAsString());
            return new JSONObject(res.getContentAsString()).getString("uuid");
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        } catch (JSONException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when get() yields nothing. Otherwise it hands the whole body to
     * RestResponse.fromJson.
     */
    private RestResponse read(String path) {
        ResponseContent responseContent = get(path);

        if (responseContent == null)
            return null;

        return RestResponse.fromJson(responseContent.getContentAsString());
    }

    /**
     * Base GET used by most reads. It counts a read, sends the token header and returns the
     * adapter's response unchanged, which may itself be null. It returns null after a
     * NetworkErrorException. It is package-private, unlike the other helpers.
     */
    ResponseContent get(String path) {
        try {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_READ);
            List<NameValuePair> headerParams = new ArrayList<>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));

            Log.i(TAG, "GET path: " + path);
            ResponseContent res = cloudHttpAdapter.get(path, headerParams);
            Log.i(TAG, "GET response: " + (res == null ? "null" : res.getContentAsString()));
            return res;
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts a write even when the request then fails. On failure it also counts an error and
     * returns false.
     */
    private boolean delete(String path) {
        try {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_WRITE);
            List<NameValuePair> headerParams = new ArrayList<>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
            cloudHttpAdapter.delete(path, headerParams);
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends a PATCH and treats any parsed response as success, unless the body has "detail" equal
     * to "Not found". For example, {"detail":"Not found"} gives false and {"uuid":"x"} gives true.
     * Network and JSON errors also give false.
     */
    private boolean update(List<NameValuePair> dataParams, String path) {
        boolean result = false;
        try {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_WRITE);
            List<NameValuePair> headerParams = new ArrayList<>();
            headerParams.add(new BasicNameValuePair("Authorization", "Token " + userToken.getToken()));
            ResponseContent res = cloudHttpAdapter.patch(path, headerParams, dataParams);
            Log.i(TAG, "update " + path + " response = " + res.getContentAsString());
            JSONObject json = new JSONObject(res.getContentAsString());
            if ((! json.has("detail")) || (! json.getString("detail").equals("Not found"))){
                result = true;
            }
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.i(TAG, "NetworkErrorException");
            e.printStackTrace();
        } catch (JSONException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Posts the username to "/login/" without an Authorization header, since no token exists yet.
     * An empty or missing body clears the stored token. A non-empty body replaces it with the
     * parsed token. The result is true only when a token exists and reports itself valid.
     */
    private boolean setToken(String username) {
        try {
            // build the login message
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_WRITE);
            List<NameValuePair> dataParams = new ArrayList<>();
            dataParams.add(new BasicNameValuePair("username", username));
            ResponseContent res = cloudHttpAdapter.post("/login/", dataParams);
            if (res == null || res.getContentAsString() == null || res.getContentAsString().length() == 0)
                userToken = null;
            if (res != null) {
                if (res.getContentAsString() != null) {
                    if (res.getContentAsString().length() > 0) {
                        Log.i(TAG, "Username: " + username + ", login response received");
                        userToken = UserToken.fromJson(res.getContentAsString());
                        Log.i(TAG, "token received: " + (userToken != null));
                    }
                }
            }
        } catch (NetworkErrorException e) {
            UsageStats.getInstance().incEvent(UsageStats.Event.REST_ERROR);
            Log.e(TAG, "Failed getting login userToken.");
            userToken = null;
            return false;
        }

        return (userToken != null && userToken.isValid());
    }

    /**
     * Returns the cached response when the path matches the last one fetched, and otherwise
     * fetches the page and caches it. cachedPagePath is updated only after a non-null fetch.
     */
    private ResponseContent getPage(String path) {
        Assertions.assertNotNull((Object) path, "");

        if (cachedPagePath == null || !cachedPagePath.equals(path)) {
            cachedPage = get(path);
            if (cachedPage == null)
                return null;
            cachedPagePath = path;
        }
        Assertions.assertNotNull(cachedPage, "");
        return cachedPage;
    }


    /**
     * Reads "count" from the listing's first page. It returns null when the request fails or the
     * JSON does not parse.
     */
    private Integer getNumberOfEntries(String path) {
        // A listing starts here, so its pages are read anew
        cachedPagePath = null;
        ResponseContent responseContent = get(path);

        if (responseContent == null) {
            Log.e(TAG, "getAllBeacons responseContent is null");
        } else {
            Log.i(TAG, "getAllBeacons responseContent:" + responseContent.getContentAsString());

            try {
                return Integer.parseInt(new JSONObject(responseContent.getContentAsString()).getString("count"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * May be null before login or after a failed one.
     */
    public UserToken getUserToken() { return userToken;}
}
