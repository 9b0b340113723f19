/*
 * Wraps one Activity to show toasts, a progress spinner and several kinds of alert dialog, and to
 * report analytics events for it. Every method that shows something first calls activityDead and,
 * when the activity is finishing or destroyed, logs an error through CloudLogger instead of
 * showing it; what is shown is logged as a user alert. A single ProgressDialog is kept in a field,
 * reused by showProgressDialog and released by hideProgressDialog or stop. The dialog methods read
 * captions from callback interfaces while building the dialog and call their handlers from button
 * clicks, and the OnUiThread variants post work to the UI thread for callers on other threads.
 */
package com.veldevel.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.GoogleAnalyticsAdapter;
import com.veldevel.R;

import java.util.List;

public class BaseActivityUtils {
  /**
   * Context for all toasts, dialogs and analytics calls; set only in the constructor and must be
   * non-null, since activityDead dereferences it.
   */
  private Activity activity;
  /**
   * Non-null only while a spinner has been shown and not yet hidden; showProgressDialog reuses it
   * so repeated calls update one dialog instead of stacking new ones.
   */
  private ProgressDialog progressDialog;
  private long creationTimeStamp;

  /**
   * Shows a long toast and logs it as a user alert; when the activity is dead only an error is
   * logged and nothing is shown.
   */
  public void toast(String msg) {
    if (activityDead())
      CloudLogger.logError("Activity finishing", "cannot show toast: " + msg);
    else {
      Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
      CloudLogger.logUserAlert(activity, "I see a toast msg - " + msg);
    }
  }

  /**
   * Shown only to developers, with a "DBG: " prefix; other users see nothing.
   */
  public void toastDebug(String dbgMsg) {
    if (Utils.isDeveloper())
      toast("DBG: " + dbgMsg);
  }

  /**
   * Picks exactly one of the two messages by the developer flag, so developers see dbgMsg instead
   * of usrMsg, never both.
   */
  public void toast(final String usrMsg, final String dbgMsg) {
    if (Utils.isDeveloper())
      toast(dbgMsg);
    else
      toast(usrMsg);
  }

  /**
   * The activityDead check inside alertDialog runs when the posted Runnable executes, not at post
   * time.
   */
  public void alertDialogOnUiThread(final String title, final String msg) {
    activity.runOnUiThread( new Runnable() {
      @Override
      public void run() {
        alertDialog(title, msg);
      }
    });
  }

  public void toastOnUiThread(final String msg) {
    activity.runOnUiThread( new Runnable() {
      @Override
      public void run() {
        toast(msg);
      }
    });
  }

  /**
   * Does nothing when no spinner is held; clearing the field makes the next showProgressDialog
   * build a fresh dialog.
   */
  public void hideProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Returns null when the activity is dead, so callers must check the result; otherwise returns
   * the shared dialog now showing msg.
   */
  public ProgressDialog showProgressDialog(String msg) {
    if (activityDead()) {
      CloudLogger.logError("Activity finishing", "cannot show progress spinner: " + msg);
      return null;
    }

    // The analytics event is sent on every call, including calls that only change the message of a
    // spinner already on screen.
    reportGaEvent("progress dialog", msg);

    if (progressDialog == null) {
      progressDialog = new ProgressDialog(activity);
      // Taps outside the spinner do not dismiss it.
      progressDialog.setCanceledOnTouchOutside(false);
    }

    progressDialog.setMessage(msg);
    progressDialog.show();
    return progressDialog;
  }

  public boolean activityDead() {
    // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so the version test short-circuits
    // before it on older devices, where only isFinishing counts.
    return activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
  }

  /**
   * Returns true when Utils.isOnline reports a connection; otherwise toasts a fixed message and
   * returns false so the caller can stop.
   */
  public boolean checkInternetOrToast() {
    if (Utils.isOnline())
      return true;

    toast("No internet connection");
    return false;
  }

  public void toastComingSoon() {
    toast("Coming soon");
  }

  public void reportGaEvent(String category, String action, long val) {
    GoogleAnalyticsAdapter.reportEvent(activity, category, action, val);
  }

  public void reportGaEvent(String category, String action) {
    GoogleAnalyticsAdapter.reportEvent(activity, category, action);
  }

  public void reportGaButtonClick(String caption) {
    reportGaEvent("button click", caption);
  }

  /**
   * For currentPage 1 and newPage 2 the action is "from tab 1 to 2"; reportGaPagerTabClick builds
   * the same text under a different category.
   */
  public void reportGaPagerTabSwipe(int currentPage, int newPage) {
    reportGaEvent("pager tab swipe", "from tab " + currentPage + " to " + newPage );
  }

  public void reportGaPagerTabClick(int currentPage, int newPage) {
    reportGaEvent("pager tab click", "from tab " + currentPage + " to " + newPage );
  }

  /**
   * Each construction reports a screen view for the activity, so creating several instances for
   * one activity reports it several times.
   */
  public BaseActivityUtils(Activity a) {
    activity = a;
    creationTimeStamp = Utils.currentTimestamp();
    GoogleAnalyticsAdapter.reportScreen(a);
  }

  /**
   * Only the progress dialog is held by this class, so it is the one thing released here; alert
   * dialogs and toasts are not tracked.
   */
  public void stop() {
    hideProgressDialog();
  }

  public void alertDialog(String title, String message) {
    alertDialog(title, message, null);
  }

