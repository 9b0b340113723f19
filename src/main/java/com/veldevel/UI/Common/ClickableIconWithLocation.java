/*
 * Describes an item shown as a clickable icon with an optional position, a caption, location text
 * and a ranking priority; PriorityComparator sorts such items with the highest priority first.
 */
package com.veldevel.UI.Common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

public interface ClickableIconWithLocation {
  public void onClicked(Context context);
  public Drawable getDrawable();
  public String getImageSourceUriStr();
  public Double latitude();
  public Double longitude();
  public String getCaption();
  public String getLocationInfo(boolean full);
  public long getPriority();

  static class PriorityComparator implements Comparator<ClickableIconWithLocation> {
    public PriorityComparator() { }

    public int compare(ClickableIconWithLocation x, ClickableIconWithLocation y) {
      // The arguments are swapped to reverse the order: for x=5 and y=2 this returns
      // Long.compare(2, 5) = -1, so the item with priority 5 sorts first.
      return Long.compare(y.getPriority(), x.getPriority());
    }
  }

}
