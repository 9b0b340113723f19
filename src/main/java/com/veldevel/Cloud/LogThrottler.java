/*
 * Counts calls per key and lets the first ten through, then only those whose earlier count is a
 * power of two.
 */
package com.veldevel.Cloud;

import com.veldevel.Common.Utils;

import java.util.HashMap;
import java.util.Map;

public class LogThrottler {
    private final static int UPPER_BOUND = 10;

    private static Map<String, Integer> logCounts = new HashMap<>();

    public synchronized static void clear() {
        logCounts.clear();
    }

    public synchronized static boolean shouldLog(String key) {
        key = Utils.defaultIfEmpty(key, "NO_KEY");

        Integer val = logCounts.get(key);
        val = Utils.defaultIfNull(val, 0);

        logCounts.put(key, val+1);

        // For example, calls 1 to 10 pass (counts 0 to 9), then the 17th (count 16), the 33rd and
        // the 65th pass, and so on.
        return (val < UPPER_BOUND || isPowerOf2(val));
    }

    private static boolean isPowerOf2(int x) {
        return (x > 0) && ( ( (x-1) & x ) == 0 );
    }
}
