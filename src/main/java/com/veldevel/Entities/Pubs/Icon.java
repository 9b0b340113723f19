/*
 * Describes which icon a pub shows, as a Type value, and offers ways to choose one. guessIcon
 * picks a Type from the kind of PubId and, for beacons and places, from keywords in a name. The
 * getNext and getPrevious methods step through the Type enum in declaration order while staying
 * inside one category: people, places, things or actions. Each Type's category comes from the
 * static typeCategorizationMap, which Type's next and previous read directly. The type field has
 * no setter, so each stepping method returns a new Icon.
 */
package com.veldevel.Entities.Pubs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to hold static information about which icon to use (and how)
 */
public class Icon {
    public enum Type {
        // "People" icons
        GIRL, BOY, YOUNGMAN, WOMAN, MAN, USER,
        // "Places" icons
        HOME, CAFE, CLUB, SHOP, OFFICE, PARK, SCHOOL, PLACE_AIRPORT, RESTAURANT, BANK, BEACH, HOTEL, GYM, BAR, LOCATION, UNKNOWN_PLACE, 
        // "Things" icons
        BACKPACK, CAT, DOG, LUGGAGE, KEY, PICTURE, WALLET, UNKNOWN_BEACON, CAR, MOTORCYCLE, TAXI, BIKE,
        // "Actions" icons
        SLEEP, CALL_PHONE, CHAT, DRIVE, RECEIVE_PHONE, FACEBOOK, SHARE, TWEET,
        CUSTOM;

        /**
         * Cached because values() builds a new array on every call; next and previous index into
         * it by ordinal.
         */
        private static Type[] vals = values();

        /**
         * Walks forward one ordinal at a time, wrapping from CUSTOM to GIRL, until it reaches a
         * Type in the given category. Example: USER.next(PEOPLE) skips HOME through CUSTOM and
         * wraps to GIRL. HOME.next(PEOPLE) also yields GIRL, since the starting type need not be
         * in the category.
         */
        public Type next(Category category) {
            Type res = vals[(this.ordinal() + 1) % vals.length];
            // CUSTOM has no map entry, so get returns null; null never equals a category, so
            // CUSTOM is skipped. The loop ends because every category has at least one mapped
            // Type.
            for (Category curCategory = typeCategorizationMap.get(res); curCategory != category; curCategory = typeCategorizationMap.get(res)) {
                res = vals[(res.ordinal() + 1) % vals.length];
            }

            return res;
        }

        /**
         * Mirrors next, going backwards. GIRL.previous(PEOPLE) starts at CUSTOM and steps back
         * past all actions, things and places until it lands on USER.
         */
        public Type previous(Category category) {
            // Adding vals.length before subtracting 1 keeps the index non-negative. For GIRL,
            // ordinal 0 gives (0 + 43 - 1) % 43 = 42, which is CUSTOM, whereas 0 - 1 would give
            // -1.
            Type res = vals[(this.ordinal() + vals.length - 1) % vals.length];
            for (Category curCategory = typeCategorizationMap.get(res); curCategory != category; curCategory = typeCategorizationMap.get(res)) {
                res = vals[(res.ordinal() + vals.length - 1) % vals.length];
            }

            return res;
        }
    }

    public Icon(Type type) {
        this.type = type;
    }

    @Override
    public final String toString() {
        return "Icon of type " + type.toString();
    }

    /**
     * Uses the id's details string as the name to guess from.
     */
    public static Icon guessIcon(PubId pubId) {
        return guessIcon(pubId, pubId.details());
    }

    /**
     * Checks the id kind in the order user, landmark, beacon; any other id is treated as a place.
     * Only beacons and places look at the name, which must then be non-null because it is
     * lowercased.
     */
    public static Icon guessIcon(PubId pubId, String name) {
        return pubId.isUser() ? new Icon(Type.USER) :
            pubId.isLandmark() ? new Icon(Type.LOCATION) :
            pubId.isBeacon() ? new Icon(guessBeaconType(name)) :
            new Icon(guessLocationType(name));
    }

    public Icon getPreviousForPeople() {
        return new Icon(this.type.previous(Category.PEOPLE));
    }

    public Icon getPreviousForPlaces() {
        return new Icon(this.type.previous(Category.PLACES));
    }

    public Icon getPreviousForThings() {
        return new Icon(this.type.previous(Category.THINGS));
    }

    public Icon getPreviousForActions() {
        return new Icon(this.type.previous(Category.ACTIONS));
    }

    public Icon getNextForPeople() {
        return new Icon(this.type.next(Category.PEOPLE));
    }

    public Icon getNextForPlaces() {
        return new Icon(this.type.next(Category.PLACES));
    }

    public Icon getNextForThings() {
        return new Icon(this.type.next(Category.THINGS));
    }

    public Icon getNextForActions() {
        return new Icon(this.type.next(Category.ACTIONS));
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        // Two Icons are equal when they hold the same Type, which matches hashCode's use of the
        // ordinal.
        return other instanceof Icon && ((Icon) other).type == this.type;
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.ordinal();
    }

    private static Type guessBeaconType(String name) {
        Type ans;
        name = name.toLowerCase();
        // These are plain substring tests, so any name containing one of the words maps to CAR.
        // For example, "My Bike" lowercases to "my bike" and gives CAR. Every other name gives
        // UNKNOWN_BEACON.
        if (name.contains("car") || name.contains("bike") || name.contains("bmw") || name.contains("honda") || name.contains("toyota") || name.contains("prius")) {
            ans = Type.CAR;
        } else {
            ans = Type.UNKNOWN_BEACON;
        }

        return ans;
    }

