package com.veldevel.UI.Misc;

import java.util.Objects;

// Key for collections of Drawables as the equals() is overloaded - cache does not treat by-reference
public class DrawableKey {

    private String photoUri;

    public DrawableKey(String photoUriStr) {
        this.photoUri = photoUriStr;
    }

    /**
     * Two keys are equal when their photo URIs are equal, so a cache matches entries by URI rather
     * than by instance.
     */
    @Override
    public boolean equals(Object other) {
        return other != null &&
                other instanceof DrawableKey &&
                Objects.equals(photoUri, ((DrawableKey)other).photoUri);
    }

    @Override
    public int hashCode() {
        return photoUri.hashCode();
    }
}
