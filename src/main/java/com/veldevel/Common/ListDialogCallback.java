/*
 * Captions and handlers for alertDialogWithListOfOptions; a clicked item is reported by its
 * caption text.
 */
package com.veldevel.Common;

import java.util.List;

public interface ListDialogCallback {
  String getNegativeButtonCaption();
  void onNegativeButtonClick();

  List<String> getListItemCaptions();
  void onListItemClick(String itemValue);
}
