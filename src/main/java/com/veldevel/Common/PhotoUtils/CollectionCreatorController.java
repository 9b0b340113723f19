package com.veldevel.Common.PhotoUtils;

import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.veldevel.Cloud.AwsHelper;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Cloud.DjangoApi;
import com.veldevel.Cloud.DjangoApiImpl;
import com.veldevel.Cloud.HttpUtils;
import com.veldevel.Common.App;
import com.veldevel.Common.TaskCallback;
import com.veldevel.Common.Utils;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.io.File;
import java.util.List;

/**
 * Creates an album on the back end in the background: the collection, then for each photo an image
 * whose file is uploaded (a photo already uploaded is reused), added to the collection. The
 * collection and images are kept in UserData. Ends with finished(true, the album's web link), or
 * finished(false, the step that failed) at the first failure.
 */
public class CollectionCreatorController extends AsyncTask<Void, String, String> {
    private String caption;
    private boolean createdByUser;
    private List<ClickablePhotoWithCaption> items;
    private TaskCallback callback;
    private String failedStep;
    private DjangoApi djangoApi = new DjangoApiImpl();

    public CollectionCreatorController(String caption, boolean createdByUser,
                                       List<ClickablePhotoWithCaption> items, TaskCallback callback) {
        this.caption = caption;
        this.createdByUser = createdByUser;
        this.items = items;
        this.callback = callback;
    }

    // Returns the album's web link, or null with failedStep set.
    @Override
    protected String doInBackground(Void... params) {
        UserData userData = UserData.getInstance();
        String token = userData.getUser().getToken();

        publishProgress("Creating album...");
        Collection collection = djangoApi.createCollection(token, caption, createdByUser);
        if (collection == null) {
            failedStep = "Creating album";
            return null;
        }
        userData.addCollection(collection);

        int n = 0;
        for (ClickablePhotoWithCaption item : items) {
            String step = "Uploading photo " + (++n) + " of " + items.size();
            publishProgress(step + "...");
            Image image = userData.lookupMatchingImage(item, true);
            if (image == null) {
                image = createImage(token, item);
            }
            if (image == null || !djangoApi.addImageToCollection(token, image, collection)) {
                failedStep = step;
                return null;
            }
            userData.addImageToCollection(image, collection);
        }

        String link = collection.getWebServingLink();
        if (createdByUser) {
            CloudLogger.logUserCollection(caption, link, false);
        } else {
            CloudLogger.logBackgroundCollection(caption, link, false);
        }
        return link;
    }

    // The image made on the back end for this photo, its file uploaded; null at any failure.
    private Image createImage(String token, ClickablePhotoWithCaption item) {
        Image created = djangoApi.createImage(token);
        if (created == null) {
            return null;
        }
        File file = item.getImageFile();
        String url = upload(created.getUuid() + ".jpg", file);
        if (url == null) {
            return null;
        }
        Image image = Image.makeCopy(created, url, file.getPath(), item);
        if (!djangoApi.updateImage(token, image)) {
            return null;
        }
        UserData.getInstance().addImage(image);
        CloudLogger.logNewImage(url);
        return image;
    }

    // Waits for the transfer; returns where the file is served, or null when it didn't complete.
    // The listener keeps the observer's state up to date: a completed transfer leaves the SDK's
    // database, so refresh() alone never sees it complete.
    private String upload(final String fileKey, File file) {
        TransferObserver observer = AwsHelper.upload(App.getContext(), fileKey, file);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                CloudLogger.logError(CollectionCreatorController.this, "Upload " + fileKey + ": " + ex);
            }
        });
        TransferState state = observer.getState();
        while (state != TransferState.COMPLETED && state != TransferState.FAILED &&
                state != TransferState.CANCELED && state != TransferState.WAITING_FOR_NETWORK) {
            Utils.takeANap();
            observer.refresh();
            state = observer.getState();
        }
        if (state != TransferState.COMPLETED) {
            CloudLogger.logError(this, "Upload " + fileKey + " ended " + state);
            return null;
        }
        return HttpUtils.serverUrl("https://s3.amazonaws.com/" + observer.getBucket() + "/" + observer.getKey());
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        callback.progress(messages[0]);
    }

    @Override
    protected void onPostExecute(String link) {
        if (link != null) {
            callback.finished(true, link);
        } else {
            callback.finished(false, failedStep);
        }
    }
}
