/*
 * Keeps a set of pubs, each wrapped in an entry with a deleted flag, and supports lookup, update,
 * soft deletion and revival. Entries are found by a linear scan on the pub's uuid, so a uuid
 * identifies at most one entry. Deleted entries stay in the set and are filtered out through the
 * includeDeleted arguments. The methods that read or change entries are synchronized on the
 * directory, and the whole object round-trips through the custom Gson helper.
 */
package com.veldevel.Storage;

import com.google.gson.Gson;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PubDirectory {
    private static final String TAG = PubDirectory.class.getName();

    /**
     * Holds deleted entries too, so every lookup scans all of them.
     */
    protected Set<PubDirectoryEntry> entries = new HashSet<>();

    /**
     * lookupEntry ignores the deleted flag, so a deleted pub can still be updated. The pub
     * returned is the directory's stored instance, not the argument.
     */
    public synchronized Pub
    updatePub(Pub pub, String newName, Icon newIcon, boolean makePublic) {
        PubDirectoryEntry entry = lookupEntry(pub);
        Assertions.assertNotNull(entry, "updating non existing pub");
        entry.updatePub(newName, newIcon, makePublic);
        return entry.getPub();
    }

    public synchronized Pub
    setRealUuid(Pub pub, String realUuid) {
        PubDirectoryEntry entry = lookupEntry(pub);
        Assertions.assertNotNull(entry, "updating non existing pub");
        entry.setRealUuid(realUuid);
        return entry.getPub();
    }

    /**
     * If an entry with the same uuid already exists, deleted or not, it is revived and given the
     * new name, icon and visibility instead of a second entry being added. The stored pub object
     * is kept.
     */
    public synchronized void
    addNewPub(Pub pub) {
        PubDirectoryEntry entry = lookupEntry(pub);
        if(entry != null) {
            entry.setDeleted(false);
            entry.updatePub(pub.getName(), pub.getIcon(), pub.getIsPublic());

        } else {
            entries.add(new PubDirectoryEntry(pub, false));
        }
    }

    /**
     * The caller must make sure the uuid is not already present; this is asserted.
     */
    public synchronized void
    addPubAsDeleted(Pub pub) {
        Assertions.assertNull(lookupEntry(pub), "innefficiency in addPubAsDeleted");
        entries.add(new PubDirectoryEntry(pub, true));
    }

    /**
     * Soft delete: the entry remains and only its flag changes. Deleting an already-deleted pub
     * fails the state check.
     */
    public synchronized void
    deletePub(Pub pub) {
        PubDirectoryEntry entry = lookupEntry(pub);
        Assertions.assertNotNull(entry, "deleting non-existing pub");
        Assertions.checkState(!entry.isDeleted(), "deleting already-deleted pub");
        entry.setDeleted(true);
    }

    /**
     * Matches on the id with equals, unlike the other lookups, which match on uuid. The first
     * match in set iteration order wins; null if there is none.
     */
    public synchronized Pub
    lookupPubById(PubId id, boolean includeDeleted) {
        for(PubDirectoryEntry entry : entries) {
            if(includeDeleted || !entry.isDeleted()) {
                if(entry.getPub().getId().equals(id)) {
                    return entry.getPub();
                }
            }
        }

        return null;
    }

    public synchronized Pub
    lookupPubByUuid(String uuid, boolean includeDeleted) {
        for(PubDirectoryEntry entry : entries) {
            if(includeDeleted || !entry.isDeleted()) {
                if(entry.getPub().getUuid().equals(uuid)) {
                    return entry.getPub();
                }
            }
        }

        return null;
    }

    public synchronized boolean
    contains(Pub pub) {
        PubDirectoryEntry entry = lookupEntry(pub);
        return entry != null && !entry.isDeleted();
    }

    /**
     * Sorted newest creation first, so timestamps 100, 300 and 200 come out as 300, 200, 100. The
     * list cannot be modified, but its pubs are the directory's live objects.
     */
    public synchronized List<Pub>
    getAllPubs(boolean includeDeleted) {
        List<Pub> result = new ArrayList<>();
        for(PubDirectoryEntry entry : entries) {
            if (!includeDeleted && entry.isDeleted()) {
                continue;
            }

            result.add(entry.getPub());
        }

        Collections.sort(result, new Comparator<Pub>() {
            public int compare(Pub left, Pub right) {
                // most recently created are on top
                return Long.compare(
                        right.getCreationTimestamp(),
                        left.getCreationTimestamp()
                );
            }
        });

        return Collections.unmodifiableList(result);
    }

    public String
    toJson() {
        return getGson().toJson(this, PubDirectory.class);
    }

    public static PubDirectory
    fromJson(String wire) {
        return getGson().fromJson(wire, PubDirectory.class);
    }

    public boolean equals(Object o) {
        return o instanceof PubDirectory &&
                ((PubDirectory) o).entries.equals(this.entries);
    }

    public String
    toString() {
        // The null check keeps toString usable even when the entries field is null.
        return entries == null
                ? "empty directory"
                : "directory of size " + entries.size();
    }

    protected synchronized PubDirectoryEntry
    lookupEntry(Pub pub) {
        return lookupEntry(pub.getUuid());
    }

    protected synchronized PubDirectoryEntry
    lookupEntry(String uuid) {
        // A null or empty uuid fails before any scan.
        Assertions.checkState(uuid != null && uuid.length() > 0, "no uuid");

        for(PubDirectoryEntry entry : entries) {
            if(entry.getPub().getUuid().equals(uuid)) {
                return entry;
            }
        }

        return null;
    }

    private static Gson getGson() {
        return GsonHelper.getCustomGson();
    }
}
