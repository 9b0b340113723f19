/*
 * Keeps the client's user, collections and images in one object, stored as JSON under a single
 * preferences key and loaded lazily as a process-wide singleton by getInstance. Each synchronized
 * mutator finds its target by uuid with a linear scan. On a duplicate or missing uuid it logs an
 * error and changes nothing; otherwise it rewrites the whole JSON through store. The lookups are
 * not synchronized and read the lists directly.
 */
package com.veldevel.Cloud.DataModel;

import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.JsonHelper;
import com.veldevel.Cloud.PreferencesStorage;
import com.veldevel.Common.PhotoImageAdapter;
import com.veldevel.Common.Utils;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Represents all the data a client needs around Collections, Images, and User object, grouped in one place.
public class UserData {
    private User user;
    private List<Collection> collections = new ArrayList<>();
    private List<Image> images = new ArrayList<>();

    /**
     * Maps caption to image count for user-created collections only; if two share a caption, the
     * later one in the list wins. The created flag must be non-null because it is unboxed here.
     */
    public Map<String, Integer> getUserCreatedCollectionCaptions() {
        Map<String, Integer> res = new HashMap<>();
        for (Collection c : collections) {
            if (c.getCreated_by_user()) {
                res.put(c.getCaption(), (c.getImages() == null) ? null : c.getImages().size());
            }
        }
        return res;
    }

    public Collection lookupCollectionByCaptionAndCreatedByUser(final String caption, final boolean created) {
        // Comparing through a boxed value makes a collection with a null flag simply not match.
        Boolean createdByUser = new Boolean(created);
        for (Collection c : collections) {
            if (createdByUser.equals(c.getCreated_by_user()) && caption.equals(c.getCaption())) {
                return c;
            }
        }
        return null;
    }

    public Collection lookupCollectionByUuid(final String uuid) {
        for (Collection c : collections) {
            if(uuid.equals(c.getUuid())) {
                return c;
            }
        }
        return null;
    }

    // Returns image that looks like this clickable item.
    // onlyIfFull - consider only images that have valid backend url.
    public Image lookupMatchingImage(final ClickablePhotoWithCaption item, boolean onlyIfFull) {
        for (Image i : images) {
            // Returns the first matching image in list order. With onlyIfFull, a match without a
            // backend url is skipped and the scan goes on, so a later match that has a url can be
            // returned.
            if (item.samePhoto(new PhotoImageAdapter(i))) {
                if (!onlyIfFull || (i.getUrl() != null)) {
                    return i;
                }
            }
        }
        return null;
    }

    // Returns null if not found.
    public Image lookupImageByUuid(final String uuid) {
        // The argument must be non-null; stored images with a null uuid simply never match.
        for (Image i : images) {
            if (uuid.equals(i.getUuid())) {
                return i;
            }
        }
        return null;
    }

    public synchronized void addCollection(final Collection c) {
        // Uuid is the identity key, so a second add with the same uuid is rejected and nothing is
        // stored.
        if (lookupCollectionByUuid(c.getUuid()) != null) {
            CloudLogger.logError(this, "Collection with same uuid is already in: " + JsonHelper.toPrettyJson(c));
        } else {
            collections.add(c);
            store();
        }
    }

    public synchronized void addImage(final Image i) {
        if (lookupImageByUuid(i.getUuid()) != null) {
            CloudLogger.logError(this, "Image with same uuid is already in: " + JsonHelper.toPrettyJson(i));
        } else {
            images.add(i);
            store();
        }
    }

    // Copies non-null values for one (cloud) image to other (located by uuid)
    public synchronized void updateImage(final Image i) {
        Image existing = lookupImageByUuid(i.getUuid());
        if (existing == null) {
            CloudLogger.logError(this, "Image with same uuid not found: " + JsonHelper.toPrettyJson(i));
        } else {
            existing.copyFieldsFrom(i);
            store();
        }
    }

    public synchronized void addImageToCollection(final Image image, final Collection collection) {
        Collection existing = lookupCollectionByUuid(collection.getUuid());
        if (existing == null) {
            CloudLogger.logError(this, "Collection to add to not found: " + JsonHelper.toPrettyJson(collection));
        } else if (!collection.contains(image)) {
            // getImages returns the live set, so this add changes the stored collection directly;
            // the set also ignores a repeat uuid.
            existing.getImages().add(image.getUuid());
            store();
        }
    }

    public synchronized void updateUserFromCloud(final User newUser) {
        if (newUser!= null) {
            // The username is only compared, never overwritten, and a mismatch is logged as a
            // backend error; store runs either way.
            user.copyFieldsFrom(newUser);
            if (newUser.getUsername() != null) {
                if (!newUser.getUsername().equals(user.getUsername())) {
                    CloudLogger.logBackendError(this, "username mismatch: " + newUser.getUsername() + " vs " + user.getUsername());
                }
            }
            store();
        }
    }

    public User getUser() {
        return user;
    }

    public int numImagesCreated() {
        return images.size();
    }

    private static UserData createInstance() {
        UserData userData = new UserData();
        // "un_" plus a 36-character UUID gives 39 characters, so the cut below keeps "un_" and the
        // first 27 characters of the UUID.
        String userName = "un_" + UUID.randomUUID().toString();
        if (userName.length() > 30) {
            userName = userName.substring(0, 30); // Username is limited to 30 characters.
        }
        userData.user = new User();
        userData.user.setUsername(userName);
        userData.user.setName(Utils.fetchDefaultUserName());
        userData.user.setDevice_id(Utils.fetchDeviceId());
        userData.user.setPhone(Utils.fetchPhoneNumber());
        return userData;
    }

    //BLOCKING
    public synchronized static UserData getInstance() {
        // On the first call the data is read from preferences. If nothing is stored, or the stored
        // data has no user, a new user is made and stored at once, so later calls and restarts
        // reuse the same username.
        if (null == instance) {
            instance = load();
            if ((instance == null) || instance.user == null) {
                instance = createInstance();
                instance.store();
            }
        }
        return instance;
    }

    private static UserData instance;

    private static final String PREFS_TAG = "PREFS_USER_DATA";

    private synchronized static UserData load() {
        // The empty default stands for "nothing stored yet" and makes load return null.
        String wire = PreferencesStorage.getString(PREFS_TAG, "");
        return Utils.nonEmpty(wire) ? JsonHelper.fromJson(wire, UserData.class) : null;
    }

    private synchronized void  store() {
        PreferencesStorage.putString(PREFS_TAG, JsonHelper.toJson(this));
    }

    // Value in 1..100 derived from the username.
    public int getMod() {

        // For example, a hash of -250 gives abs 250, then 250 % 100 = 50, then 51.
        return Math.abs(user.getUsername().hashCode()) % 100 + 1;
    }
}
