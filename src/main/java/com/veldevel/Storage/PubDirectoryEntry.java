package com.veldevel.Storage;

import android.util.Log;

import com.google.gson.Gson;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;

import java.util.Objects;

/**
 * Decorator for pub in pub directory.
 */
public class PubDirectoryEntry {
    static final String TAG = PubDirectoryEntry.class.getName();

    private Pub pub;

    // deleted pubs are kept and only marked as deleted
    private boolean deleted;

    // never modify this one manually - always use one of the setters
    private long lastUpdateTimestamp;

    /**
     * The update timestamp starts at the moment of creation.
     */
    public PubDirectoryEntry(Pub pub, boolean deleted) {
        this.pub = pub;
        this.deleted = deleted;
        resetLastUpdateTimestamp();
    }

    public Pub getPub() {
        return pub;
    }

    /**
     * Stamps a new update time only when the name, icon or public flag actually differs. An
     * identical update is logged and leaves the timestamp alone.
     */
    public void updatePub(String newName, Icon newIcon, boolean makePublic) {
        if(!pub.getName().equals(newName) ||
                !pub.getIcon().equals(newIcon) ||
                makePublic != pub.getIsPublic()) {
            pub.update(newName, newIcon, makePublic);
            resetLastUpdateTimestamp();

        } else {
            Log.e(TAG, "Nothing to update - optimize your code!");
        }
    }

    /**
     * Stamps a new update time even if the uuid is unchanged.
     */
    public void setRealUuid(String realUuid) {
        pub.setRealUuid(realUuid);
        resetLastUpdateTimestamp();
    }

    /**
     * Stamps a new update time even when the flag does not change.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
        resetLastUpdateTimestamp();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public long getLastUpdateTimestamp() { return lastUpdateTimestamp; }

    public void resetLastUpdateTimestamp() {
        lastUpdateTimestamp = Utils.currentTimestamp();
    }

    /**
     * Equality includes lastUpdateTimestamp, so two entries for the same pub differ once either
     * one has been touched.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof PubDirectoryEntry) {
            PubDirectoryEntry another = (PubDirectoryEntry) o;
            result = o != null &&
                    another.pub.equals(this.pub) &&
                    another.deleted == this.deleted &&
                    another.lastUpdateTimestamp == this.lastUpdateTimestamp;
        }
        return result;
    }

    /**
     * Hashes only the pub (by its id, which never changes), so an entry stays in its hash bucket
     * when it is updated, deleted or revived. Equal entries have equal pubs.
     */
    public int hashCode() {
        return Objects.hashCode(pub);
    }

    public String toString() {
        return (deleted ? "(del)" : "") +
                "[" + Utils.timestampToHumanReadableDateTime(lastUpdateTimestamp, false) + ", " +
                pub.toString() + "]";
    }

    public String toJson() {
        return getGson().toJson(this, PubDirectoryEntry.class);
    }

    public static PubDirectoryEntry fromJson(String wire) {
        return getGson().fromJson(wire, PubDirectoryEntry.class);
    }

    private static Gson getGson() {
        return GsonHelper.getPlainGson();
    }
}
