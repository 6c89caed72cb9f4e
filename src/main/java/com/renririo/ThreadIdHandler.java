/*
 * Groups push notifications by the notificationGroup value in their data and keeps a group summary
 * in step with the group's visible members, on Android 7.0 and later only. HandleCreate tags a new
 * notification with its group, attaches a delete broadcast aimed at the given receiver, and may
 * post a summary; HandleCancel recognises that broadcast; HandleOpen rechecks the group after a
 * tap. checkSummaryForTag scans the active notifications to add a missing summary or cancel one
 * left without members.
 */
package com.renririo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.leanplum.LeanplumNotificationHelper;

import java.util.Random;

public class ThreadIdHandler {
    private static final String ACTION_KEY = "threadIdAction";
    private static final String DELETE_ACTION = "delete";
    private static final String LOG_TAG = "[Leanplum]/ThreadId";
    private static final String GROUP_ID_KEY = "notificationGroup";

    /**
     * A drawableId of 0 makes any summary created here use the app icon.
     */
    public static void HandleCreate(NotificationCompat.Builder notification, Context context, Bundle bundle, Class receiver, int drawableId) {
        if (!supportedByAndroidVersion()) {
            Log.i(LOG_TAG, "HandleCreate: not supported");
            return;
        }
        String tag = (String) bundle.get(GROUP_ID_KEY);
        Log.i(LOG_TAG, "HandleCreate: Firebase message received1: tag=" + tag);
        if (tag != null) {
            Log.i(LOG_TAG, "Set tag: " + tag);
            notification.setGroup(tag);

            Intent deleteIntent = new Intent(context, receiver);
            deleteIntent.putExtra(ACTION_KEY, DELETE_ACTION);
            deleteIntent.putExtra(GROUP_ID_KEY, tag);

            // A random request code keeps each delete PendingIntent separate, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of another pending delete for the
            // same receiver.
            notification.setDeleteIntent(PendingIntent.getBroadcast(
                    context,
                    new Random().nextInt(),
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            // Passes the message bundle so a summary can be built from it if the group has none.
            checkSummaryForTag(context, tag, bundle, drawableId);
        }
    }

    /**
     * Only reports whether the intent is the delete broadcast built in HandleCreate; the caller
     * decides what follows, and context is not read.
     */
    public static boolean HandleCancel(Context context, Intent intent) {
        if (!supportedByAndroidVersion()) {
            Log.i(LOG_TAG, "HandleCancel: not supported");
            return false;
        }

        Log.i(LOG_TAG, "HandleCancel");
        Bundle extras = intent.getExtras();

        boolean deleteNotification = false;
        if (extras != null) {
            String action = extras.getString(ACTION_KEY);
            if (DELETE_ACTION.equals(action)) {
                Log.i(LOG_TAG, "delete action found");
                deleteNotification = true;
            }
        }

        return deleteNotification;
    }

    /**
     * Passes no bundle, so checkSummaryForTag can only cancel an orphaned summary here, never
     * create one.
     */
    public static void HandleOpen(Context context, Intent intent) {
        if (!supportedByAndroidVersion()) {
            Log.i(LOG_TAG, "HandleOpen: not supported");
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            String tag = (String) bundle.get(GROUP_ID_KEY);
            Log.i(LOG_TAG, "HandleOpen: tag=" + tag);
            if (tag != null) {
                checkSummaryForTag(context, tag, null, 0);
            }
        }
    }


    private static boolean supportedByAndroidVersion() {
        // This feature works since Android 7.0
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Example: two active members of the tag, no summary and a bundle post a new summary; one
     * summary with no members is cancelled; a summary with members changes nothing.
     */
    private static void checkSummaryForTag(Context context, String tag, Bundle bundle, int drawableId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = nm.getActiveNotifications();

        int summCount = 0;
        int notCount = 0;
        int summId = -1;

        Log.i(LOG_TAG, String.format("notificationCount=%d", notifications.length));
        // This first pass only logs each active notification.
        for (int i = 0; i < notifications.length; i++) {
            StatusBarNotification notification = notifications[i];
            Log.i(LOG_TAG, String.format("notification[%d]: id=%d, isGroup=%b, group=%s", i, notification.getId(), notification.isGroup(), notification.getGroupKey()));
        }

        for (int i = 0; i < notifications.length; i++) {
            StatusBarNotification notification = notifications[i];

            Notification not = notification.getNotification();
            String notTag = not.getGroup();
            // Members are matched by group name, and the summary flag separates summaries from
            // ordinary members.
            if(tag.equals(notTag)) {
                if((not.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    summCount += 1;
                    // If several summaries share the tag, the last one seen is the one cancelled.
                    summId = notification.getId();
                } else {
                    notCount += 1;
                }
            }
        }
        Log.i(LOG_TAG, String.format("tag=%s, summCount=%d, summId=%d, notCount=%d", tag, summCount, summId, notCount));

        if(summCount > 0 && notCount == 0) {
            Log.i(LOG_TAG, "delete summary");
            nm.cancel(summId);
        } else if(summCount == 0 && notCount > 0 && bundle != null) {
            // The summary id is random and is found again later only by scanning for the summary
            // flag.
            int notificationId = new Random().nextInt();
            Log.i(LOG_TAG, "create summary with id = " + notificationId);
            NotificationCompat.Builder notificationBuilder = LeanplumNotificationHelper.getNotificationCompatBuilder(context, bundle);
            Notification notification = notificationBuilder
                    .setSmallIcon(drawableId == 0 ? context.getApplicationInfo().icon : drawableId)
                    .setStyle(new NotificationCompat.InboxStyle())
                    .setGroup(tag)
                    .setGroupSummary(true)
                    .build();
            nm.notify(notificationId, notification);

        }
    }

}
