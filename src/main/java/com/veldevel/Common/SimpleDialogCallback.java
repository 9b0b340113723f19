package com.veldevel.Common;

/**
 * A dialog with a single button: its caption, and what the button does before the dialog closes.
 */
public interface SimpleDialogCallback {
    String getButtonCaption();
    void onOkClick();
}
