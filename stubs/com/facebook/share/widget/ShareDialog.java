// Stand-in for the Facebook SDK's ShareDialog (a social service): plain. show() starts, for a
// result, an activity for ACTION_SHARE carrying the content (link, title, description, photo
// URIs); whoever answers it decides the outcome: the callback registered through the
// CallbackManager gets onSuccess for RESULT_OK (post id from EXTRA_POST_ID, if any), else onCancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

/**
 * Unlike the SDK dialog, which shows Facebook's share UI, this only sends an intent, and never
 * reports onError.
 */
public final class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_LINK = "com.facebook.share.LINK";
    public static final String EXTRA_TITLE = "com.facebook.share.TITLE";
    public static final String EXTRA_DESCRIPTION = "com.facebook.share.DESCRIPTION";
    public static final String EXTRA_PHOTOS = "com.facebook.share.PHOTOS";
    public static final String EXTRA_NUM_PHOTOS = "com.facebook.share.NUM_PHOTOS";
    public static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";
    public static final int REQUEST_CODE = 0xFB01;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always true here; the SDK checks whether a native or web dialog supports that content type.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        if (content.getContentUrl() != null) {
            intent.putExtra(EXTRA_LINK, content.getContentUrl().toString());
        }
        if (content instanceof ShareLinkContent) {
            intent.putExtra(EXTRA_TITLE, ((ShareLinkContent) content).getContentTitle());
            intent.putExtra(EXTRA_DESCRIPTION, ((ShareLinkContent) content).getContentDescription());
        } else if (content instanceof SharePhotoContent) {
            // Bitmap-only photos are left out of this URI list but still counted in
            // EXTRA_NUM_PHOTOS.
            ArrayList<Uri> uris = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getImageUrl() != null) {
                    uris.add(photo.getImageUrl());
                }
            }
            intent.putParcelableArrayListExtra(EXTRA_PHOTOS, uris);
            intent.putExtra(EXTRA_NUM_PHOTOS, ((SharePhotoContent) content).getPhotos().size());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
