/*
 * Keeps a static, in-memory catalog of located photos that one background task fills from the
 * media store. getAllPhotos can start that task and returns a copy without blacklisted photos.
 * getFilteredPhotos narrows that copy by the current PhotosFilter, or for albums builds the list
 * from UserData images instead. Shared static state (photos, counters, flag, filter and location
 * cache) is guarded by the PhotoFetcher class lock, while cursor and EXIF reads run outside it.
 * The location cache loads lazily and is saved after an import that read something new, or after
 * processNewPhoto.
 */
package com.veldevel.Common.PhotoUtils;

import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Common.App;
import com.veldevel.Common.Constants;
import com.veldevel.Common.PhotoImageAdapter;
import com.veldevel.Common.PhotoWithLocation;
import com.veldevel.Common.Utils;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.TimeLine.Events.PhotoEvent;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos that have a location, read from the media store in the background. A
 * photo's location comes from the store or, where it has none, from the file's EXIF; what was read
 * for each file is kept under Constants.prefsPhotoLocations, so a later import reads only new
 * files. Photos the user removed (BlacklistedPhotos) are left out of every list.
 */
public class PhotoFetcher {
    private static final String TAG = PhotoFetcher.class.getName();

    // All photos found so far, by key. An import only adds to it.
    private static Map<String, ClickablePhotoWithCaption> photos = new LinkedHashMap<>();
    /**
     * True from startFetching until the task's finally block, which stops a second import from
     * starting.
     */
    private static boolean fetching = false;
    /**
     * Reset to zero when each import starts, so progress reflects the latest import only.
     */
    private static int numWithLocation = 0;
    private static int numWithoutLocation = 0;
    /**
     * Static, so the chosen filter lasts for the life of the process but is not stored.
     */
    private static PhotosFilter filter = PhotosFilter.ofEverything();

    // By device path. A file that has no location is kept with null coordinates, so it is not read
    // again either.
    private static Map<String, PhotoLocation> photoLocations = null;

    /**
     * Boxed Doubles, so null can mark a file without a location in the stored JSON.
     */
    private static class PhotoLocation {
        Double lat;
        Double lng;

