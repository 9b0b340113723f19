// Stand-in for the Facebook SDK's FacebookCallback: a dialog's outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}
