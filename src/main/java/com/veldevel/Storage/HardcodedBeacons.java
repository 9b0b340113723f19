/*
 * Maps localized beacon descriptions to fixed MAC strings. The table is built once when the class
 * is first loaded and is exposed read-only. The keys come from string resources through the app
 * context, so that context must exist before the class is first used.
 */
package com.veldevel.Storage;

import com.veldevel.Common.App;
import com.veldevel.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HardcodedBeacons {
    private static Map<String,String> descriptionToMac;

    static {
        Map<String,String> map = new HashMap<>();
        map.put(App.getContext().getString(R.string.home_blonde), "34:B1:F7:D3:91:15");
        map.put(App.getContext().getString(R.string.car_blonde), "34:B1:F7:D3:9E:06");

        map.put(App.getContext().getString(R.string.home_white), "34:B1:F7:D3:92:31");
        map.put(App.getContext().getString(R.string.car_white), "34:B1:F7:D3:91:81");

        map.put(App.getContext().getString(R.string.home_blue), "34:B1:F7:D3:91:11");
        map.put(App.getContext().getString(R.string.car_blue), "34:B1:F7:D3:9E:02");

        map.put(App.getContext().getString(R.string.home_orange), "34:B1:F7:D3:91:13");
        map.put(App.getContext().getString(R.string.car_orange), "34:B1:F7:D3:9E:04");

        map.put(App.getContext().getString(R.string.classic_phone), "34:B1:F7:D3:9E:0A");

        // Unmodifiable, so callers cannot change the shared table. If two descriptions resolve to
        // the same text, only the last put survives.
        descriptionToMac = Collections.unmodifiableMap(map);
    }

    public static final Map<String,String> getDescriptionToMac() {
        return descriptionToMac;
    }


}
