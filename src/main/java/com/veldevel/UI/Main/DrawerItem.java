/*
 * Data for one drawer row: title, icon resource, optional badge count and click action. populate
 * writes them into a row view's icon, title and badge views and sets the view's click listener.
 */
package com.veldevel.UI.Main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.R;

public class DrawerItem {
    private String title;
    private int iconRid;
    private Integer badgeCounter;
    private Runnable clickListener;

    public DrawerItem(String title, int iconRid, Integer badgeCounter,
                      Runnable clickListener) {
        this.title = title;
        this.iconRid = iconRid;
        this.badgeCounter = badgeCounter;
        this.clickListener = clickListener;
    }

    public void populate(View view) {
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconRid);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        TextView badgeTv = ((TextView) view.findViewById(R.id.badge));
        // A null badge hides the badge view instead of showing zero; an Integer 0 still shows "0".
        if (badgeCounter != null) {
            badgeTv.setText("" + badgeCounter);
            badgeTv.setVisibility(View.VISIBLE);
        } else {
            badgeTv.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
    }

    private void handleClick() {
        // Entries built without an action do nothing when tapped.
        if (clickListener != null) {
            clickListener.run();
        }
    }
}
