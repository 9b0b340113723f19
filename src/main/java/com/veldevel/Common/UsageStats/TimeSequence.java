/*
 * Records the timestamps of one kind of event and formats them as totals, windowed counts and an
 * hourly rate. add keeps at most 5000 recent timestamps and folds older ones into a running count,
 * so the total stays exact while recent entries remain for the windowed counts.
 */
package com.veldevel.Common.UsageStats;

import com.veldevel.Common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class TimeSequence {

    /**
     * Number of timestamps dropped from the front of sequence; sequence.size() + tail is the
     * number of add calls so far.
     */
    long tail = 0;
    List<Long> sequence = new ArrayList<Long>();

    /**
     * Set once at construction and used as the start of the span for the lifetime rate.
     */
    long firstSample;


    public TimeSequence() {
        firstSample = Utils.currentTimestamp();
    }

    public void add() {
        sequence.add(Utils.currentTimestamp());
        // On the 5001st entry, removed = 5001 - 1000 = 4001, so the newest 1000 timestamps remain
        // and tail grows by 4001.
        if (sequence.size() > 5000) {
            int removed = sequence.size() - 1000;
            tail += removed;
            sequence = new ArrayList<Long>(sequence.subList(removed, sequence.size()));
        }
    }

    public String toString() {
        // Integer rate per hour over the whole lifetime. For example, 50 events in 30 minutes
        // gives 3600000*50/1800000 = 100. A lifetime under 1 ms counts as 1 ms.
        long ratePerHour = TimeUnit.HOURS.toMillis(1) * ( sequence.size() + tail ) / Math.max(1, Utils.timePastSince(firstSample));
        // One star for each threshold passed; a rate of 1500 gives "**".
        String rate = (ratePerHour > 100 ? "*" : "") + (ratePerHour > 1000 ? "*" : "") + (ratePerHour > 10000 ? "*" : "") + " rate=" + ratePerHour + "/h";
        return "since " + Utils.timestampToHumanReadableDateTime(firstSample, true) + ":\n" + rate
                + " total=" + (sequence.size() + tail) +
                " 24h" + countSince(Utils.currentTimestamp() - TimeUnit.HOURS.toMillis(24)) +
                " 1h" + countSince(Utils.currentTimestamp() - TimeUnit.HOURS.toMillis(1)) +
                " 1m" + countSince(Utils.currentTimestamp() - TimeUnit.MINUTES.toMillis(1));
    }

    // ">" means all retained samples are newer than start, so the real count may be higher
    private String countSince(long start) {
        int res = 0;
        ListIterator<Long> li = sequence.listIterator(sequence.size());
        boolean exhausted = true;
        // Walks from newest to oldest, relying on timestamps being appended in time order, and
        // stops at the first one before start.
        while (li.hasPrevious()) {
            Long ts = li.previous();
            if (ts < start) {
                exhausted = false;
                break;
            }
            res++;
        }
        return exhausted ? ">" + res : "=" + res;
    }
}