    private static Type guessLocationType(String name) {
        Type ans;
        name = name.toLowerCase();
        // Branches run top to bottom and the first hit wins, so their order sets the result. "Park
        // Street Cafe" becomes "park street cafe", misses the home and office words, hits "cafe"
        // and gives CAFE before the park test is reached. Likewise "hotel" maps to HOME.
        if (name.contains("home") || name.contains("house") || name.contains("dorms") || name.contains("hotel")) {
            ans = Type.HOME;
        } else if (name.contains("office") || name.contains("work") || name.contains("business") || name.contains("bank")) {
            ans = Type.OFFICE;
        } else if (name.contains("cafe") || name.contains("coffee") || name.contains("restaurant") || name.contains("food") || name.contains("lunch")) {
            ans = Type.CAFE;
        } else if (name.contains("park") || name.contains("reserve") || name.contains("nature") || name.contains("field")) {
            ans = Type.PARK;
        } else if (name.contains("bar") || name.contains("drink") || name.contains("pub") || name.contains("disco") || name.contains("night") || name.contains("club") || name.contains("party")) {
            ans = Type.CLUB;
        } else if (name.contains("shop") || name.contains("super") || name.contains("store") || name.contains("mall") || name.contains("grocer")) {
            ans = Type.SHOP;
        } else if (name.contains("school") || name.contains("kinder") || name.contains("university") || name.contains("college") || name.contains("library") || name.contains("stanford")
                   || name.contains("berkeley") || name.contains("lab") || name.contains("study")) {
            ans = Type.SCHOOL;
        } else if (name.contains("city") || name.contains("road") || name.contains("bridge") || name.contains("street") || name.contains("intersection") || name.contains("junction")
                   || name.contains("sunnyvale") || name.contains("mountain") || name.contains("cupertino") || name.contains("alto") || name.contains("san ")) {
            ans = Type.LOCATION;
        } else {
            ans = Type.UNKNOWN_PLACE;
        }

        return ans;
    }

    private Type type;

    private enum Category {
        PEOPLE, PLACES, THINGS, ACTIONS
    }

    /**
     * Gives the category of every Type except CUSTOM; next and previous rely on that gap never to
     * return CUSTOM.
     */
    private static final Map<Type, Category> typeCategorizationMap;
    static {
        Map<Type, Category> tmpMap = new HashMap<>();
        tmpMap.put(Type.GIRL, Category.PEOPLE);
        tmpMap.put(Type.BOY, Category.PEOPLE);
        tmpMap.put(Type.YOUNGMAN, Category.PEOPLE);
        tmpMap.put(Type.WOMAN, Category.PEOPLE);
        tmpMap.put(Type.MAN, Category.PEOPLE);
        tmpMap.put(Type.USER, Category.PEOPLE);

        tmpMap.put(Type.HOME, Category.PLACES);
        tmpMap.put(Type.CAFE, Category.PLACES);
        tmpMap.put(Type.CLUB, Category.PLACES);
        tmpMap.put(Type.SHOP, Category.PLACES);
        tmpMap.put(Type.OFFICE, Category.PLACES);
        tmpMap.put(Type.PARK, Category.PLACES);
        tmpMap.put(Type.SCHOOL, Category.PLACES);
        tmpMap.put(Type.PLACE_AIRPORT, Category.PLACES);
        tmpMap.put(Type.RESTAURANT, Category.PLACES);
        tmpMap.put(Type.BANK, Category.PLACES);
        tmpMap.put(Type.BEACH, Category.PLACES);
        tmpMap.put(Type.HOTEL, Category.PLACES);
        tmpMap.put(Type.GYM, Category.PLACES);
        tmpMap.put(Type.BAR, Category.PLACES);
        tmpMap.put(Type.LOCATION, Category.PLACES);
        tmpMap.put(Type.UNKNOWN_PLACE, Category.PLACES);

        tmpMap.put(Type.BACKPACK, Category.THINGS);
        tmpMap.put(Type.CAT, Category.THINGS);
        tmpMap.put(Type.DOG, Category.THINGS);
        tmpMap.put(Type.LUGGAGE, Category.THINGS);
        tmpMap.put(Type.KEY, Category.THINGS);
        tmpMap.put(Type.PICTURE, Category.THINGS);
        tmpMap.put(Type.WALLET, Category.THINGS);
        tmpMap.put(Type.UNKNOWN_BEACON, Category.THINGS);
        tmpMap.put(Type.CAR, Category.THINGS);
        tmpMap.put(Type.MOTORCYCLE, Category.THINGS);
        tmpMap.put(Type.TAXI, Category.THINGS);
        tmpMap.put(Type.BIKE, Category.THINGS);
        
        tmpMap.put(Type.SLEEP, Category.ACTIONS);
        tmpMap.put(Type.CALL_PHONE, Category.ACTIONS);
        tmpMap.put(Type.CHAT, Category.ACTIONS);
        tmpMap.put(Type.DRIVE, Category.ACTIONS);
        tmpMap.put(Type.RECEIVE_PHONE, Category.ACTIONS);
        tmpMap.put(Type.FACEBOOK, Category.ACTIONS);
        tmpMap.put(Type.SHARE, Category.ACTIONS);
        tmpMap.put(Type.TWEET, Category.ACTIONS);
        
        // Wrapped as unmodifiable so the lookup stays fixed after class initialization.
        typeCategorizationMap = Collections.unmodifiableMap(tmpMap);
    }
}
