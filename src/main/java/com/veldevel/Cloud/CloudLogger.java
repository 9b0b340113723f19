/*
 * Sends app events to two sinks. Each log method reports a Google Analytics event through
 * GoogleAnalyticsAdapter, and all but logInfo and logWarning also post the text to a Slack
 * webhook. They do so by running a PostToSlackAsyncTask on the shared thread pool, with the
 * channel URL as its argument. The methods that take an origin, except logFatal, first pass their
 * text to LogThrottler.shouldLog and do nothing when it declines. The severity given to the task
 * decides how the Slack post is flagged and how the message is written to logcat after the
 * background work; FATAL also fails an assertion there.
 */
package com.veldevel.Cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Common.Utils;

import junit.framework.Assert;

public class CloudLogger {

    /**
     * One webhook URL per Slack channel; each is read only through its matching private accessor
     * below.
     */
    private static final String SLACK_ACTIVITY_CHANNEL =
            "https://hooks.slack.com/services/YOUR_ACTIVITY_WEBHOOK";

    private static final String SLACK_IMPORTANT_ACTIVITY_CHANNEL =
            "https://hooks.slack.com/services/YOUR_IMPORTANT_ACTIVITY_WEBHOOK";

    private static final String SLACK_NEW_USER_CHANNEL =
            "https://hooks.slack.com/services/YOUR_NEW_USER_WEBHOOK";

    private static final String SLACK_IMAGES_CHANNEL =
            "https://hooks.slack.com/services/YOUR_IMAGES_WEBHOOK";

    private static final String SLACK_SHARE_CHANNEL =
            "https://hooks.slack.com/services/YOUR_SHARE_WEBHOOK";

    private static final String SLACK_USER_COLLECTIONS_CHANNEL =
            "https://hooks.slack.com/services/YOUR_USER_COLLECTIONS_WEBHOOK";

    private static final String SLACK_BGD_COLLECTIONS_CHANNEL =
            "https://hooks.slack.com/services/YOUR_BGD_COLLECTIONS_WEBHOOK";

    private static final String SLACK_HTTP_ERRORS_CHANNEL =
            "https://hooks.slack.com/services/YOUR_HTTP_ERRORS_WEBHOOK";

    private static final String SLACK_ALERT_CHANNEL =
            "https://hooks.slack.com/services/YOUR_ALERT_WEBHOOK";

    private static final String SLACK_INTERNAL_ERROR_CHANNEL =
            "https://hooks.slack.com/services/YOUR_INTERNAL_ERROR_WEBHOOK";

