package com.alradex.telltale;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alradex.gameapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase Messaging Service for receiving push notifications from Firebase Cloud Messaging.
 */

public class TelltaleFirebaseMessagingService extends FirebaseMessagingService {

    // This is for logging to LogCat.
    private static final String TAG = "Telltale";
    /**
     * The opened activity can recognise a notification tap by this action.
     */
    static final String INTENT_ACTION = "com.alradex.intent.NOTIFICATION_OPEN";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // There are two types of messages supported: notification messages and data messages.
        // Notification messages are delivered if the Android app is not running in the foreground.
        // Data messages are delivered to the Android app, where it must be handled by the app code.
        //
        // In both cases, an app will typically show a system tray "notification" containing an
        // icon, title and body text, supplied by the developer.

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        // This runs before the reception event is recorded below, and for every message, including
        // ones without data.
        AmazonWebClient.setGlobalCampaignAttributes(data);
        // Record notification reception event telltale analytics. It will be
        // appended with either foreground or background.
        if (isAppInForeground()) {
            AmazonWebClient.recordNotificationReceptionForegroundEvent();
        } else {
            AmazonWebClient.recordNotificationReceptionBackgroundEvent();
        }
        sendNotification(notification, data);
    }

    // [END receive_message]

    /**
     * Determines whether the Telltale app is currently in the foreground.
     * @return true if the app is in the foreground, otherwise false.
     */
    private boolean isAppInForeground() {
        boolean isActivityFound = false;
        Context context = getApplicationContext();
        String telltalePackageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            // Only a process whose name equals the package name counts, so other processes of the
            // app are never treated as foreground.
            if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == process.importance
                    && telltalePackageName.equals(process.processName)) {
                isActivityFound = true;
                break;
            }
        }
        return isActivityFound;
    }

    private Class<? extends Activity> getLaunchActivityClass()
    {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ril = pm.queryIntentActivities(intent,0);

        // Only the first launcher activity belonging to this package is used; entries from other
        // packages are skipped.
        for (ResolveInfo ri : ril) {
            ActivityInfo ai = ri.activityInfo;
            if (ai.packageName.equals(packageName)) {
                try {
                    return Class.forName(ai.name).asSubclass(Activity.class);
                }
                catch (ClassNotFoundException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        throw new RuntimeException(new ClassNotFoundException("no launchable activity"));
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param notification    Notification object representing the message received from FCM.
     * @param data            Optional Map containing application data payload.
     */
    private void sendNotification(RemoteMessage.Notification notification,
                                  Map<String, String> data) {
        Class<? extends Activity> launchActivity;
        // If an activity instance already exists, its own class is targeted so the tap, together
        // with CLEAR_TOP, brings that instance forward rather than resolving the launcher entry.
        if (TelltaleActivity.mTelltaleSingleton != null) {
            launchActivity = TelltaleActivity.mTelltaleSingleton.getClass();
        }
        else {
            // Throws a RuntimeException out of onMessageReceived when this package has no launcher
            // activity or its class cannot be loaded.
            launchActivity = getLaunchActivityClass();
        }
        Intent intent = new Intent(TelltaleFirebaseMessagingService.INTENT_ACTION,
                null, this, launchActivity);
        // Adding this flag allows notifications to be opened when the app
        // is running (foreground or background) and the "clear-top" setting
        // is false in the activity in AndroidManifest.xml.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every data entry is copied into the extras, so the opened activity receives the same
        // keys and values as the payload.
        for (String key : data.keySet()) {
            String value = data.get(key);
            intent.putExtra(key, value);
        }
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        String title, message;
        // Title and body come from the notification payload when present, otherwise from the data
        // keys; either may end up null.
        if (notification != null) {
            title = notification.getTitle();
        }
        else {
            title = data.get("pinpoint.notification.title");
        }
        if (notification != null) {
            message = notification.getBody();
        }
        else {
            message = data.get("pinpoint.notification.body");
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT gives the pending
        // intent this message's data; FLAG_ONE_SHOT lets it be sent only once, so a second tap on
        // the same notification does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .build();
        // The fixed ID 0 means each new message replaces the notification already shown instead of
        // adding another one.
        manager.notify(0 /* ID of notification */, note);
    }

    @Override
    public void onDeletedMessages() {
        Map<String, String> analyticsEventAttributes = new HashMap<>();
        // Null means the event carries attributes only, with no metrics.
        Map<String, Double> analyticsEventMetrics = null;
        analyticsEventAttributes.put("comment", "Maybe the device hadn't connected to FCM in over a month, and some messages expired. Or maybe too many (> 100) messages were pending.");
        AmazonWebClient.recordCustomEvent("Telltale.FCM.deletedMessages",
                analyticsEventAttributes,
                analyticsEventMetrics);
    }
}
