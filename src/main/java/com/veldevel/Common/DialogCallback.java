/*
 * Captions and handlers for alertDialogWithTwoOptions; an empty neutral caption leaves that button
 * out.
 */
package com.veldevel.Common;

public interface DialogCallback {


    String getNegativeButtonCaption();
    void onNegativeButtonClick();
    String getPositiveButtonCaption();
    void onPositiveButtonClick();
    String getNeutralButtonCaption();
    void onNeutralButtonClick();
}
