/*
 * Implements the backend calls as plain HTTP requests on URLs made of getBaseUrl plus a path. Each
 * method creates its own HttpUtils, sends a form or JSON body and reduces the response. The
 * boolean methods return true only for a non-null response whose ok flag is set, and the object
 * methods parse the response body with JsonHelper. A null response, a non-ok status or a parse
 * exception comes back as false or null.
 */
package com.veldevel.Cloud;

import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.User;

public class DjangoApiImpl implements DjangoApi {

    /**
     * Builds a new HttpUtils for every request, with false and a null ServerErrorHandler.
     */
    private HttpUtils getHttpUtils(){
        return new HttpUtils(false, null);
    }

    /**
     * The base URL ends with a slash, so the paths below are appended without a leading one.
     */
    public static String getBaseUrl(){
        return HttpUtils.serverUrl("https://backend.example/");
    }
    @Override
    public boolean createUser(String uuid) {
        String url = getBaseUrl() + "register/";
        // Form body with the uuid appended as is, e.g. uuid abc-1 gives username=abc-1. The token
        // and content type are null for this call.
        String data = "username=" + uuid;

        HttpUtils.Response response = getHttpUtils().post(null, url, data, null);

        return response != null && response.ok;
    }

    @Override
    public User login(String uuid) {
        String url = getBaseUrl() + "login/";
        String data = "username=" + uuid;

        HttpUtils.Response response = getHttpUtils().post(null, url, data, null);

        User user = null;
        if (response != null && response.ok) {
            try {
                // A body that fails to parse leaves user null, so a caller sees the same result as
                // for a rejected login.
                user = JsonHelper.fromJson(response.wire, User.class);
            } catch (Exception e ){
            }
        }

        return user;
    }

    @Override
    public boolean updateUser(User user) {
        String serverUploadSubPath = "api/profiles";
        // The detail URL ends with a slash, e.g. uuid u1 gives base + api/profiles/u1/.
        String patchUrl = getBaseUrl() + serverUploadSubPath + "/" + user.getUuid() + "/";

        HttpUtils httpUtils = getHttpUtils();
        // Only the copy from copyWithMutableFields is serialized, so the PATCH body holds that
        // subset of the User; the request is authorized with the token stored on the same User.
        String data = JsonHelper.toJson(user.copyWithMutableFields());
        HttpUtils.ContentType contentType = HttpUtils.ContentType.JSON;
        HttpUtils.Response response = httpUtils.patch(
                user.getToken(), patchUrl, data, contentType);

        return response != null && response.ok;

    }

    @Override
    public Collection createCollection(String token, String caption, boolean createdByUser){
        // The collection is built locally and sent as JSON; the method returns the server's
        // version parsed from the response, not unsaved.
        Collection unsaved = Collection.make(caption, createdByUser);
        String apiUrl = getBaseUrl() + "api/collections/";

        HttpUtils httpUtils = getHttpUtils();

        HttpUtils.Response response = httpUtils.post(token,
                apiUrl, JsonHelper.toJson(unsaved), HttpUtils.ContentType.JSON);

        Collection collection = null;
        if (response != null && response.ok){
            try {
                collection = JsonHelper.fromJson(response.wire, Collection.class);
            } catch (Exception e){}
        }

        return collection;
    }

    @Override
    public Image createImage(String token){
        String apiUrl = getBaseUrl() + "api/images/";

        HttpUtils httpUtils = getHttpUtils();
        // Posts with no body; the server creates the image, and its parsed form is returned.
        HttpUtils.Response response = httpUtils.post(
                token, apiUrl, null, HttpUtils.ContentType.JSON);

        Image image = null;
        if (response != null && response.ok){
            try {
                image = JsonHelper.fromJson(response.wire, Image.class);
            } catch (Exception e){}
        }

        return image;
    }

    @Override
    public boolean updateImage(String token, Image image){
        //TODO check eTag to make sure we don't overwrite anybody else's changes
        String apiUrl = getBaseUrl() + "api/images/" + image.getUuid() + "/";

        HttpUtils httpUtils = getHttpUtils();
        HttpUtils.Response response = httpUtils.patch(
                token, apiUrl, JsonHelper.toJson(image), HttpUtils.ContentType.JSON);

        return response != null && response.ok;
    }

    @Override
    public boolean addImageToCollection(String token, Image image, Collection collection){
       // Posts the image uuid as one JSON field to the collection's add endpoint, e.g. image uuid
       // i9 gives {"image":"i9"}.
       String apiUrl = getBaseUrl() + "api/collections/" + collection.getUuid() + "/add/";
        HttpUtils httpUtils = getHttpUtils();
        HttpUtils.Response response = httpUtils.post(
                token, apiUrl, singleValJson("image", image.getUuid()), HttpUtils.ContentType.JSON);

        return response != null && response.ok;
    }

    @Override
    public Collection downloadCollection(String token, String uuid) {

        // This detail URL has no trailing slash, unlike the URLs used for update and add.
        String apiUrl = getBaseUrl() + "api/collections/" + uuid;

        HttpUtils httpUtils = getHttpUtils();
        HttpUtils.Response response = httpUtils.get(
                token, apiUrl, HttpUtils.ContentType.JSON);

        Collection collection = null;
        if (response != null && response.ok){
            try {
                collection = JsonHelper.fromJson(response.wire, Collection.class);
            } catch (Exception e){}
        }

        return collection;
    }

    @Override
    public Image downloadImage(String token, String uuid) {

        String apiUrl = getBaseUrl() + "api/images/" + uuid;

        HttpUtils httpUtils = getHttpUtils();
        HttpUtils.Response response = httpUtils.get(
                token, apiUrl, HttpUtils.ContentType.JSON);

        Image image = null;
        if (response != null && response.ok){
            try {
                image = JsonHelper.fromJson(response.wire, Image.class);
            } catch (Exception e){}
        }

        return image;
    }

    /**
     * Joins key and value into one JSON object by string concatenation, e.g. ("image", "i9") gives
     * {"image":"i9"}.
     */
    private static String singleValJson(String key, String value) {
        return "{" + "\"" + key + "\"" + ":" + "\"" + value + "\"" + "}";
    }
}
