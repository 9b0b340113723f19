package com.veldevel.UI.Actions.Call;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.veldevel.Common.App;

/**
 * Hands calls and text messages to the phone's own apps. The forms without an Activity start them
 * from the application context, so as a new task.
 */
public class Dialer {

    // Opens the dialer with the number filled in; the user places the call.
    public static void makeCall(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }

    // A message with this text and no recipient, for the user to pick one.
    public static void sendSms(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
    }

    public static void sendSms(String number, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}
