/*
 * Logs a user in, or signs one up, on a background thread. A user with a stored token is logged
 * in. Otherwise a new account is created under the local username, logged in, and then updated
 * from the local user record. Each step runs only if the one before it succeeded, and failures are
 * reported to CloudLogger rather than returned.
 */
package com.veldevel.Cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.User;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Common.App;
import com.veldevel.Common.Utils;
import com.veldevel.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class LoginOrSignupAsyncTask extends AsyncTask<Void, Void, Void> {
    private UserData userData;
    private DjangoApi djangoApi;
    private Activity activity;

    public LoginOrSignupAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The fields are filled here, off the UI thread, and the branch depends only on whether
        // the local user already holds a token.
        userData = UserData.getInstance();
        djangoApi = new DjangoApiImpl();

        if (userData.getUser().hasToken())
            login();
        else {
            CloudLogger.logNewUserSignup();
            signup();
        }

        return null;
    }

    /**
     * Order matters here: updateUser runs only after login has refreshed the local user through
     * updateUserFromCloud, so it sends the user as it stands after that refresh.
     */
    private void signup() {
        boolean success = djangoApi.createUser(userData.getUser().getUsername());
        if (success) {
            if (login()) {
                success = djangoApi.updateUser(userData.getUser());
                if (!success)
                    CloudLogger.logError("User update failed", "User: " + JsonHelper.toPrettyJson(userData.getUser()));
            }
        } else
            CloudLogger.logError("Signup failed", "User name: " + userData.getUser().getUsername());
    }

    /**
     * Returns true only when the server returned a User, which is then copied into the local user
     * data; a null reply is logged with the username.
     */
    private boolean login() {
        User user = djangoApi.login(userData.getUser().getUsername());
        boolean success = false;
        if (user != null) {
            userData.updateUserFromCloud(user);
            success = true;
        } else {
            CloudLogger.logError("Login failed", "User name: " + userData.getUser().getUsername());
        }
        return success;
    }

    private void downloadFeaturedCollections() {
        String collectionUuid = PersistedConfig.getOrCreateDefault().getParams().getFeaturedCollectionUuid();
        if (Utils.nonEmpty(collectionUuid) && (UserData.getInstance().lookupCollectionByUuid(collectionUuid) == null)) {
            Collection collection = djangoApi.downloadCollection(userData.getUser().getToken(), collectionUuid);
            if (collection != null && collection.getImages() != null) {
                userData.addCollection(collection);
                for(String imageUuid: collection.getImages()) {
                    Image image = djangoApi.downloadImage(userData.getUser().getToken(), imageUuid);
                    if (image != null)
                        downloadAndSave(image, collection);
                }
            }
        }
    }

    private void downloadAndSave(final Image image, final Collection collection) {
        final Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                String name = "cached_" + Utils.currentTimestamp();
                Utils.saveToFile(bitmap, ".thumbnails", name);
                image.setLocalCacheFilename(name + ".jpg");
                userData.addImage(image);
                userData.addImageToCollection(image, collection);
                Log.d("+++", "Image " + name + " downloaded");
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.with(App.getContext())
                        .load(image.getUrl())
                        .placeholder(R.color.transparentSilver)
                        .resize(1024, 1024)
                        .centerCrop()
                        .error(R.drawable.ic_action_camera)
                        .into(target);
            }
        });
    }

}