        PhotoLocation(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static class FetchPhotosTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                fetchPhotos();
            } finally {
                // Cleared in finally, so an exception in fetchPhotos still lets a later import
                // start.
                synchronized (PhotoFetcher.class) {
                    fetching = false;
                }
            }
            return null;
        }
    }

    /**
     * startImport starts a background import of the media store unless one is running. Returns
     * the photos known now.
     */
    public static List<ClickablePhotoWithCaption> getAllPhotos(boolean startImport) {
        // The import starts before the snapshot is taken, so this call returns what earlier
        // imports found, and new photos show up on later calls.
        if (startImport) {
            startFetching();
        }
        BlacklistedPhotos blacklistedPhotos = BlacklistedPhotos.getInstance();
        List<ClickablePhotoWithCaption> res = new ArrayList<>();
        // The copy is taken under the class lock, so the caller can iterate it while an import
        // keeps adding.
        synchronized (PhotoFetcher.class) {
            for (ClickablePhotoWithCaption p : photos.values()) {
                if (!blacklistedPhotos.contains(p.key())) {
                    res.add(p);
                }
            }
        }
        return res;
    }

    // The known photos taken in [startMs, endMs), earliest first.
    public static List<PhotoEvent> getAllPhotos(long startMs, long endMs) {
        List<ClickablePhotoWithCaption> all = getAllPhotos(false);
        // Sorts the returned copy; the stored map keeps its insertion order.
        Collections.sort(all, ClickablePhotoWithCaption.EARLY_FIRST_COMPARATOR);
        List<PhotoEvent> res = new ArrayList<>();
        for (ClickablePhotoWithCaption p : all) {
            // The range is half-open: a photo taken exactly at endMs falls in the next window.
            if (p.getTimestampMillis() >= startMs && p.getTimestampMillis() < endMs) {
                res.add(new PhotoEvent(p.getTimestampMillis(), p.getLatLng().latitude, p.getLatLng().longitude, p.uri()));
            }
        }
        return res;
    }

    /**
     * The photos the current filter selects: a place by getLocationInfoOrUnknown(false), a month by
     * getTimeCaption(), an album by the images of the user's own collection with that caption.
     */
    public static List<ClickablePhotoWithCaption> getFilteredPhotos(boolean forceRefresh) {
        // forceRefresh only decides whether an import starts. For an album filter, this list is
        // not used.
        List<ClickablePhotoWithCaption> all = getAllPhotos(forceRefresh);
        PhotosFilter f = getFilter();
        if (f.getType() == PhotosFilter.Type.COLLECTION) {
            return collectionPhotos(f.getFilterCaption());
        }
        List<ClickablePhotoWithCaption> res = new ArrayList<>();
        for (ClickablePhotoWithCaption p : all) {
            // Place and month filters compare the filter caption with the caption computed for
            // each photo.
            if (f.getType() == PhotosFilter.Type.EVERYTHING ||
                    (f.getType() == PhotosFilter.Type.COARSE_LOCATION && f.getFilterCaption().equals(p.getLocationInfoOrUnknown(false))) ||
                    (f.getType() == PhotosFilter.Type.TIME_CAPTION && f.getFilterCaption().equals(p.getTimeCaption()))) {
                res.add(p);
            }
        }
        return res;
    }

    private static List<ClickablePhotoWithCaption> collectionPhotos(String caption) {
        List<ClickablePhotoWithCaption> res = new ArrayList<>();
        UserData userData = UserData.getInstance();
        Collection collection = userData.lookupCollectionByCaptionAndCreatedByUser(caption, true);
        if (collection != null) {
            BlacklistedPhotos blacklistedPhotos = BlacklistedPhotos.getInstance();
            // Iterates a copy of the uuid list. Uuids with no image in UserData are skipped.
            for (String uuid : new ArrayList<>(collection.getImages())) {
                Image image = userData.lookupImageByUuid(uuid);
                if (image != null) {
                    PhotoImageAdapter p = new PhotoImageAdapter(image);
                    if (!blacklistedPhotos.contains(p.key())) {
                        res.add(p);
                    }
                }
            }
        }
        return res;
    }

    public static synchronized boolean currentlyFetchingPhotos() {
        return fetching;
    }

    // Files read by the running (or last) import: "<with location>/<without location>".
    public static synchronized String progress() {
        // For example, 120 located files and 35 without a location give "120/35".
        return numWithLocation + "/" + numWithoutLocation;
    }

    public static synchronized PhotosFilter getFilter() {
        return filter;
    }

    public static synchronized void setFilter(PhotosFilter photosFilter) {
        filter = photosFilter;
    }

    public static synchronized boolean contains(String devicePath) {
        // Keys are file Uri strings, as addPhoto builds them, so the path is converted to the same
        // form first.
        return devicePath != null && photos.containsKey(Uri.fromFile(new File(devicePath)).toString());
    }

    /**
     * Adds a photo just taken at the given location, keeping the location like an imported one.
     * Returns null when the file or the location is missing.
     */
    public static ClickablePhotoWithCaption processNewPhoto(Uri photoUri, Location location) {
        File file = new File(photoUri.getPath());
        // Dropped and logged when there is no fix or the camera wrote no file.
        if (location == null || !file.exists()) {
            CloudLogger.logError(TAG, "New photo not added: " + photoUri + ", " + location);
            return null;
        }
        // The photo's time is the current time, not a date read from the file.
        PhotoWithLocation photo = new PhotoWithLocation(Utils.currentTimestamp(), location.getLatitude(), location.getLongitude(), photoUri);
        synchronized (PhotoFetcher.class) {
            // Cached by path, so a later import finds this location and does not read the file
            // again.
            photoLocations().put(file.getPath(), new PhotoLocation(location.getLatitude(), location.getLongitude()));
            storePhotoLocations();
            // put replaces any existing entry for this key, unlike addPhoto, which keeps the
            // first.
            photos.put(photo.key(), photo);
        }
        return photo;
    }

    private static synchronized void startFetching() {
        if (!fetching) {
            fetching = true;
            numWithLocation = 0;
            numWithoutLocation = 0;
            // The thread pool executor keeps the import from waiting behind other AsyncTasks on
            // the serial executor.
            new FetchPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static void fetchPhotos() {
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE};
        Cursor cursor = App.getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            CloudLogger.logError(TAG, "No media store cursor");
            return;
        }
        boolean newLocations = false;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // Rows without a file path cannot be keyed, so they are skipped.
                if (path == null) {
                    continue;
                }
                PhotoLocation location;
                // The lock is held only for the lookup. readLocation runs without it, so other
                // callers are not blocked on file reads.
                synchronized (PhotoFetcher.class) {
                    location = photoLocations().get(path);
                }
                if (location == null) {
                    location = readLocation(cursor, path);
                    // Marks the cache as changed, so it is saved once after the loop.
                    newLocations = true;
                    synchronized (PhotoFetcher.class) {
                        photoLocations().put(path, location);
                    }
                }
                // Every row is passed on, including those without a location; addPhoto decides
                // whether to keep it or only count it.
                addPhoto(path, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)), location);
            }
        } finally {
            // The cursor is closed even if a column lookup throws.
            cursor.close();
        }
        if (newLocations) {
            synchronized (PhotoFetcher.class) {
                storePhotoLocations();
            }
        }
        Log.i(TAG, "Photos imported, location data yes/no: " + progress());
    }

    // The store's coordinates, or the EXIF ones where the store has none.
    private static PhotoLocation readLocation(Cursor cursor, String path) {
        int latIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
        int lngIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
        // Boxed, so a missing value stays null instead of being read as 0.
        Double lat = cursor.isNull(latIdx) ? null : cursor.getDouble(latIdx);
        Double lng = cursor.isNull(lngIdx) ? null : cursor.getDouble(lngIdx);
        // When Utils.invalidLatLon rejects the store's pair, both values are cleared and EXIF is
        // tried instead.
        if (Utils.invalidLatLon(lat, lng)) {
            lat = null;
            lng = null;
            try {
                float[] latLong = new float[2];
                // getLatLong returns false when the file has no GPS tags, which leaves both values
                // null.
                if (new ExifInterface(path).getLatLong(latLong)) {
                    lat = (double) latLong[0];
                    lng = (double) latLong[1];
                }
            } catch (IOException e) {
                // An unreadable file counts as having no location, and its null entry is still
                // cached.
                Log.i(TAG, "No EXIF in " + path);
            }
        }
        return new PhotoLocation(lat, lng);
    }

    // Photos without a location are only counted (Constants.photosWithNoData is false).
    private static synchronized void addPhoto(String path, long takenMsec, PhotoLocation location) {
        // Only located photos enter the catalog; the others just raise the counter shown by
        // progress.
        if (Utils.invalidLatLon(location.lat, location.lng)) {
            numWithoutLocation++;
            return;
        }
        numWithLocation++;
        Uri uri = Uri.fromFile(new File(path));
        // An existing key is kept, so a repeated import does not replace entries, including those
        // added by processNewPhoto.
        if (!photos.containsKey(uri.toString())) {
            photos.put(uri.toString(), new PhotoWithLocation(takenMsec, location.lat, location.lng, uri));
        }
    }

    private static synchronized Map<String, PhotoLocation> photoLocations() {
        if (photoLocations == null) {
            String wire = PreferencesStorage.getString(Constants.prefsPhotoLocations, "");
            photoLocations = Utils.nonEmpty(wire)
                    ? JsonHelper.<Map<String, PhotoLocation>>fromJson(wire, new TypeToken<HashMap<String, PhotoLocation>>() {}.getType())
                    : null;
            if (photoLocations == null) {
                photoLocations = new HashMap<>();
            }
        }
        return photoLocations;
    }

    private static synchronized void storePhotoLocations() {
        // Reads the field directly, so it relies on photoLocations() having run first, as both
        // callers ensure.
        PreferencesStorage.putString(Constants.prefsPhotoLocations, JsonHelper.toJson(photoLocations));
    }
}
