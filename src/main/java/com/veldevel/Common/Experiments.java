/*
 * Decides membership in a percentage rollout by comparing percent with a per-user value from
 * UserData, read once and then cached.
 */
package com.veldevel.Common;

import com.veldevel.Cloud.DataModel.UserData;

public class Experiments {
  static Integer mod = null;

  // percent should be 0-100
  public static boolean isIn(int percent) {
    if (percent <= 0)
      return false;

    if (percent >= 100)
      return true;

    // With mod 25 the user is in for percent 30 and out for percent 20.
    return getMod() <= percent;
  }

  private static synchronized int getMod() {
    if (mod == null)
      mod = UserData.getInstance().getMod();

    return mod;
  }
}
