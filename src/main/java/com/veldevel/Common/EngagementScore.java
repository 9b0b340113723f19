/*
 * Keeps usage counters and flags in PreferencesStorage under Constants keys: launch count, an
 * engagement score summed from the weights declared here, the highest photo count seen, errors
 * seen, and never-ask flags for rating and the share explanation. Every method is static
 * synchronized on the class, so two callers cannot interleave a read with its write-back.
 * isGoodRankingCandidate combines the values into one test, and summarize packs them into a short
 * string.
 */
package com.veldevel.Common;

import com.veldevel.Storage.PreferencesStorage;

public class EngagementScore {
    /**
     * Weights passed to incEngagementScore; one button click plus one photo preview adds 10 + 5 =
     * 15.
     */
    public static final int SIMPLE_PREVIEW_GESTURE = 5;
    public static final int PREVIEW_PHOTO = 5;
    public static final int BUTTON_CLICK = 10;
    public static final int SHARE_OPTION_PICKED = 10;
    public static final int COMPLEX_PREVIEW_GESTURE = 15;
    public static final int SEND_FEEDBACK = 15;
    public static final int PHOTO_CLUSTER_CLICK = 5;
    public static final int PHOTO_MARKER_CLICK = 3;
    public static final int PHOTO_CLUSTER_LONG_CLICK = 15;
    public static final int ANIMATE_TO_PHOTO = 5;

    public static synchronized void incNumLaunches(){
        int numLaunches = PreferencesStorage.getInt(Constants.prefsEngagementNumLaunches, 0);
        PreferencesStorage.putInt(Constants.prefsEngagementNumLaunches, numLaunches + 1);
    }

    public static synchronized int getNumLaunches(){
        return PreferencesStorage.getInt(Constants.prefsEngagementNumLaunches, 0);
    }

    public static synchronized void incEngagementScore(int incrementVal){
        int score = PreferencesStorage.getInt(Constants.prefsEngagementScore, 0);
        PreferencesStorage.putInt(Constants.prefsEngagementScore, score + incrementVal);
    }

    public static synchronized int getEngagementScore(){
        return PreferencesStorage.getInt(Constants.prefsEngagementScore, 0);
    }

    public static synchronized void setNumPhotos(int numPhotos) {
        // The stored count never decreases: with 12 stored, setNumPhotos(8) keeps 12, while
        // setNumPhotos(20) stores 20.
        numPhotos = Math.max(getNumPhotos(), numPhotos);
        PreferencesStorage.putInt(Constants.prefsEngagementNumPhotos, numPhotos);
    }

    public static synchronized int getNumPhotos() {
        return PreferencesStorage.getInt(Constants.prefsEngagementNumPhotos, 0);
    }

    public static synchronized void neverAskRatingApp() {
        PreferencesStorage.putInt(Constants.prefsNeverAskToRateApp, 1);
    }

    public static synchronized boolean canAskToRateApp() {
        // True only while neither the never-ask flag nor the rate-requested flag is set; the
        // rate-requested key is read here but not written by this class.
        return PreferencesStorage.getInt(Constants.prefsNeverAskToRateApp, 0) == 0 &&  PreferencesStorage.getInt(Constants.prefsEngagementRateAppRequested, 0) == 0;
    }

    public static synchronized void neverShowShareExplanation() {
        PreferencesStorage.putInt(Constants.prefsNeverShowShareExplanation, 1);
    }

    public static synchronized boolean canShowShareExplanation() {
        return PreferencesStorage.getInt(Constants.prefsNeverShowShareExplanation, 0) == 0;
    }

    public static synchronized void reportError() {
        int numErrors = PreferencesStorage.getInt(Constants.prefsEngagementErrorsExperienced, 0);
        PreferencesStorage.putInt(Constants.prefsEngagementErrorsExperienced, numErrors + 1);
    }

    public static synchronized int numErrorsExperienced(){
        return PreferencesStorage.getInt(Constants.prefsEngagementErrorsExperienced, 0);
    }

    public static synchronized String summarize() {
        // Example output: "ph:12/es:150/rc:true/nl:4/er:0".
        return "ph:" + getNumPhotos() + "/es:" + getEngagementScore()
                + "/rc:" + isGoodRankingCandidate()
                + "/nl:" + getNumLaunches() + "/er:" + numErrorsExperienced();
    }

    public static synchronized boolean isGoodRankingCandidate() {
        // Four launches, 12 photos, a score of 150 and no errors qualify while rating may still be
        // asked; a score of exactly 100 does not, since that test is strictly greater.
        return canAskToRateApp() && getNumLaunches() >= 3 && getNumPhotos() >= 10
                && getEngagementScore() > 100 && numErrorsExperienced() == 0;
    }
}
