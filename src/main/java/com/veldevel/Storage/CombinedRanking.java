/*
 * Scores a pub by adding its global ranking, a bonus for how recently it was created, personal
 * points earned from the user's interactions, and a bonus if the user owns it. Personal points are
 * kept in seven maps keyed by pub uuid: one overall map, three day-type maps and three part-of-day
 * maps. For the day-type and part-of-day maps, one of each is picked from the current clock, both
 * when points are added and when the score is read. So a view on a Saturday evening only raises
 * the score shown on Saturdays and in evenings. The state lives in a lazily loaded singleton that
 * is written to preferences as JSON after every increment.
 */
package com.veldevel.Storage;

import com.google.gson.Gson;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Combined ranking of a pub:
 *     - public/global ranking
 *     - recency
 *     - personal
 *     - day of week / weekday profile
 *     - part of day
 *     - owner
 */
public class CombinedRanking {
    /**
     * Preference key under which the whole object is stored as JSON; loading and saving must use
     * the same key.
     */
    private static final String PREFS_PERSONAL_RANKINGS = "prefsPersonalRankings";

    /**
     * Static, so Gson's default exclusion keeps it out of the serialized maps.
     */
    private static CombinedRanking instance = null;

    // personal ranking features
    private Map<String, Integer> overallPubIdKeyToPersonalRanking = new HashMap<>();

    /**
     * Only one of these three is used per call: Saturday, Sunday, or any other day.
     */
    private Map<String, Integer> weekdayPubIdKeyToPersonalRanking = new HashMap<>();
    private Map<String, Integer> saturdayPubIdKeyToPersonalRanking = new HashMap<>();
    private Map<String, Integer> sundayPubIdKeyToPersonalRanking = new HashMap<>();

    /**
     * Only one of these three is used per call: hours 0 to 10 are morning, 11 to 16 midday, 17 to
     * 23 evening.
     */
    private Map<String, Integer> morningPubIdKeyToPersonalRanking = new HashMap<>();
    private Map<String, Integer> middayPubIdKeyToPersonalRanking = new HashMap<>();
    private Map<String, Integer> eveningPubIdKeyToPersonalRanking = new HashMap<>();


    /**
     * The first call reads preferences; synchronized so two first callers cannot each load a
     * separate copy.
     */
    public static synchronized CombinedRanking getInstance() {
        if(instance == null) {
            instance = loadFromDisk();
        }
        return instance;
    }

    /**
     * Missing map entries count as 0. For example, global 20, created 3 days ago (+30), overall
     * personal 40, current-day map 10, current-part-of-day map 10, and owned (+50) gives 160.
     */
    public int getCombinedRanking(Pub pub) {
        int personalRank = toInt(overallPubIdKeyToPersonalRanking.get(pub.getUuid()));
        int weekdayRank = toInt(getDayOfWeekSpecificMap().get(pub.getUuid()));
        int partOfDayRank = toInt(getPartOfDaySpecificMap().get(pub.getUuid()));
        int ownerBonus = pub.isMine() ? 50 : 0;

        return pub.getGlobalRanking() +
               recencyRankBonus(pub.getCreationTimestamp()) +
               personalRank + weekdayRank + partOfDayRank +
               ownerBonus;
    }

    /**
     * An action is worth 30 points; a view or a visit is worth 10.
     */
    public void incPersonalRankingForAction(Pub pub) {
        incPersonalRanking(pub, 30);
    }

    public void incPersonalRankingForView(Pub pub) {
        incPersonalRanking(pub, 10);
    }

    public void incPersonalRankingForVisit(Pub pub) {
        incPersonalRanking(pub, 10);
    }

    private CombinedRanking() {
    }

    /**
     * toDays truncates, so 36 hours counts as 1 day. Up to 1 full day gives 100, 2 to 7 days gives
     * 30, 8 to 30 days gives 10, and anything older gives 0.
     */
    private static int recencyRankBonus(long creationTimestamp) {
        long daysPast = TimeUnit.MILLISECONDS.toDays(Utils.timePastSince(creationTimestamp));
        return daysPast <= 1 ? 100 : daysPast <= 7 ? 30 : daysPast <= 30 ? 10 : 0;
    }

    /**
     * For example, a view on Sunday at 18:00 adds 10 to the overall map, the Sunday map and the
     * evening map, then saves the whole object.
     */
    private void incPersonalRanking(Pub pub, int inc) {
        int ranking = toInt(overallPubIdKeyToPersonalRanking.get(pub.getUuid()));

        overallPubIdKeyToPersonalRanking.put(pub.getUuid(), inc + ranking);

        Map<String, Integer> map = getDayOfWeekSpecificMap();
        ranking = toInt(map.get(pub.getUuid()));
        map.put(pub.getUuid(), inc + ranking);

        map = getPartOfDaySpecificMap();
        ranking = toInt(map.get(pub.getUuid()));
        map.put(pub.getUuid(), inc + ranking);

        saveToDisk();
    }

    /**
     * A missing or empty stored string yields a fresh instance with empty maps.
     */
    private static CombinedRanking loadFromDisk() {
        String wire = PreferencesStorage.getString(PREFS_PERSONAL_RANKINGS, "");
        if(wire != null && !wire.equals("")) {
            return fromJson(wire);
        } else {
            return new CombinedRanking();
        }
    }

    private void saveToDisk() {
        PreferencesStorage.putString(PREFS_PERSONAL_RANKINGS, this.toJson());
    }

    private String toJson() {
        return getGson().toJson(this, CombinedRanking.class);
    }

    private static CombinedRanking fromJson(String wire) {
        return getGson().fromJson(wire, CombinedRanking.class);
    }

    private static Gson getGson() {
        return GsonHelper.getPlainGson();
    }

    private Map<String, Integer> getDayOfWeekSpecificMap() {
        // Uses the default time zone, so the day-type and part-of-day buckets follow the device
        // clock.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Map<String, Integer> result;
        switch (day) {
            case Calendar.SATURDAY:
                result = saturdayPubIdKeyToPersonalRanking;
                break;
            case Calendar.SUNDAY:
                result = sundayPubIdKeyToPersonalRanking;
                break;
            default:
                result = weekdayPubIdKeyToPersonalRanking;
        }
        return result;
    }

    private Map<String, Integer> getPartOfDaySpecificMap() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour <= 10
                ? morningPubIdKeyToPersonalRanking
                : hour <= 16
                    ? middayPubIdKeyToPersonalRanking
                    : eveningPubIdKeyToPersonalRanking;
    }

    /**
     * Converts a missing map value (null) into 0.
     */
    private int toInt(Integer integer) {
        return integer == null ? 0 : integer;
    }

}