  /**
   * A null callback gives a single button captioned with R.string.Close that just dismisses;
   * otherwise the callback supplies the caption and its onOkClick runs before the dialog is
   * dismissed.
   */
  public void alertDialog(String title, String message, final SimpleDialogCallback simpleDialogCallback) {
    if (activityDead())
      CloudLogger.logError("Activity finishing", "cannot show dialog: " + title + ", " + message);
     else {
      AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
      alertDialog.setTitle(title);
      alertDialog.setMessage(message);
      String btnCaption = simpleDialogCallback != null ? simpleDialogCallback.getButtonCaption() : activity.getString(R.string.Close);
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, btnCaption, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (simpleDialogCallback != null)
            simpleDialogCallback.onOkClick();
          dialog.dismiss();
        }
      });
      alertDialog.show();
      CloudLogger.logUserAlert(activity, "I see alert without actions - " + title + ": " + message);
    }
  }

  /**
   * dialogCallback is dereferenced at once, so it must be non-null; the positive and negative
   * buttons are always added.
   */
  public void alertDialogWithTwoOptions(String title, String message, final DialogCallback dialogCallback) {
    if (activityDead())
      CloudLogger.logError("Activity finishing", "cannot show dialog w options: " + title + ", " + message);
    else {
      AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
      alertDialog.setTitle(title);
      alertDialog.setMessage(message);

      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, dialogCallback.getPositiveButtonCaption(), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialogCallback.onPositiveButtonClick();
          dialog.dismiss();
          // The log runs after the handler and the dismiss, and reads the caption from the
          // callback again at click time.
          CloudLogger.logUserAlert(activity, "I clicked " + dialogCallback.getPositiveButtonCaption());
        }
      });

      // The neutral button is added only when its caption is non-empty, so an empty caption yields
      // a two-button dialog.
      if (Utils.nonEmpty(dialogCallback.getNeutralButtonCaption()))
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, dialogCallback.getNeutralButtonCaption(), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialogCallback.onNeutralButtonClick();
            dialog.dismiss();
            CloudLogger.logUserAlert(activity, "I clicked " + dialogCallback.getNeutralButtonCaption());
          }
        });

      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, dialogCallback.getNegativeButtonCaption(), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialogCallback.onNegativeButtonClick();
          dialog.dismiss();
          CloudLogger.logUserAlert(activity, "I clicked " + dialogCallback.getNegativeButtonCaption());
        }
      });

      alertDialog.show();
      CloudLogger.logUserAlert(activity, "I see alert with actions - " + title + ": " + message);
    }
  }

  /**
   * Builds a list dialog from the callback's captions plus a negative button; a chosen item is
   * passed back as its caption text, so duplicate captions cannot be told apart.
   */
  public void alertDialogWithListOfOptions(String title, final ListDialogCallback dialogCallback) {
    if (activityDead())
      CloudLogger.logError("Activity finishing", "cannot show dialog w list of options: " + title);
    else {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
      alertDialog.setTitle(title);
      alertDialog.setNegativeButton(dialogCallback.getNegativeButtonCaption(), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialogCallback.onNegativeButtonClick();
          dialog.dismiss();
          CloudLogger.logUserAlert(activity, "I hit " + dialogCallback.getNegativeButtonCaption());
        }
      });

      // Items use R.layout.select_text_item; the adapter is final so the click listener can map
      // the clicked position back to its caption.
      final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.select_text_item);

      List<String> items = dialogCallback.getListItemCaptions();
      for (String s : items)
        arrayAdapter.add(s);

      alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialogCallback.onListItemClick(arrayAdapter.getItem(which));
          dialog.dismiss();
          CloudLogger.logUserAlert( activity, "I chose " + arrayAdapter.getItem(which) );
        }
      });

      alertDialog.show();
      // The log lists the captions one per line.
      CloudLogger.logUserAlert( activity, "I see a multiple choice dialog:\n"
                                          + Utils.joinToString( items, "\n", "", "empty") );
    }
  }

  /**
   * Shows an editable field prefilled with text and reports through collectTextCallback:
   * onTextEntered with the field's content on OK, onCancel on Cancel.
   */
  public void collectTextDialog(String title, String text, String hint, final CollectTextCallback collectTextCallback) {
    if (activityDead())
      CloudLogger.logError("Activity finishing", "cannot show dialog: " + title + ", " + hint);
     else {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(title);

      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      // Resource dimensions come back as float pixels and are truncated to int for setPadding.
      int padding = (int) activity.getResources().getDimension(R.dimen.dialog_padding);
      layout.setPadding(padding, padding, padding, padding);

      final EditText input = new EditText(activity);
      // Plain text with the first letter of each sentence capitalized; setSingleLine(false) below
      // lets it wrap over several lines.
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      input.setMinimumWidth((int) activity.getResources().getDimension(R.dimen.dialog_min_width) );
      input.setHint(" " + (hint == null ? "" : hint)); // single space at the begining for symmetry with caption view placing
      input.setText(text);
      // Puts the cursor after the prefilled text.
      input.setSelection(input.getText().length());
      input.setSingleLine(false);
      layout.addView(input);

      builder.setView(layout);

      builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Read when OK is clicked, so it holds the user's edits rather than the text argument it
          // shadows.
          String text = input.getText().toString();
          collectTextCallback.onTextEntered(text);
          dialog.dismiss();
          CloudLogger.logUserAlert(activity, "I hit Ok with " + text );
        }
      });
      builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // cancel marks the dialog as cancelled rather than simply dismissed; the callback's
          // onCancel then runs.
          dialog.cancel();
          collectTextCallback.onCancel();
          CloudLogger.logUserAlert(activity, "I hit Cancel");
        }
      });

      builder.show();
      // Logs the initial text argument, not what the user later enters.
      CloudLogger.logUserAlert( activity, "I am entering text - " + title + ": " + text
                                          + (Utils.nonEmpty(hint) ? " (dialog hint: " + hint + ")" : "" ) );
    }
  }

  public Activity getActivity() {
    return activity;
  }
}
