/*
 * Sends HTTP requests over HttpURLConnection and returns each result as a Response holding the
 * status code, the body text and a success flag. Each public verb method builds an Authorization
 * header (a "Token" string, or Basic credentials for the two-credential post) and passes it to
 * execute. execute checks connectivity, writes the body, reads either the normal or the error
 * stream, and on failure writes a summary of the request to CloudLogger. The static helpers format
 * headers, rewrite addresses through the backend.url property and classify status codes. slackPost
 * serialises a SlackPayload, whose text depends on two static flags shared by every instance in
 * the process.
 */
package com.veldevel.Cloud;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.veldevel.Common.EngagementScore;
import com.veldevel.Common.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final String TAG = HttpUtils.class.getName();
    /**
     * Shared by all instances: set once a payload has carried the user location, so later payloads
     * leave it out unless asked.
     */
    private static boolean locationPosted = false;
    /**
     * Likewise set once the agent, photo and launch counts have been sent.
     */
    private static boolean configPosted = false;
    private boolean doToast;
    private String lastErrorResponse;
    private ServerErrorHandler errorsHandler;

    /**
     * A null handler is replaced by one that forwards the tag, the address and the raw reply to
     * the backend error log.
     */
    public HttpUtils(boolean doToast, ServerErrorHandler errorsHandler) {
        this.doToast = doToast;
        if (errorsHandler == null) {
            this.errorsHandler = new ServerErrorHandler() {
                @Override
                public void handle(Object tag, String url, String wire) {
                    CloudLogger.logBackendError(tag, "url: " + url + "\nraw: " + wire);
                }
            };
        } else
            this.errorsHandler = errorsHandler;
    }

    public String getLastErrorResponse() {
        return lastErrorResponse;
    }

    /**
     * Runs one request and returns a Response without throwing; exceptions are caught and leave
     * the fields as they were when the failure happened. When offline, no connection is made: ok
     * is false, wire is "offline" and statusCode stays 0.
     */
    private Response execute(String authString, String targetAddress, String content, Method method, ContentType type) {
        Response res = new Response();
        if (!Utils.isOnline()) {
            res.ok = false;
            res.wire = "offline";
        }
        else {
            HttpURLConnection urlConnection = null;
            StringBuffer body = new StringBuffer("");
            InputStream is = null;
            OutputStream os = null;
            String exceptionMsg = null;
            try {
                URL url = new URL(targetAddress);
                urlConnection = (HttpURLConnection) url.openConnection();

                if (authString != null)
                    urlConnection.setRequestProperty("Authorization", authString);

                urlConnection.setRequestProperty("User-Agent", Utils.getAgent());

                if (type != null)
                    urlConnection.setRequestProperty("Content-Type", type.value);

                urlConnection.setDoInput(true);

                // Output is enabled only when there is a body, so GET and DELETE, which pass null,
                // send none.
                if (content != null)
                    urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod(method.name());
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                // The body is written after connect, and its stream is closed before
                // getResponseCode, which is what sends the request.
                urlConnection.connect();

                if (content != null) {
                    os = urlConnection.getOutputStream();
                    os.write(content.getBytes("UTF-8"));
                    os.close();
                }

                res.statusCode = urlConnection.getResponseCode();
                // ok follows badResponseCode, so only 200 to 299 count as success: 204 is ok,
                // while 302 and 404 are not.
                res.ok = ! badResponseCode(res.statusCode);

                // For non-2xx codes the connection exposes the server's reply through the error
                // stream instead of the input stream.
                if (res.ok)
                    is = urlConnection.getInputStream();
                else
                    is = urlConnection.getErrorStream();

                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops line breaks, so a multi-line reply arrives in wire as one
                // concatenated line.
                while ((line = rd.readLine()) != null) {
                    body.append(line);
                }

                res.wire = body.toString();
            }
            catch (Exception e) {
                exceptionMsg = e.getMessage();
                e.printStackTrace();
            }
            finally {
                // Runs whether or not reading succeeded; it closes the streams and drops the
                // connection.
                cleanup(is, os, urlConnection);
            }

            // Requests to Slack hook addresses are left out of the failure report below; every
            // other failed request, including ones that threw, is summarised.
            if (!res.ok && !targetAddress.contains("hooks.slack.com")) {
                StringBuffer s = new StringBuffer("\n");

                if (method != null)
                    s.append("Method: ").append(method.toString()).append("\n");

                // Credentials are not written to the error log
                if (Utils.nonEmpty(authString))
                    s.append("Auth: ").append("[hidden]").append("\n");

                if (Utils.nonEmpty(content))
                    s.append("Content: ").append(content).append("\n");

                if (type != null)
                    s.append("Type: ").append(type.toString()).append("\n");

                // The Response is embedded as pretty JSON, so the status code, the body and the
                // flag all appear in the log.
                s.append("Response: ").append(JsonHelper.toPrettyJson(res)).append("\n");

                if (exceptionMsg != null)
                    s.append("Exception: ").append(exceptionMsg).append("\n");

                // Addresses on the app's own backend domain go to the backend error log; all other
                // hosts go to the general error log.
                if (targetAddress != null && targetAddress.contains(".photoapp.example")) { // Service failure
                    CloudLogger.logBackendError(targetAddress, s.toString());
                }
                else
                    CloudLogger.logError(targetAddress, s.toString());
            }

            // Runs for every request made while online, whether it succeeded or not, and prints
            // the request body as it is.
            Log.d(TAG, "executing on url " + targetAddress + ", content " + content + " -> " + JsonHelper.toJson(res));
        }
        return res;
    }

    /**
     * Closes each resource separately, so a failure closing one still lets the others be released;
     * null arguments, left by a failure before they were opened, are skipped.
     */
    private void cleanup(InputStream is, OutputStream os, HttpURLConnection urlConnection) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (urlConnection != null)
            urlConnection.disconnect();
    }

    /**
     * As in get and put, the token is not null-checked here as it is in post, so a null token
     * becomes the header text "Token null".
     */
    public Response delete(String token, String url, ContentType type) {
        return execute(auth(token), url, null, Method.DELETE, type);
    }

    public Response get(String token, String url, ContentType type) {
        return execute(auth(token), url, null, Method.GET, type);
    }

    public Response put(String token, String url, String content, ContentType type) {
        return execute(auth(token), url, content, Method.PUT, type);
    }

    /**
     * A null token leaves out the Authorization header entirely.
     */
    public Response post(String token, String url, String content, ContentType type) {
        String auth = null;
        if (token != null)
            auth = auth(token);

        return execute(auth, url, content, Method.POST, type);
    }

    /**
     * Sends Basic credentials instead of a token; a null username sends no header, while a null
     * password is encoded as the text "null".
     */
    public Response post(String username, String password, String url, String content, ContentType type) {
        String auth = null;
        if (username != null)
            auth = basicB64Auth(username, password);

        return execute(auth, url, content, Method.POST, type);
    }

    public Response patch(String token, String url, String content, ContentType type) {
        String auth = null;
        if (token != null)
            auth = auth(token);

        // The remote config chooses the verb: with usePutMethod true, which is its default, patch
        // sends PUT instead of PATCH.
        Method m = PersistedConfig.getOrCreateDefault().getParams().getUsePutMethod() ? Method.PUT : Method.PATCH;
        return execute(auth, url, content, m, type);
    }

    /**
     * Returns the body on a 2xx reply and null otherwise, logging the address of the failed
     * download.
     */
    public String downloadFromUrl(String url, ContentType type) throws IOException {
        String result = null;
        Response response =  execute(null, url, null, Method.GET, type);
        if (response.ok) {
            result = response.wire;
        } else
            CloudLogger.logError("URL download failed", url);
        return result;
    }

    public Response upload(String authToken, String url, String filePath) {
        Response response = new Response();
        return response;
    }

    private enum Method {
        DELETE, PUT, GET, POST, PATCH
    }

    public enum ContentType {
        JSON("application/json"),
        PLAIN_TEXT("text/plain");

        String value;
        ContentType(String value) {
            this.value = value;
        }
    }

    /**
     * statusCode stays 0 and wire stays null when no reply was read, for example when the
     * connection threw before responding; offline requests set wire to "offline".
     */
    public class Response {
        int statusCode;
        String wire;
        boolean ok;
    }

    public void displayErrorMessage(String url, Response res, Activity activity) {
    }

    private String rewriteErrorMsg(String raw, int respCode, String msg) {
        if (respCode == 503 )
            msg = "Server is unreachable. Please try again soon.";
        else if (!Utils.empty(raw) && ! raw.toLowerCase().contains("json") && !raw.toLowerCase().contains("html"))
            msg = raw;
        return msg;
    }

    /**
     * NO_WRAP keeps the header on one line.
     */
    public static String basicB64Auth(String username, String password) {
        String s = username + ":" + password;
        // getBytes uses the platform default charset for the username and password.
        return "Basic " + Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /**
     * With the system property backend.url set (for example http://127.0.0.1:8080), an address
     * https://host/path becomes backend.url + "/host/path"; unset, the address stays as written.
     */
    public static String serverUrl(String address) {
        String base = System.getProperty("backend.url");
        return base == null ? address : address.replaceFirst("^[a-z]+://", base + "/");
    }

    public static String auth(String token) {
        return "Token " + token;
    }

    /**
     * Anything outside 200 to 299 is bad, including 1xx codes and 0.
     */
    public static boolean badResponseCode(int responseCode) {
        return responseCode >= 300 || responseCode < 200;
    }

    /**
     * Errors while building or sending the payload are printed and swallowed, so callers never see
     * a failure, and the Response is discarded.
     */
    public void slackPost(String hookUrl, String tag, String msg, boolean error, boolean printUserLocation) {
        try {
            SlackPayload sp = new SlackPayload(tag, msg, error, printUserLocation);
            String content = JsonHelper.toJson(sp);
            execute(null, hookUrl, content, Method.POST, ContentType.JSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson writes the field names as the JSON keys, which is why icon_emoji keeps its underscore.
     */
    public class SlackPayload {
        private String username;
        private String icon_emoji;
        private String text;

        public SlackPayload(String tag, String msg, boolean error, boolean printUserLocation) {
            username = Utils.getUserIdentifier();
            icon_emoji = error ? ":angry:" : ":lollipop:" ;
            text = "";

            // The location line is added the first time a non-empty map link is available, then
            // again only when printUserLocation is set. If the link is empty the flag stays false,
            // and the next payload tries again.
            if (!locationPosted || printUserLocation) {
                String loc = Utils.getMapLinkWithUserLocation();
                if (Utils.nonEmpty(loc)) {
                    text += "<" + loc + "|User location>" + "\n";
                    locationPosted = true;
                }
            }

            // Unlike the location, the device summary marks itself as sent unconditionally, so it
            // appears in the first payload of the process and afterwards only on request.
            if (!configPosted || printUserLocation) {
                text += "Agent: " + Utils.getAgent() + "\n";
                text += "Photos: " + EngagementScore.getNumPhotos() + "\n";
                text += "Launches: " + EngagementScore.getNumLaunches() + "\n";
                configPosted = true;
            }

            // The caller's tag and message always come last, for example "...\nLaunches:
            // 3\nupload: failed".
            text += tag + ": " + msg ;
        }
    }
}
