/*
 * Receives collectTextDialog's outcome: the entered text on OK, or onCancel on Cancel.
 */
package com.veldevel.Common;

public interface CollectTextCallback {
  void onTextEntered(String txt);
  void onCancel();
}
