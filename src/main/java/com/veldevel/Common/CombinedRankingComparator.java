/*
 * Orders pubs by the combined ranking from the shared CombinedRanking instance, highest ranking
 * first, so sorting a list puts top-ranked pubs at the front.
 */
package com.veldevel.Common;

import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Storage.CombinedRanking;

import java.util.Comparator;

public class CombinedRankingComparator implements Comparator<Pub> {
    @Override
    public int compare(Pub o1, Pub o2) {
        int r1 = CombinedRanking.getInstance().getCombinedRanking(o1);
        int r2 = CombinedRanking.getInstance().getCombinedRanking(o2);
        // Arguments are swapped to reverse the natural order: rankings 5 and 3 give
        // Integer.compare(3,5) = -1, so the pub ranked 5 sorts before the one ranked 3.
        return Integer.compare(r2,r1);  // In decreasing order
    }
}
