/*
 * Turns a millisecond timestamp into a caption of the default locale's month name and the year,
 * using one shared Calendar reset on each call; any exception is logged to the cloud logger and
 * yields "Unknown".
 */
package com.veldevel.UI.Common;

import com.veldevel.Cloud.CloudLogger;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimeCaptionFormatter {
    private static DateFormatSymbols dfs = new DateFormatSymbols();
    private static final String[] months = dfs.getMonths();
    private static Calendar cal = Calendar.getInstance();

    public static String getCaption(long timeMillis) {
        String res;
        try {
            cal.setTimeInMillis(timeMillis);
            res = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);
        } catch (Exception e) {
            CloudLogger.logError("TimeCaptionFormatter", e.getMessage());
            res = "Unknown";
        }
        return res;
    }
}
