package com.veldevel.Cloud.DataModel;

import com.veldevel.Cloud.DjangoApiImpl;
import com.veldevel.Cloud.PersistedConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Collection {
    private String caption;
    private Boolean created_by_user;

    // Part of JSON. Should only be used for deserialization from JSON to source of truth Set<> image_set.
    // All other logic should strictly use image_set.
    private List<String> images;

    private Set<String> image_set = new HashSet<>();

    private String uuid;
    private String owner;

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public Boolean getCreated_by_user() {
        return created_by_user;
    }

    public void setCreated_by_user(final Boolean createdByUser) {
        created_by_user = createdByUser;
    }

    /**
     * Fills image_set from the JSON list lazily, and only while the set is empty. The returned set
     * is live: UserData adds uuids to it directly, so it is not a copy.
     */
    public Set<String> getImages() {
        if ( (images != null)  && image_set.isEmpty() ) {
            image_set.addAll(images);
        }
        return image_set;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * The link is the base URL, then the configured collection path, then the uuid, then a
     * trailing slash. A null uuid becomes the text "null".
     */
    public String getWebServingLink() {
        return DjangoApiImpl.getBaseUrl() + PersistedConfig.getOrCreateDefault().getParams().getCollectionServingUrlPath() + getUuid() + "/";
    }

    // Creates a collection with only caption and creator flag set; no images.
    public static Collection make(final String caption, final boolean createdByUser) {
        Collection nc = new Collection();
        nc.setCaption(caption);
        nc.setCreated_by_user(createdByUser);
        return nc;
    }

    /**
     * Matches by uuid only. An image whose uuid is null never matches.
     */
    public boolean contains(final Image image) {
        for (String u : getImages()) {
            if (u.equals(image.getUuid())) {
                return true;
            }
        }
        return false;
    }
}
