/*
 * Plain holder for a dialog choice with name, detail and icon; toString joins name and detail with
 * a comma, as "Alpha, beta".
 */
package com.veldevel.UI.Dialogs;

import android.graphics.drawable.Drawable;

public class Item {
    public String name;
    public String detail;
    public Drawable icon;

    public Item(String name, String detail, Drawable icon) {
        this.name = name;
        this.detail = detail;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return name + ", " + detail;
    }
}
