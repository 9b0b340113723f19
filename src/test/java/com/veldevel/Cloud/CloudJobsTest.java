/*
 * Robolectric tests that drive the app's cloud jobs against a local BackendServer: sign-up and
 * login, fetching remote config, error and activity posts to webhooks, and the basic-auth header.
 * Each test starts its own server and passes its URL to the app through the backend.url system
 * property. Each test also clears the app's static singletons and cached device identity, so every
 * test begins as a fresh install. Jobs run on the AsyncTask pool, so every check first calls
 * settle(), which waits until the pool and the main looper are both quiet. Only then are the
 * server's user records, its hook log or the Robolectric log read.
 */
package com.veldevel.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.veldevel.Cloud.DataModel.User;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Common.Utils;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/** Issue B's jobs against the back-end stand-in, reached through the backend.url setting. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * A new server for each test, stopped in stopServer; some tests also stop it themselves to
     * make the back end unreachable.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, so the URL is read from baseUrl() rather than built from
        // a fixed number.
        server = BackendServer.start(0);
        // This property is how the app's requests find this test's server; stopServer clears it
        // again.
        System.setProperty("backend.url", server.baseUrl());
        // The app's singletons outlive a test; each test is a fresh install.
        for (Class<?> c : new Class<?>[]{UserData.class, PersistedConfig.class, PreferencesStorage.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        // Utils keeps the device id and phone number in statics, so they are nulled here along
        // with the singletons above.
        ReflectionHelpers.setStaticField(Utils.class, "deviceId", null);
        ReflectionHelpers.setStaticField(Utils.class, "defaultPhoneNumber", null);
        // LogThrottler's state would otherwise carry over between tests just like the singletons.
        LogThrottler.clear();
        // The permission lets the app read the device id and line number set just below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        // Both values are checked again in firstStartSignsUpLogsInAndUpdatesTheProfile, as the
        // device_id and phone the server stored.
        shadowOf(phone).setLine1Number("5551234567");
    }

    @After
    public void stopServer() {
        System.clearProperty("backend.url");
        server.stop();
    }

    @Test
    public void firstStartSignsUpLogsInAndUpdatesTheProfile() throws Exception {
        runLoginOrSignup();

        User user = UserData.getInstance().getUser();
        JsonObject held = server.user(user.getUsername());
        assertTrue(user.hasToken());
        assertEquals(held.get("token").getAsString(), user.getToken());
        assertEquals(held.get("uuid").getAsString(), user.getUuid());
        assertEquals("356938035643809", held.get("device_id").getAsString());
        assertEquals("5551234567", held.get("phone").getAsString());
        // Exactly one new-user post shows the sign-up path ran once.
        assertEquals(1, hookPosts("YOUR_NEW_USER_WEBHOOK", "New user: Signup"));
    }

    @Test
    public void laterStartLogsInOnly() throws Exception {
        runLoginOrSignup();
        String token = UserData.getInstance().getUser().getToken();
        // Only UserData is reset, so the second run has to rebuild the user from what the first
        // run stored. An unchanged token and still one sign-up post show that it logged in instead
        // of signing up again.
        ReflectionHelpers.setStaticField(UserData.class, "instance", null); // the app starts again

        runLoginOrSignup();

        assertEquals(token, UserData.getInstance().getUser().getToken());
        assertEquals(1, hookPosts("YOUR_NEW_USER_WEBHOOK", "New user: Signup"));
        assertEquals(0, hookPosts("YOUR_INTERNAL_ERROR_WEBHOOK", "failed"));
    }

    @Test
    public void remoteConfigIsAppliedAndKept() throws Exception {
        server.setConfigJson("{\"params\":{\"shareDisabled\":false,\"collectionServingUrlPath\":\"albums/\"}}");

        fetchConfig();
        // Dropping the instance makes getOrCreateDefault rebuild from storage, so the checks below
        // prove the config was persisted and not just held in memory.
        ReflectionHelpers.setStaticField(PersistedConfig.class, "instance", null); // read back from storage

        assertFalse(PersistedConfig.getOrCreateDefault().getParams().getShareDisabled());
        assertEquals("albums/", PersistedConfig.getOrCreateDefault().getParams().getCollectionServingUrlPath());
    }

    @Test
    public void unparseableOrUnreachableConfigLeavesTheCurrentOne() throws Exception {
        server.setConfigJson("{\"params\":{\"collectionServingUrlPath\":\"albums/\"}}");
        fetchConfig();

        // Malformed JSON must be rejected without replacing the albums/ path applied just before.
        server.setConfigJson("{\"params\": oops");
        fetchConfig();
        assertTrue(loggedError("Failed to parse json"));
        // With the server stopped, the fetch fails at the connection, which is the second way the
        // current config has to survive.
        server.stop();
        fetchConfig();

        assertEquals("albums/", PersistedConfig.getOrCreateDefault().getParams().getCollectionServingUrlPath());
        assertTrue(loggedError("Remote config fetch failed"));
    }

    @Test
    public void serverDownIsLoggedAndTheStartGoesOn() throws Exception {
        // Stopping first makes the sign-up request fail; the task must log the failure and finish
        // without throwing into the test.
        server.stop();

        runLoginOrSignup();

        assertFalse(UserData.getInstance().getUser().hasToken());
        assertTrue(loggedError("Signup failed"));
    }

    @Test
    public void badResponseCodesGiveNothingAndAreLogged() throws Exception {
        // The API is called directly, without the task, so only its own handling of status codes
        // is checked.
        DjangoApi api = new DjangoApiImpl();

        assertNull(api.login("nobody"));
        assertNull(api.createImage("no-such-token"));

        // Each failed call is posted once to the internal-error hook with its status code: 400 for
        // the unknown login, 401 for the unknown token.
        assertEquals(1, hookPosts("YOUR_INTERNAL_ERROR_WEBHOOK", "\"statusCode\": 400"));
        assertEquals(1, hookPosts("YOUR_INTERNAL_ERROR_WEBHOOK", "\"statusCode\": 401"));
    }

    @Test
    public void loggerPostsReachTheHooksOnlyWhenPostToSlackIsOn() throws Exception {
        // With the default config, posting is on, so this message reaches the hook.
        CloudLogger.logImportantActivity(this, "posted while on");
        assertEquals(1, hookPosts("YOUR_IMPORTANT_ACTIVITY_WEBHOOK", "posted while on"));

        // A fetched config with postToSlack false must stop the very next logger post.
        server.setConfigJson("{\"params\":{\"postToSlack\":false}}");
        fetchConfig();
        CloudLogger.logImportantActivity(this, "posted while off");

        assertEquals(0, hookPosts("YOUR_IMPORTANT_ACTIVITY_WEBHOOK", "posted while off"));
    }

    @Test
    public void basicAuthHeaderDecodesAsStandardBase64() {
        // These characters make the encoded text contain '/', one of the characters where standard
        // and URL-safe Base64 differ. The strict standard decoder therefore fails if the header
        // was encoded any other way or carries line breaks.
        String header = HttpUtils.basicB64Auth("ab", "a>?");

        assertEquals("ab:a>?", new String(java.util.Base64.getDecoder().decode(header.substring("Basic ".length()))));
    }

    private void runLoginOrSignup() throws InterruptedException {
        // A bare Activity built by Robolectric serves as the task's context.
        new LoginOrSignupAsyncTask(Robolectric.buildActivity(Activity.class).get()).execute();
        settle();
    }

    private void fetchConfig() throws InterruptedException {
        PersistedConfig.fetchFromCloud();
        settle();
    }

    /**
     * Settles first, so posts still in flight on background tasks are counted.
     */
    private int hookPosts(String hook, String text) throws InterruptedException {
        settle();
        int count = 0;
        for (JsonObject post : server.hookLog())
            if (post.get("hook").getAsString().equals(hook) && post.get("text").getAsString().contains(text))
                count++;
        return count;
    }

    /**
     * Only error-level entries count, matched against "tag: message" so a test can search for text
     * from either part.
     */
    private boolean loggedError(String text) throws InterruptedException {
        settle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type == Log.ERROR && (item.tag + ": " + item.msg).contains(text))
                return true;
        return false;
    }

    /** Waits until the AsyncTasks (requests, log posts) and what they post to the main thread are done. */
    private static void settle() throws InterruptedException {
        // The AsyncTask pool is read as a ThreadPoolExecutor so its active count and queue can be
        // checked.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Ends only after two quiet rounds in a row. Work on the main looper can start a new
        // AsyncTask, and a finishing task can post back to the main looper, so a single quiet
        // check can land in the gap between them. There is no time limit: the loop keeps going
        // until the work stops.
        for (int quiet = 0; quiet < 2; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            boolean done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            // Example: a task finishes and posts its result, idle() runs that result, and the
            // result starts a log post; the next round sees an active thread and resets quiet to
            // 0.
            quiet = done && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }
}
