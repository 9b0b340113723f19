package com.veldevel.Common.PhotoUtils;

/**
 * Which photos the map shows: all of them, those of one place, of one month, or of one of the
 * user's albums. The caption is the place, month or album caption as the drawer shows it.
 */
public class PhotosFilter {
    public enum Type {EVERYTHING, COARSE_LOCATION, TIME_CAPTION, COLLECTION}

    private Type type;
    private String filterCaption;

    private PhotosFilter(Type type, String filterCaption) {
        this.type = type;
        this.filterCaption = filterCaption;
    }

    public static PhotosFilter ofEverything() {
        return new PhotosFilter(Type.EVERYTHING, null);
    }

    public static PhotosFilter ofCoarseLocation(String locationCaption) {
        return new PhotosFilter(Type.COARSE_LOCATION, locationCaption);
    }

    public static PhotosFilter ofTimeCaption(String timeCaption) {
        return new PhotosFilter(Type.TIME_CAPTION, timeCaption);
    }

    public static PhotosFilter ofCollection(String collectionCaption) {
        return new PhotosFilter(Type.COLLECTION, collectionCaption);
    }

    public Type getType() {
        return type;
    }

    public String getFilterCaption() {
        return filterCaption;
    }
}
