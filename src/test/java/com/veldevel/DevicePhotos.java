package com.veldevel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.veldevel.Common.App;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * What a phone's media store supplies: a row for each photo file that a test gives the device,
 * with the store's location columns, or (withExifOnly) the location in the file's EXIF alone; and
 * a row for each file the system asks it to scan (a camera intent's file uri, from Android 11 on).
 */
public class DevicePhotos extends ContentProvider {
    private static final List<Map<String, Object>> rows = new ArrayList<>();

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
    }

    /** A JPEG of one colour; lat and lng null for a photo without a location. */
    public static File add(String name, Double lat, Double lng, long takenMs) throws Exception {
        File dir = App.getContext().getExternalFilesDir("DCIM");
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, name.hashCode() | 0x404040);
        ImageIO.write(image, "jpg", file);
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DATE_TAKEN, takenMs);
        row.put(MediaStore.Images.Media.LATITUDE, lat);
        row.put(MediaStore.Images.Media.LONGITUDE, lng);
        rows.add(row);
        return file;
    }

    /** A photo whose location only its EXIF holds. */
    public static File addWithExifOnly(String name, double lat, double lng, long takenMs) throws Exception {
        File file = add(name, null, null, takenMs);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
        exif.saveAttributes();
        return file;
    }

    private static String dms(double degrees) {
        long micro = Math.round(Math.abs(degrees) * 3600 * 1000);
        return (micro / 3600000) + "/1," + (micro / 60000 % 60) + "/1," + (micro % 60000) + "/1000";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The store's scan of a file it is told of (scan_file): a row for it; its content uri in EXTRA_STREAM. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
        row.put(MediaStore.Images.Media.DATA, path);
        rows.add(row);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size()));
        return out;
    }

    /** The file of a row, for an app that writes a photo through its content uri (a camera app). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = (String) rows.get((int) ContentUris.parseId(uri) - 1).get(MediaStore.Images.Media.DATA);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
