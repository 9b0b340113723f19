package com.veldevel.Common.PhotoUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.veldevel.UI.Misc.DrawableFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The camera: a capture intent writing into a new file in the pictures folder, then that file read
 * back and handed to the media scanner. The file of the last capture started is kept here.
 */
public class CameraIntentHandlers {
    private static File imageFile;

    public static void dispatchTakeAndSavePictureIntent(Activity activity, int requestCode) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        picturesDir.mkdirs();
        imageFile = new File(picturesDir, "Polo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        activity.startActivityForResult(takePictureIntent, requestCode);
    }

    public static Uri getImageUri() {
        return imageFile == null ? null : Uri.fromFile(imageFile);
    }

    // The captured photo decoded to fit width x height; null when the camera wrote no file.
    public static Bitmap getImageFromActivityResult(int width, int height) {
        if (imageFile == null || !imageFile.exists()) {
            return null;
        }
        return DrawableFactory.decodeFile(getImageUri(), Math.max(width, height));
    }

    public static void galleryAddPic(Activity activity) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(getImageUri());
        activity.sendBroadcast(mediaScanIntent);
    }
}
