package com.veldevel.UI.Misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.LruCache;

import com.veldevel.Common.App;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.R;

/**
 * Drawables for icons and photos. Decoded photos are cached by their uri string (DrawableKey), a
 * small one for thumbnails and a larger one for map markers and the photo viewer.
 */
public class DrawableFactory {
    private static final double THUMBNAIL_SIZE = 120.0;
    private static final double HIGH_RES_SIZE = 400.0;

    private static final LruCache<DrawableKey, BitmapDrawable> thumbnails = new LruCache<>(200);
    private static final LruCache<DrawableKey, BitmapDrawable> highResDrawables = new LruCache<>(50);

    public static Drawable getDrawable(Icon icon) {
        return App.getContext().getResources().getDrawable(iconRid(icon.getType()));
    }

    // The icon with the action's small icon in its lower right quarter; the icon alone when the
    // action has none.
    public static Drawable getDrawableWithAction(Icon icon, PubActions.Type actionType) {
        Drawable actionDrawable = PubActions.getDrawable(actionType);
        if (actionDrawable == null) {
            return getDrawable(icon);
        }
        Drawable iconDrawable = getDrawable(icon);
        LayerDrawable res = new LayerDrawable(new Drawable[]{iconDrawable, actionDrawable});
        int w = Math.max(iconDrawable.getIntrinsicWidth(), 0);
        int h = Math.max(iconDrawable.getIntrinsicHeight(), 0);
        res.setLayerInset(1, w / 2, h / 2, 0, 0);
        return res;
    }

    public static Drawable getThumbnailDrawable(String photoUriStr) {
        return cachedDrawable(thumbnails, photoUriStr, THUMBNAIL_SIZE);
    }

    // Only what getHighResBitmap has already decoded; null otherwise.
    public static Drawable getHighResDrawable(String photoUriStr) {
        return highResDrawables.get(new DrawableKey(photoUriStr));
    }

    public static Bitmap getHighResBitmap(Uri uri) {
        BitmapDrawable drawable = cachedDrawable(highResDrawables, uri.toString(), HIGH_RES_SIZE);
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * The file of a file uri decoded so that its longer side is at most maxSize, by powers of two
     * (a 4000 x 3000 photo and 1024 give 1000 x 750). Null when it can't be decoded.
     */
    public static Bitmap decodeFile(Uri uri, double maxSize) {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static BitmapDrawable cachedDrawable(LruCache<DrawableKey, BitmapDrawable> cache, String photoUriStr, double size) {
        DrawableKey key = new DrawableKey(photoUriStr);
        BitmapDrawable drawable = cache.get(key);
        if (drawable == null) {
            Bitmap bitmap = decodeFile(Uri.parse(photoUriStr), size);
            if (bitmap != null) {
                drawable = new BitmapDrawable(App.getContext().getResources(), bitmap);
                cache.put(key, drawable);
            }
        }
        return drawable;
    }

    private static int iconRid(Icon.Type type) {
        switch (type) {
            case GIRL:
            case BOY:
            case YOUNGMAN:
            case WOMAN:
            case MAN:
            case USER:
                return R.drawable.ic_action_users;
            case HOME:
                return R.drawable.ic_action_home;
            case PICTURE:
                return R.drawable.ic_action_photo;
            case CALL_PHONE:
            case RECEIVE_PHONE:
                return R.drawable.ic_action_call;
            case CHAT:
                return R.drawable.ic_action_chat;
            case DRIVE:
                return R.drawable.ic_action_directions;
            case FACEBOOK:
                return R.drawable.ic_action_facebook;
            case SHARE:
            case TWEET:
                return R.drawable.ic_action_share;
            case UNKNOWN_BEACON:
            case BACKPACK:
            case CAT:
            case DOG:
            case LUGGAGE:
            case KEY:
            case WALLET:
            case CAR:
            case MOTORCYCLE:
            case TAXI:
            case BIKE:
                return R.drawable.ic_action_signal;
            default:
                return R.drawable.ic_location_pin;
        }
    }
}
