/*
 * Static helpers shared across the app: geographic distances and coordinate checks, date, distance
 * and number formatting, string utilities, action and status bar styling, intents for sharing,
 * email, dialing and the app store, and reads of device identity, contacts, network and battery
 * state. Every member is static, and the only mutable state is two lazily filled caches, the phone
 * number and the device ID, which fetchUniqueIdForLogging, getUserIdentifier and isDeveloper read
 * through fetchPhoneNumber and fetchDeviceId. Most system and intent helpers go through
 * App.getContext(), so that context must exist before they run. Many helpers catch their own
 * errors and report failure as null, an empty string or a fallback caption instead of throwing.
 */
package com.veldevel.Common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.veldevel.Cloud.CachedLocationHolder;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.R;
import com.veldevel.Services.Location.PlaceLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Utils {

    /**
     * Log tag for messages from these helpers, the fully qualified class name.
     */
    private static String TAG = Utils.class.getName();
    /**
     * Cache for fetchPhoneNumber: null means not fetched yet, an empty string means fetched but
     * unavailable, so a failed lookup is not repeated.
     */
    private static String defaultPhoneNumber;
    /**
     * Cache for fetchDeviceId with the same convention: null until the first call, then the ID or
     * an empty string.
     */
    private static String deviceId;

    /**
     * Charging source reported by isPlugged; NONE covers both unplugged and any plug value not
     * matched there.
     */
    public enum PlugType {
        AC,
        USB,
        WIRELESS,
        NONE
    }

    /**
     * Wall-clock milliseconds since the epoch; the age and relative-time helpers below all measure
     * from this.
     */
    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Age of a timestamp in milliseconds, negative if the timestamp lies in the future.
     */
    public static long timePastSince(long timestamp) {
        return currentTimestamp() - timestamp;
    }

    /**
     * Builds two throwaway Location objects only to use Location.distanceTo, which returns the
     * distance in meters as a float that is widened to double here.
     */
    public static double computeLatLngDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);
        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);
        return loc1.distanceTo(loc2);
    }

    public static double computeLatLngDistanceMeters(LatLng ll1, LatLng ll2) {
        return computeLatLngDistanceMeters(ll1.latitude, ll1.longitude, ll2.latitude, ll2.longitude);
    }

    /**
     * Treats a missing point as far, so any null input returns true without computing a distance;
     * otherwise far means beyond Constants.locationNearbyMinMeters.
     */
    public static boolean noticeablyFar(LatLng ll1, LatLng ll2) {
        return ll1 == null || ll2 == null || computeLatLngDistanceMeters(ll1, ll2) > Constants.locationNearbyMinMeters;
    }

    /**
     * Uses the diagonal from the northeast to the southwest corner as the diameter of the bounds.
     */
    public static double latLngBoundsDiameterMeters(LatLngBounds bounds) {
        return computeLatLngDistanceMeters(bounds.northeast, bounds.southwest);
    }

    /**
     * Prefers the canonical path, which resolves symbolic links and relative segments, and falls
     * back to the absolute path if that resolution throws.
     */
    public static String filePath(File file) {
        String filePath;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Writes into a subfolder of the public Pictures directory; createTempFile gives each image a
     * unique name built from the prefix plus a random part and a .jpg suffix. Returns null if the
     * file cannot be created or written.
     */
    public static Uri saveToFile(Bitmap bitmap, String appSubfolderName, String namePrefix) {
        File cameraPics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File poloScreenshotsDir = new File(cameraPics + "/" + appSubfolderName);
        // The mkdirs result is ignored because the folder usually exists already; if it really
        // cannot be made, createTempFile below throws and the method returns null.
        poloScreenshotsDir.mkdirs();
        File file = null;
        try {
            file = File.createTempFile(namePrefix, ".jpg", poloScreenshotsDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Uri uri = Uri.fromFile(file);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            // JPEG quality 85 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();
            // Recycles the bitmap only after a successful write, so the caller must not draw it
            // again once a Uri comes back.
            bitmap.recycle();
            Log.i(TAG, "Saved to " + uri.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            uri = null;
        } catch (IOException e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }

    public static String dateNowCaption() {
        // Month abbreviation, day without leading zero and four-digit year, in the device's
        // default locale and time zone.
        SimpleDateFormat daysFormat = new SimpleDateFormat("MMM d, yyyy");
        return daysFormat.format(new Date(currentTimestamp()));
    }

    public static LatLng toLatLng(Location location) {
        // Null in gives null out, so callers can pass an absent location straight through.
        return (location == null) ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * A missing key counts as 0: on an empty map, incCount(m, "a", 2) stores a=2 and a second call
     * with 3 makes it 5.
     */
    public static void incCount(Map <String, Integer> counter, String key, int inc) {
        Integer current = counter.get(key);
        if (current == null) {
            current = 0;
        }
        counter.put(key, current + inc);
    }

    public static List<Map.Entry<String, Integer>> sortedByKey(Map <String, Integer> map) {
        // Sorts a copy of the entries, leaving the map itself untouched.
        List<Map.Entry<String, Integer>> res = new ArrayList<>(map.entrySet());
        Collections.sort(res, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
                // Natural String order, which is case-sensitive: "B" sorts before "a".
                return e1.getKey().compareTo(e2.getKey());
            }
        });
        return res;
    }

    /**
     * With relativeIfRecent, ages under a day become relative phrases, under 300 days a month and
     * day, and anything older, or any call with the flag off, gets month, day and year.
     */
    public static String timestampToHumanReadableDateTime(long timestamp, boolean relativeIfRecent) {
        Date date = new Date(timestamp);
        if (relativeIfRecent) {
            long timePast = timePastSince(timestamp);
            // A future timestamp has a negative age and so also reads as "just now".
            if (timePast < 60 * 1000) {
                return "just now";
            }
            if (timePast < 60 * 60 * 1000) {
                // The +1 rounds up: an age of 90 seconds gives 90000 / 60000 = 1, plus 1, so "2
                // mins ago".
                long mins = timePast / (60 * 1000) + 1;
                return mins + " mins" + " ago";
            }
            if (timePast < 24 * 60 * 60 * 1000) {
                // Same rounding up: 61 minutes gives 3660000 / 3600000 = 1, plus 1, so "2 hours
                // ago".
                long hours = timePast / (60 * 60 * 1000) + 1;
                return hours + " hours" + " ago";
            }
            // The cast to long keeps the product from overflowing int: 300 days is 25,920,000,000
            // ms, well past int's maximum of about 2.1 billion.
            if (timePast < 300 * 24 * 60 * 60 * (long) 1000) {
                SimpleDateFormat daysFormat = new SimpleDateFormat("MMM d");
                return daysFormat.format(date);
            }
        }
        SimpleDateFormat shortDaysFormat = new SimpleDateFormat("MMM d, yyyy");
        return shortDaysFormat.format(date);
    }

    /**
     * Joins the first three address lines with ", " when all three exist and are non-null;
     * otherwise returns null, and any lines after the third are dropped.
     */
    public static String preciseAddressStr(Address address) {
        String fullAddress = null;
        if (address != null && address.getMaxAddressLineIndex() >= 2 &&
                address.getAddressLine(0) != null && address.getAddressLine(1) != null
                && address.getAddressLine(2) != null) {
            String neighborhood = address.getAddressLine(0);
            String city = address.getAddressLine(1);
            String country = address.getAddressLine(2);
            fullAddress = neighborhood + ", " + city + ", " + country;
        }
        return fullAddress;
    }

    /**
     * Opens a chooser for sharing plain text that carries the caption as subject and a message
     * with the album URL as body.
     */
    public static void fireShareCollectionIntent(String albumCaption, String albumUrl) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, albumCaption);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Here is my album: " + albumCaption +
                "\n\n" +
                albumUrl +
                "\n\n - create yours with Polo Photomaps for Android\n");
        Intent email = Intent.createChooser(sharingIntent, "Share collection with");
        // Needed because the chooser is started from App.getContext() rather than from an
        // Activity.
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(email);
    }

    /**
     * Null or empty text hides the view entirely so it takes no layout space; otherwise the view
     * is shown again, which matters for recycled views that an earlier call hid.
     */
    public static void setTextOrGone(View parent, int textViewRid, String text, boolean isHtml) {
        TextView textView = (TextView) parent.findViewById(textViewRid);
        if (Utils.empty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(isHtml ? Html.fromHtml(text) : text);
        }
    }

    /**
     * Distances up to Constants.locationNearbyMinMeters read "Nearby", up to about 1000 m whole
     * meters, and beyond that whole kilometers truncated down, so 1500 m shows "1 km".
     */
    public static String formatDistance(double meters) {
        if (meters <= Constants.locationNearbyMinMeters) {
            return "Nearby";
        } else if (meters <= 1000.1) {
            return (int) meters + " m";
        }
        double kms = meters / 1000;
        return (int) kms + " km";
    }

    /**
     * On Lollipop and newer also makes the status bar translucent and the window fullscreen; on
     * older versions only the action bar is hidden.
     */
    public static void hideActionAndStatusBars(Activity activity) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // Scales the HSV value component of the color by the given factor, capped at 1.
    public static int adjustBrightness(int color, float percent) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: with percent 0.75 a value of 0.8 becomes 0.6; with 1.5 it would be 1.2 and is
        // capped to 1.0.
        hsv[2] = (float) Math.min((double)hsv[2] * percent, 1.0);
        return Color.HSVToColor(hsv);
    }

    /**
     * Colors the action bar with the app's red and the status bar with the same red at 75%
     * brightness, so the status bar reads as a darker band above it.
     */
    public static void styleActionAndStatusBars(Activity activity, String title, Drawable drawable) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setTitle(" " + title);
            activity.getActionBar().setIcon(drawable);
            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(App.getContext().getResources().getColor(R.color.android_red)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent flag is cleared because a translucent status bar ignores
            // setStatusBarColor; this undoes that part of hideActionAndStatusBars, though the
            // fullscreen flag it adds stays set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(adjustBrightness(App.getContext().getResources().getColor(R.color.android_red), 0.75f));
        }
    }

    /**
     * Fits a count into a fixed-width badge: num 5 with length 3 gives " 5 ", num 42 gives "42"
     * unchanged, and num 1234, too long for 3, gives "99+".
     */
    public static String trimNumber(int num, int desiredLength) {
        String s = "" + num;
        if (s.length() <= desiredLength) {
            while (s.length() < desiredLength - 1) {
                s = " " + s + " "; // pad on both sides so the number stays centered
            }
        } else {
            s = "";
            for (int i = 0; i < desiredLength - 1; i++) {
                s += "9";
            }
            s += "+";
        }
        return s;
    }

    /**
     * Returns a caption such as "(v" plus the version name plus ")", or "(unknown version)" if the
     * package lookup fails.
     */
    public static String getVersionStr(Activity caller) {
        String ver = "(unknown version)";
        try {
            final PackageInfo pInfo = caller.getPackageManager().getPackageInfo(caller.getPackageName(), 0);
            ver = "(v" + pInfo.versionName + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Sends to a fixed feedback address, while sendEmailWithoutDestination leaves the recipient
     * for the user to choose.
     */
    public static void sendEmailToPoloTeam(String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mailbox.example"});
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        Intent email = Intent.createChooser(emailIntent, "Send feedback");
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(email);
    }

    public static void sendEmailWithoutDestination(String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        Intent email = Intent.createChooser(emailIntent, "Invite via Email");
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(email);
    }

    /**
     * Returns null when no installed app handles the market URI, so callers must check before
     * starting it.
     */
    public static Intent getRateAppIntent() {
        Uri uri = Uri.parse("market://details?id=" + App.getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        int flags = 0;
        if (App.getContext().getPackageManager().queryIntentActivities(goToMarket, flags).size() <= 0) {
            goToMarket = null;
        }
        return goToMarket;
    }

    public static void openImageInExternalViewer(Uri uri, Context context) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        context.startActivity(intent);
    }

    /**
     * Formats as "(model:" + manufacturer + ":" + model + ")".
     */
    public static String getDeviceModel() {
        return "(model:" + android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ")";
    }

    /**
     * Reads the display name from the device owner's profile: an empty string when the profile has
     * no name, and null when the query or the read throws for any reason.
     */
    public static String fetchDefaultUserName() {
        String name = null;
        Cursor c = null;
        try {
            c = App.getContext().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            c.moveToFirst();
            name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Log.i(TAG, "Default name: " + name);
            c.close();
            if (name == null) {
                name = "";
            }
        } catch (Exception e) {
            CloudLogger.logInfo("fetchDefaultUserName", e.getMessage());
            name = null;
            if (c != null) c.close();
        }
        return name;
    }

    /**
     * Maps phone number to display name; a number stored on two contacts keeps whichever name the
     * cursor returns last.
     */
    public static Map<String, String> getContactsFromPhoneAddressBook() {
        Map<String, String> res = new HashMap<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        Cursor people = App.getContext().getContentResolver().query(uri, projection, null, null, null);

        int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        people.moveToFirst();
        do {
            // The count check makes an empty cursor safe: the do-while body runs once even when
            // moveToFirst finds no rows, and this skips the read.
            if (people.getCount() > 0) {
                String name = people.getString(indexName);
                String number = people.getString(indexNumber);
                res.put(number, name);
            }
        } while (people.moveToNext());
        people.close();
        return res;
    }

    /**
     * Scales, rounds and scales back: 3.14159 with 2 decimals gives base 100, round(314.159) =
     * 314, result 3.14.
     */
    public static double roundDecimalPoints(double number, int nDecimalPoints) {
        long base = (long) Math.pow(10, nDecimalPoints);
        long scaled = Math.round(base * number);
        return (double) scaled / base;
    }

    /**
     * Builds a static map image URL centered on the point with one marker at the same spot; %7C is
     * the URL-escaped '|' separating the marker's style fields.
     */
    public static String getStaticMapUrlWithMarker(double lat, double lng) {
        return "http://maps.google.com" +
        "/maps/api/staticmap?"  +
        "center=" + lat + "," + lng +
        "&size=800x500&sensor=false" +
        "&markers=color:red%7Clabel:A%7C" + lat + "," + lng +
        "&zoom=11";
    }

    /**
     * Only ASCII letters count, so "123" and "é1" both return false, and null or empty returns
     * false.
     */
    public static boolean containsLetters(String str) {
        return nonEmpty(str) && str.matches(".*[a-zA-Z]+.*");
    }

    /**
     * Uses lastSeparator before the final element: ["a", "b", "c"] with ", " and " and " gives "a,
     * b and c". A null or empty collection returns defaultVal, and a single element comes back
     * alone.
     */
    public static String joinToString(Collection<String> lst, String separator, String lastSeparator, String defaultVal) {
        String res;
        if (lst == null || lst.isEmpty()) {
            res = defaultVal;
        } else {
            if (lastSeparator == null) {
                lastSeparator = separator;
            }
            res = "";
            int numLeft = lst.size();
            for (String el : lst) {
                // numLeft counts the elements still after this one, so 0 marks the last and 1 the
                // one before it.
                if (--numLeft == 0) {
                    res += el;
                } else if (numLeft == 1) {
                    res += el + lastSeparator;
                } else {
                    res += el + separator;
                }
            }
        }
        return res;
    }

    /**
     * Blocks the calling thread for 100 ms; an interrupt only ends the wait early and is printed.
     */
    public static void takeANap() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean empty(String str) {
        return !nonEmpty(str);
    }

    public static String defaultIfEmpty(String val, String defaultVal) {
        return nonEmpty(val) ? val : defaultVal;
    }

    /**
     * A null or empty first string is never a match, even when the second equals it.
     */
    public static boolean sameNonEmptyStrings(String s1, String s2) {
        return s1 != null && !s1.isEmpty() && s1.equals(s2);
    }

    /**
     * Form-style URL encoding, so spaces become '+'; returns null only if the encoding name is
     * rejected.
     */
    public static String encodeUtf8(String s) {
        String res = null;
        try {
            res = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Missing coordinates, or both within 0.1 degree of zero, count as invalid: (0.05, -0.02) is
     * invalid but (0.05, 10) is valid.
     */
    public static boolean invalidLatLon(Double lat, Double lng) {
        return lat == null || lng == null ||
                (Math.abs(lat) < 0.1 && Math.abs(lng) < 0.1) /* Just west of Africa */;
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // Throws when no view has focus; the catch below then leaves the keyboard as it is.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void showSoftKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
            // showing hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the Utils class, as is isOnline, so the two never run at once.
     */
    public static synchronized boolean isOnWifi() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Online requires an active network that is both available and connected; no active network at
     * all returns false.
     */
    public static synchronized boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isAvailable() &&
                activeNetwork.isConnected());
    }


    /**
     * Keeps only the digits and accepts the result only if at least 6 remain: "ab-12-34-56" gives
     * "123456", while "x1-2-3" gives an empty string.
     */
    public static String extractPhoneNumberFromRawString(String phone) {
        String res = "";
        if (phone != null && phone.length() >= 6) {
            res = phone.replaceAll("\\D+", "");
            if (res.length() < 6) {
                res = "";
            }
        }
        return res;
    }

    // Get mobile phone number, cached. Empty string is returned if the number
    // cannot be fetched.
    public static String fetchPhoneNumber() {
        if (defaultPhoneNumber == null) {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            defaultPhoneNumber = mTelephonyMgr.getLine1Number();
            if (defaultPhoneNumber == null) {
                defaultPhoneNumber = "";
            }
        }
        return defaultPhoneNumber;
    }

    /**
     * A debuggable build always counts as developer; otherwise the cached phone number must
     * contain one of the three numbers held in Constants.
     */
    public static boolean isDeveloper() {
        if (isDebuggable()) {
            return true;
        }
        // Called for its side effect of filling defaultPhoneNumber, which the check below reads
        // directly.
        fetchPhoneNumber();
        return defaultPhoneNumber != null &&
                (
                defaultPhoneNumber.contains(Constants.mxArieNumber) ||
                defaultPhoneNumber.contains(Constants.n5ArieNumber) ||
                defaultPhoneNumber.contains(Constants.OdedNumber));

    }

    /**
     * Tests the debuggable bit in the application's flags, which is set for debug builds.
     */
    public static boolean isDebuggable() {
        return ( 0 != ( App.getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE ));
    }

    /**
     * Looks the number up through the contacts phone lookup and returns the first match's display
     * name, or null when there is no match or the query returns no cursor.
     */
    public static String getContactName(String phoneNumber) {
        ContentResolver cr = App.getContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                null,
                null,
                null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    // Phone number if available, otherwise device ID, otherwise "UNKNOWN".
    public static String fetchUniqueIdForLogging() {
        // fetchPhoneNumber reports an unavailable number as an empty string, which sends this to
        // the device ID next.
        String uniqueId = fetchPhoneNumber();
        if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = fetchDeviceId();
        }
        if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = "UNKNOWN";
        }
        return uniqueId;
    }

    // Get mobile device ID, cached. Empty string is returned if it cannot be
    // fetched or is too short.
    public static String fetchDeviceId() {
        if (deviceId == null) {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = mTelephonyMgr.getDeviceId();
            // IDs shorter than 9 characters are cached as an empty string, so
            // fetchUniqueIdForLogging moves on to "UNKNOWN".
            if (deviceId == null || deviceId.length() < 9) {
                deviceId = "";
            }
        }
        return deviceId;
    }

    /**
     * Returns the version name, or "unknown" if the package lookup fails; getAppVersionNumber
     * returns null in that case instead.
     */
    public static String getAppVersionName() {
        String version = "unknown";
        try {
            PackageInfo pinfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    public static Integer getAppVersionNumber() {
        Integer version = null;
        try {
            PackageInfo pinfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String defaultIfNull(String str, String defaultStr) {
        return str == null ? defaultStr : str;
    }
    /**
     * Autoboxes defaultNum when num is null.
     */
    public static Integer defaultIfNull(Integer num, int defaultNum) {
        return num != null ? num : defaultNum;
    }

    /**
     * Combines "v" and the app version with the platform's http.agent system property.
     */
    public static String getAgent() {
        return "v" + Utils.getAppVersionName() + "; " + System.getProperty("http.agent");
    }

    /**
     * registerReceiver with a null receiver registers nothing and just returns the last sticky
     * battery broadcast, whose plug extra is read here; a missing extra defaults to -1 and maps to
     * NONE.
     */
    public static PlugType isPlugged() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = App.getContext().registerReceiver(null, ifilter);
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        PlugType result = PlugType.NONE;
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
            result = PlugType.AC;
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            result = PlugType.USB;
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            result = PlugType.WIRELESS;
        }
        return result;
    }

    public static boolean nonEmpty(String input) {
        return input != null && !input.isEmpty();
    }

    /**
     * Requires at least 5 characters plus a match against the platform's e-mail pattern.
     */
    public static boolean isValidEmail(String email) {
        return email != null && email.length() >= 5 &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Relaunches the app's launcher activity, with CLEAR_TOP dropping activities above it when it
     * is already in the task.
     */
    public static void restartApp() {
        Intent intent = App.getContext().getPackageManager()
                .getLaunchIntentForPackage(App.getContext().getPackageName() );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        App.getContext().startActivity(intent);
    }

    /**
     * Returns a static map URL for the most recent cached location, or an empty string when none
     * is cached.
     */
    public static String getMapLinkWithUserLocation() {
        String url = "";
        Location location = CachedLocationHolder.fetchMostRecentLocation();
        if (location != null) {
            url = getStaticMapUrlWithMarker(location.getLatitude(), location.getLongitude());
        }
        return url;
    }

    /**
     * Strings at most 3 characters longer than maxLength stay whole, since cutting and adding
     * "..." would save nothing; with maxLength 10, 13 characters stay and 14 become 10 plus "...".
     */
    public static String trim(String msg, int maxLength) {
        if (msg == null || msg.length() <= maxLength + 3) {
            return msg;
        }
        return msg.substring(0, maxLength) + "...";
    }

    /**
     * Like sendEmailToPoloTeam, but with caller-supplied recipient and chooser title.
     */
    public static void sendEmail(String header, String subject, String email, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        Intent emailChooserIntent = Intent.createChooser(emailIntent, header);
        emailChooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(emailChooserIntent);
    }

    /**
     * Logs the call first, then opens the dialer with the number filled in; ACTION_DIAL does not
     * place the call itself.
     */
    public static void callNumber(Activity activity, String number) {
        CloudLogger.logImportantActivity(activity, "I'm calling " + number);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static String getUserIdentifier() {
        return Utils.fetchUniqueIdForLogging();
    }

    /**
     * Writes into the app-specific external files directory, replacing any existing file of that
     * name; errors are only printed, so callers cannot tell if the write failed.
     */
    public static void writeToFile(String fname, String data) {
        File path = App.getContext().getExternalFilesDir(null);
        File file = new File(path, fname);
        try {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(data.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // -- Used by the classes of the other version (pubs, timeline, services)

    public static final String TEMP_UUID_PREFIX = "temp-";

    /**
     * Exposes the Constants.debugInstance flag.
     */
    public static boolean debugInstance() {
        return Constants.debugInstance;
    }

    /**
     * A uuid for a pub the back end doesn't know yet; Pub.isKnownToBackend tells it by its prefix.
     */
    public static String generateTempUuid() {
        return TEMP_UUID_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * Content for a back-end record created before its pub's real content can name the new uuid.
     */
    public static Beacon makePlaceHolderBeacon() {
        return new Beacon("", "placeholder", generateTempUuid(), null, false);
    }

    /**
     * Placeholder counterpart of makePlaceHolderBeacon for places, with zeros for the numeric
     * location arguments and a fresh temporary uuid.
     */
    public static Place makePlaceHolderPlace() {
        return new Place(new PlaceLocation(0, 0, null, null, null), "placeholder", generateTempUuid(), null, false);
    }

    /**
     * Cuts without adding an ellipsis, unlike trim; null and strings of at most maxLength come
     * back unchanged.
     */
    public static String truncate(String str, int maxLength) {
        return (str == null || str.length() <= maxLength) ? str : str.substring(0, maxLength);
    }

    /**
     * Drops the ',' that separates stored entries.
     */
    public static String removeDelimiter(String str) {
        return str.replace(",", "");
    }

    /**
     * Start of the calendar's day, in its time zone.
     */
    public static long prevMidnightMs(Calendar calendar) {
        // Works on a clone so the caller's calendar keeps its time, while the clone keeps its time
        // zone.
        Calendar midnight = (Calendar) calendar.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    /**
     * Start of the next day.
     */
    public static long nextMidnightMs(Calendar calendar) {
        Calendar midnight = (Calendar) calendar.clone();
        // Adding a calendar day instead of 24 hours of milliseconds keeps the result at midnight
        // across daylight-saving days of 23 or 25 hours and across month and year ends.
        midnight.setTimeInMillis(prevMidnightMs(calendar));
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        return midnight.getTimeInMillis();
    }

    /**
     * Linear scan comparing ids with equals; every pub in the list must have a non-null id.
     */
    public static boolean contains(List<Pub> pubs, PubId pubId) {
        for (Pub pub : pubs) {
            if (pub.getId().equals(pubId)) {
                return true;
            }
        }
        return false;
    }
}
