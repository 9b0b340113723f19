/*
 * Wraps the Facebook share dialog for one activity. The constructor initializes the SDK, creates a
 * callback manager and registers one result listener on the dialog. The two post methods only
 * build content and show the dialog. Results reach the listener only when the activity forwards
 * its activity results to callbackManager. A successful post raises the stored share count, bumps
 * the engagement score and logs the post id, while a cancel is only logged.
 */
package com.veldevel.Common;

import android.app.Activity;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.R;
import com.veldevel.Storage.PreferencesStorage;

import java.util.List;

/**
 * Posts to Facebook through the share dialog. The activity must forward its results to
 * callbackManager; a completed post is counted under prefsNumFbShares.
 */
public class FbApiWrapper {
    /**
     * Public so the owning activity can pass its activity results to it; without that the share
     * listener is never called.
     */
    public CallbackManager callbackManager;
    private Activity activity;
    private ShareDialog shareDialog;

    public FbApiWrapper(Activity activity) {
        this.activity = activity;
        // Initialization comes first, before the callback manager and the dialog are created from
        // the SDK.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);
        // One listener for the dialog's lifetime, shared by both post methods, so a photo post and
        // a link post are counted the same way.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // This reads, increments and writes the count. It starts from 0 when nothing is
                // stored, so the first success stores 1, and the logged number includes this post.
                int numShares = PreferencesStorage.getInt(Constants.prefsNumFbShares, 0) + 1;
                PreferencesStorage.putInt(Constants.prefsNumFbShares, numShares);
                EngagementScore.incEngagementScore(EngagementScore.SHARE_OPTION_PICKED);
                CloudLogger.logSharing("Facebook post shared (" + numShares + " so far) " + result.getPostId());
            }

            @Override
            public void onCancel() {
                CloudLogger.logSharing("Facebook post cancelled");
            }
        });
    }

    // Only the first faceBookShareNumImagesLimit photos are posted
    public void fbPostImages(List<Uri> uris) {
        SharePhotoContent.Builder content = new SharePhotoContent.Builder();
        // The subList caps the count: with 7 uris and a limit of 6, only the first 6 are posted.
        // An empty list builds content with no photos.
        for (Uri uri : uris.subList(0, Math.min(uris.size(), Constants.faceBookShareNumImagesLimit))) {
            content.addPhoto(new SharePhoto.Builder().setImageUrl(uri).build());
        }
        // The outcome arrives later, through callbackManager and the listener registered in the
        // constructor.
        shareDialog.show(content.build());
    }

    public void fbPostLink() {
        // Title and description come from string resources. The link is the app's store listing
        // built from its own package name, so it follows the installed app id.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(activity.getString(R.string.invitation_to_get_polo_photos_title))
                .setContentDescription(activity.getString(R.string.invitation_to_get_polo_photos_content))
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()))
                .build();
        shareDialog.show(content);
    }
}