    /**
     * Arguments go to GA in label, category, action order: "new user" becomes the label, "signup"
     * the category and the user identifier the action.
     */
    public static void logNewUserSignup(){
        GoogleAnalyticsAdapter.reportEvent("new user", "signup", Utils.getUserIdentifier(),0);
        new PostToSlackAsyncTask(
                PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY,
                "New user", "Signup")

                .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, slackNewUserChannel());
    }

    /**
     * updatingCollection chooses both the GA label and the Slack channel: true sends to the
     * important-activity channel, false to the user-collections channel. The caption becomes the
     * GA category.
     */
    public static void logUserCollection(String caption, String label, boolean updatingCollection){
        String category = updatingCollection ? "updated collection" : "new collection";
        GoogleAnalyticsAdapter.reportEvent(category, caption, Utils.getUserIdentifier(),0);
        new PostToSlackAsyncTask(
                PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY,
                caption, label)

                .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        updatingCollection
                                ? slackImportantActivityChannel()
                                : slackUserCollectionsChannel());
    }

    /**
     * Routes the same way as logUserCollection, except that new collections go to the
     * background-collections channel.
     */
    public static void logBackgroundCollection(String caption, String label, boolean updatingCollection){
        String category = updatingCollection ? "updated collection" : "new collection";
        GoogleAnalyticsAdapter.reportEvent(category, caption, Utils.getUserIdentifier(),0);
        new PostToSlackAsyncTask(
                PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY,
                caption, label)

                .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        updatingCollection
                                ? slackImportantActivityChannel()
                                : slackBgdCollectionsChannel());
    }

    /**
     * Builds the message from the share icon caption for the user's current mod, e.g. caption
     * "Share" with mod 2 gives "Share, mod=2". That text is the GA category and the Slack message,
     * and action is the GA label.
     */
    public static void logSharing(String action){
        UserData userData = UserData.getInstance();
        int mod = userData.getMod();
        String normalizedCaption = PersistedConfig.getOrCreateDefault()
                .getUi().getShareIconCaption(mod)
                        + ", mod=" + mod;

        GoogleAnalyticsAdapter.reportEvent(action, normalizedCaption, Utils.getUserIdentifier(),0);
        new PostToSlackAsyncTask(
                PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY,
                action, normalizedCaption)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slackShareChannel());
    }

    public static void logNewImage(String imgUrl){
        GoogleAnalyticsAdapter.reportEvent("new image", imgUrl, Utils.getUserIdentifier(),0);
        new PostToSlackAsyncTask(
                PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY,
                "New image", imgUrl)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slackImagesChannel());
    }

    /**
     * The alert text is the throttling key, the GA action and the Slack message; the GA label is
     * "user-alert" and the origin label goes in as the category.
     */
    public static void logUserAlert(Object origin, String alert){

        if (LogThrottler.shouldLog(alert)){
            String label = getLabel(origin);

            GoogleAnalyticsAdapter.reportEvent("user-alert", label, alert, 0);

            new PostToSlackAsyncTask(
                    PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY, label, alert)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    slackUserAlertChannel());
        }
    }

    /**
     * Reports to GA only, with no Slack post: the origin label becomes the GA label, the
     * explanation the category and "info" the action.
     */
    public static void logInfo(Object origin, String explanation){

        if (LogThrottler.shouldLog(explanation)){
            String label = getLabel(origin);
            String category = explanation;
            String action = "info";

            GoogleAnalyticsAdapter.reportEvent(label, category, action, 0);
        }
    }

    /**
     * Argument order differs from logInfo: "activity" is passed as the GA label and the origin
     * label as the category. INFO severity means the Slack post is marked neither important nor
     * user-visible.
     */
    public static void logActivity(Object origin, String explanation){
        if (LogThrottler.shouldLog(explanation)){
            String label = getLabel(origin);
            String category = "activity";
            String action = explanation;

            GoogleAnalyticsAdapter.reportEvent(category, label, action, 0);

            new PostToSlackAsyncTask(PostToSlackAsyncTask.Severity.INFO, label, explanation)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slackActivityChannel());

        }
    }

    /**
     * IMPORTANT_ACTIVITY severity flags the Slack post as important but not shown to the user, and
     * logcat gets an info line.
     */
    public static void logImportantActivity(Object origin, String explanation){
        if (LogThrottler.shouldLog(explanation)){
            String label = getLabel(origin);
            String category = "important activity";
            String action = explanation;
            long value = 0;

            GoogleAnalyticsAdapter.reportEvent(category, label, action, value);

            new PostToSlackAsyncTask(
                    PostToSlackAsyncTask.Severity.IMPORTANT_ACTIVITY, label,
                    explanation)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            slackImportantActivityChannel());
        }
    }

    /**
     * ERROR severity marks the Slack post as both shown to the user and important, and writes an
     * error line to logcat once the task finishes.
     */
    public static void logError(Object origin, String explanation){
        if (LogThrottler.shouldLog(explanation)){
            String label = getLabel(origin);
            String category = "error log";
            String action = explanation;
            long value = 0;

            GoogleAnalyticsAdapter.reportEvent(label, category, action, value);

            new PostToSlackAsyncTask(PostToSlackAsyncTask.Severity.ERROR, label, explanation)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    slackInternalErrorChannel());
        }
    }

    /**
     * Bypasses LogThrottler, so a repeated fatal text is reported every time. When the task ends,
     * onPostExecute calls Assert.fail, which throws on the main thread.
     */
    public static void logFatal(Object origin, String explanation){
        String label = getLabel(origin);
        String category = "fatal error log";
        String action = explanation;
        long value = 0;

        GoogleAnalyticsAdapter.reportEvent(label, category, action, value);

        new PostToSlackAsyncTask(PostToSlackAsyncTask.Severity.FATAL, label, explanation)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        slackInternalErrorChannel());
    }

    /**
     * Posts nothing to Slack; writes the logcat warning right away on the calling thread instead
     * of through a task.
     */
    public static void logWarning(Object origin, String explanation){
        if (LogThrottler.shouldLog(explanation)){
            String label = getLabel(origin);
            String category = "warning log";
            String action = explanation;
            long value = 0;

            GoogleAnalyticsAdapter.reportEvent(label, category, action, value);

            Log.w(label, explanation);
        }
    }

    /**
     * Behaves like logError but posts to the HTTP errors channel.
     */
    public static void logBackendError(Object origin, String explanation){
        if (LogThrottler.shouldLog(explanation)){
            String label = getLabel(origin);
            String category = "backend error log";
            String action = explanation;
            long value = 0;

            GoogleAnalyticsAdapter.reportEvent(label, category, action, value);

            new PostToSlackAsyncTask(
                    PostToSlackAsyncTask.Severity.ERROR, label, explanation)
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, slackServerErrorChannel());
        }
    }

    //TODO -- make it configurable externally
    private static String slackServerErrorChannel() {
        return SLACK_HTTP_ERRORS_CHANNEL;
    }

    private static String slackUserCollectionsChannel() {
        return SLACK_USER_COLLECTIONS_CHANNEL;
    }

    private static String slackBgdCollectionsChannel(){
        return SLACK_BGD_COLLECTIONS_CHANNEL;
    };

    private static String slackImagesChannel() {return SLACK_IMAGES_CHANNEL;}

    private static String slackShareChannel() {return SLACK_SHARE_CHANNEL;}

    private static String slackNewUserChannel() {
        return SLACK_NEW_USER_CHANNEL;
    }

    private static String slackUserAlertChannel() {
        return SLACK_ALERT_CHANNEL;
    }

    private static String slackActivityChannel() {
        return SLACK_ACTIVITY_CHANNEL;
    }

    private static String slackImportantActivityChannel() {
        return SLACK_IMPORTANT_ACTIVITY_CHANNEL;
    }

    private static String slackInternalErrorChannel() {
        return SLACK_INTERNAL_ERROR_CHANNEL;
    }

    /**
     * Picks the text that identifies the caller: null gives "Unlabeled", a String or other
     * CharSequence is used as is, and any other object gives its class's simple name, e.g. an
     * object of class Uploader gives "Uploader".
     */
    private static String getLabel(Object origin) {
        String label;
        if (origin == null){
            label = "Unlabeled";
        } else if (origin instanceof CharSequence){
            label = origin.toString();
        } else {
            label = origin.getClass().getSimpleName();
        }
        return label;
    }

    /**
     * One-shot task: the constructor captures severity, tag and message on the calling thread,
     * doInBackground posts to the channel URL it is given, and onPostExecute logs on the main
     * thread.
     */
    protected static class PostToSlackAsyncTask extends AsyncTask<String, Void, Void> {

        public enum Severity { INFO, IMPORTANT_ACTIVITY, ERROR, FATAL };

        private Severity severity;
        private String tag;
        private String msg;

        public PostToSlackAsyncTask(Severity severity, String tag, String msg){
            this.severity = severity;
            this.tag = tag;
            // The message passes through Utils.trim with a limit of 500 before being stored, and
            // the same stored text goes to both Slack and logcat.
            this.msg = Utils.trim(msg, 500);
        }
        @Override
        protected Void doInBackground(String... channel) {

            // The config is read on each run, so switching postToSlack off stops posts but still
            // leaves the logcat output in onPostExecute.
            boolean shouldPostToSlack = PersistedConfig.getOrCreateDefault().getParams().getPostToSlack();

            if (shouldPostToSlack) {
                HttpUtils httpUtils = new HttpUtils(false, new ServerErrorHandler(){
                    @Override
                    public void handle(Object origin, String urlWithoutServerRoot, String errorMsg) {
                        // errors while posting to Slack are ignored
                    }
                });

                // ERROR and FATAL are user-visible and important, IMPORTANT_ACTIVITY is important
                // only, and INFO is neither.
                boolean shouldShowUser = severity == Severity.ERROR || severity == Severity.FATAL;
                boolean isImportant = severity != Severity.INFO;

                // Only channel[0] is read; any further arguments to executeOnExecutor are ignored.
                httpUtils.slackPost(HttpUtils.serverUrl(channel[0]), tag, msg, shouldShowUser, isImportant);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void x){
           // Runs even when the config flag skipped the post, so logcat always receives the
           // message.
           if (severity == Severity.FATAL){
                Log.e(tag, msg);
                Assert.fail();

            } else if (severity == Severity.ERROR){
               Log.e(tag, msg);
           } else {
                Log.i(tag, msg);
            }
        }
    }

}
