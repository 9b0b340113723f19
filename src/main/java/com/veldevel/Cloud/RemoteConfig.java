/*
 * Holds remotely tunable settings in two groups, Params and Ui. Fields are boxed so that keys
 * absent from parsed JSON stay null. setMissingToDefault then creates any missing group and fills
 * null fields with built-in defaults, and the getters turn any remaining null into false or 0. Ui
 * maps a number from 1 to 100 onto the link or share icon by two thresholds.
 */
package com.veldevel.Cloud;

import com.veldevel.R;

public class RemoteConfig {
    private Params params;
    private Ui ui;

    public RemoteConfig() {

    }

    public static RemoteConfig createWithDefaultVals() {
        RemoteConfig r = new RemoteConfig();
        r.setMissingToDefault();
        return r;
    }

    /**
     * Only null fields change, so calling this again, or on a fully parsed config, keeps the
     * existing values.
     */
    public void setMissingToDefault() {
        if (this.params == null)
            this.params =  new Params();

        this.params.setDefaultsForEmptyFields();

        if (this.ui == null)
            this.ui = new Ui();

        this.ui.setDefaultsForEmptyFields();
    }

    public Params getParams() {
        return params;
    }

    public Ui getUi() {
        return ui;
    }

    /**
     * Null reads as false, and in intVal as 0, for fields that have not been given defaults yet.
     */
    private static boolean boolVal(Boolean x) {
        return x == null ? false: x.booleanValue();
    }

    private static int intVal(Integer x) {
        return x == null ? 0 : x.intValue();
    }

    /**
     * linkIconMods and shareIconMods are upper bounds on the same 1 to 100 scale, checked in that
     * order.
     */
    public static class Ui {
        private Integer shareIconMods;
        private Integer linkIconMods;

        private void setDefaultsForEmptyFields() {
            if (linkIconMods == null)
                linkIconMods = 50;

            if (shareIconMods == null)
                shareIconMods = 100;

        }

        /**
         * With the defaults of 50 and 100, mod 30 gives the link icon and mod 75 the share icon.
         * If shareIconMods were 80, mod 90 would match neither and keep the plain share icon; a
         * mod outside 1 to 100 is logged and gets that icon too.
         */
        public int getShareIconRid(int icon_mod, boolean belowApi11) {
            int result = R.drawable.ic_action_share;

            if (1 <= icon_mod && icon_mod <= 100) {
                if (icon_mod <= linkIconMods)
                    result = linkIconRid(belowApi11);
                else if (icon_mod <= shareIconMods)
                    result = shareIconRid(belowApi11);
            }
            else
                CloudLogger.logError(this, "Illegal mod: " + icon_mod);

            return result;
        }

        /**
         * belowApi11 picks the non-white variant of each icon.
         */
        private int shareIconRid(boolean belowApi11) {
            return belowApi11 ? R.drawable.ic_action_share : R.drawable.ic_action_share_white;
        }

        private int linkIconRid(boolean belowApi11) {
            return belowApi11 ? R.drawable.ic_action_link : R.drawable.ic_action_link_white;
        }

        /**
         * Uses the same thresholds as getShareIconRid, but a mod that matches neither yields
         * "invalid icon" rather than a share caption.
         */
        public String getShareIconCaption(int icon_mod) {
            String caption = "invalid icon";

            if (1 <= icon_mod && icon_mod <= 100) {
                if (icon_mod <= linkIconMods)
                    caption = "link icon";
                else if (icon_mod <= shareIconMods)
                    caption = "share icon";
            }
            else
                CloudLogger.logError(this, "Illegal mod: " + icon_mod);

            return caption;
        }

        @Override
        public String toString() {
            return JsonHelper.toPrettyJson(this);
        }

    }

    public static class Params {
        private Boolean postToSlack;
        private Boolean usePutMethod;
        private Boolean shareDisabled;
        private Integer expBackgroundUploadPercentage;
        private Integer bgdUploadInterval;
        private Integer bgdUploadChunkSize;
        private String collectionServingUrlPath;
        private String featuredCollectionUuid;

        /**
         * By default, Slack posting, PUT instead of PATCH, and disabled sharing are all on; the
         * background upload percentage is 0, the interval 5 and the chunk size 3.
         */
        private void setDefaultsForEmptyFields() {
            if (postToSlack == null)
                postToSlack = true;

            if (usePutMethod == null)
                usePutMethod = true;

            if (shareDisabled == null)
                shareDisabled = true;

            if (expBackgroundUploadPercentage == null)
                expBackgroundUploadPercentage = 0;

            if (bgdUploadInterval == null)
                bgdUploadInterval = 5;

            if (bgdUploadChunkSize == null)
                bgdUploadChunkSize = 3;

            if (collectionServingUrlPath == null)
                collectionServingUrlPath = "fe/main.html?cuuid=";

            if (featuredCollectionUuid == null)
                featuredCollectionUuid = "mdZHQwJV5fpR952H9PCQFV";

        }

        public boolean getPostToSlack() {
            return boolVal(postToSlack);
        }

        public boolean getUsePutMethod() {
            return boolVal(usePutMethod);
        }

        public boolean getShareDisabled() {
            return boolVal(shareDisabled);
        }

        public int getExpBackgroundUploadPercentage() {
            return intVal(expBackgroundUploadPercentage);
        }

        public int getBgdUploadInterval() {
            return intVal(bgdUploadInterval);
        }

        public int getBgdUploadChunkSize() {
            return intVal(bgdUploadChunkSize);
        }

        public String getCollectionServingUrlPath() {
            return collectionServingUrlPath;
        }

        public String getFeaturedCollectionUuid() {
            return featuredCollectionUuid;
        }

        @Override
        public String toString() {
            return JsonHelper.toPrettyJson(this);
        }
    }

}
