/*
 * Pager adapter that serves a single page, always a new MapOverviewFragment. The page titles live
 * in a static array shared by every instance, which setTabLabel overwrites by index;
 * getPageTitle(0) returns its first entry.
 */
package com.veldevel.UI.Main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.veldevel.UI.Overview.MapOverviewFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public static final String TAG = MainPagerAdapter.class.getName();
    public static final String MAP = "         Map         ";
    public static final String PLACES = "       Places        ";
    public static final String TIMELINE = "     Timeline     ";
    /**
     * Static, so a label set through setTabLabel applies to every adapter instance.
     */
    private static String[] tabNames = {PLACES, TIMELINE, MAP};
    private FragmentActivity activity;
    
    public MainPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }
    
    @Override
    public int getCount() {
        return 1;
    }

    public static void setTabLabel(int index, String s) {
        // No bounds check: only indexes 0 to 2 are valid.
        tabNames[index] = s;
    }    
    
    @Override
    public CharSequence getPageTitle(int position) {
        return tabNames[position];
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                fragment = Fragment.instantiate(activity, MapOverviewFragment.class.getName());
                break;
            default:
                fragment = Fragment.instantiate(activity, MapOverviewFragment.class.getName());
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so on notifyDataSetChanged the pager removes
        // and re-adds each page.
        return POSITION_NONE;
    }
}
