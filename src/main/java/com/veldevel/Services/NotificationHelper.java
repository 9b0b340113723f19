package com.veldevel.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import com.veldevel.Common.App;
import com.veldevel.Entities.Call;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.R;
import com.veldevel.UberController.Controller;

/**
 * Static helpers that post notifications through the system NotificationManager. They also track
 * the one chat pub that is open, so that chat alerts for it can be held back.
 */
public class NotificationHelper {
    private final static int callNotificationId = 1;
    private static NotificationHelper instance;
    private static Pub currentlyOpenChatSessionPub = null;

    private static NotificationHelper getInstance(){
        if(instance == null)
            instance = new NotificationHelper();
        return instance;
    }

    public static void issueNotification(Intent targetIntent, String title, String text){
        // The id comes from title plus text. An identical pair replaces the notification already
        // shown instead of adding another, and two pairs whose hashes collide also replace each
        // other.
        int notificationId = (title + text).hashCode();
        issueNotificationInner(targetIntent, title, text, notificationId);
    }

    public static void issueCallNotification(Call call){
        Intent activityIntent = new Intent(); // TODO: make this intent point on something useful

        // compose notification
        String destinationPlaceName = Controller.api().lookupNameById(call.getDestination().getId());
        String contactName = call.getInitiatingUser().getName();
        // All calls share one fixed id. A newer call notification replaces the older one, and
        // cancelCallNotification can remove it without knowing which call it was.
        issueNotificationInner(activityIntent, "Incoming call @ "+destinationPlaceName, "from " + contactName, NotificationHelper.callNotificationId);
    }

    public static void cancelCallNotification(){

        Context c = App.getContext();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.callNotificationId);
    }

    public static void setOpenChatSession(Pub pub){
        currentlyOpenChatSessionPub = pub;
    }

    public static void closeChatSession(){
        currentlyOpenChatSessionPub = null;
    }

    public static boolean shouldNotifyAboutChatForPub(Pub pub){
        // Notify when no chat is open or when a different pub's chat is open. Pubs are matched
        // with equivalent(), not by reference.
        return currentlyOpenChatSessionPub == null || !currentlyOpenChatSessionPub.equivalent(pub);
    }

    private static void issueNotificationInner(Intent targetIntent, String title, String text, int id){
        Context context = App.getContext();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // make sure the new activity creates another instance of the task - or reuses existing instance
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means intents that match by filterEquals share
        // one PendingIntent. The extras of the newest intent then replace those behind
        // notifications already shown.
        PendingIntent pActivityIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_polo_red)
                .setContentIntent(pActivityIntent)
                .setSound(soundUri)
                .setAutoCancel(true).build();

        notificationManager.notify(id, n);
    }

    public static void gentleBeep(){
        // Volume 80 is a percentage of the alarm stream's volume; the tone lasts 200 ms.
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SLS, 200);
    }
}
