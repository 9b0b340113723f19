/*
 * Handlers for presses on a custom action bar's caption, close, back, menu, settings and edit
 * controls; actionBarMenuOpened receives the view that opened the menu.
 */
package com.veldevel.Common;

import android.view.View;

public interface CustomActionBarCallback {
  void actionBarCaptionPressed();
  void actionBarClosePressed();
  void actionBarBackPressed();
  void actionBarMenuOpened(View caller);
  void actionBarSettingsPressed();
  void actionBarEditPressed();
}
