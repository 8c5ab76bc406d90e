/*
 * Builds and posts the app's notifications on three channels. High-importance configuration status
 * notices dismiss on tap, low-importance warnings stay until cancelled by id, and an ongoing
 * notification keeps the service in the foreground. Each poster creates its channel before
 * notifying, and creating a channel id that already exists keeps the existing channel, so repeated
 * calls are harmless. Most tap actions open MainActivity through its launch intent. Ids are fixed
 * constants, so a later post with the same id replaces the earlier one.
 */
package com.hp.engage.oemconfig.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.hp.engage.oemconfig.MainActivity;
import com.hp.engage.oemconfig.R;

public class NotificationHelper {
    /**
     * Shared by the "received" and "applied" notices, so the "applied" notice replaces the
     * "received" one in the tray.
     */
    public static final int NOTIFICATION_ID_UPDATE = 0;
    public static final int NOTIFICATION_ID_SIGNATURE_MISSED = 1;
    public static final int NOTIFICATION_ID_PERMISSIONS_MISSED = 2;
    /**
     * Passed to startForeground. stopForeground(true) in the service removes this notification.
     */
    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 3;



    /**
     * Takes any of the ids above. Cancelling an id with nothing posted does nothing.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void notifyConfigurationsReceived(Context context) {
        String contentTitle = context.getResources().getString(R.string.notification_new_configuration_received_title);
        String contentText = context.getResources().getString(R.string.notification_new_configuration_received_desc);
        // NEW_TASK lets the activity start from a notification tap outside any existing task, and
        // CLEAR_TOP brings an existing MainActivity forward by closing the activities above it.
        Intent intent = MainActivity.getLaunchIntent(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyConfigurationsStatus(context, NOTIFICATION_ID_UPDATE, intent, contentTitle, contentText);
    }

    public static void notifyConfigurationsApplied(Context context) {
        String contentTitle = context.getResources().getString(R.string.notification_new_configuration_applied_title);
        String contentText = context.getResources().getString(R.string.notification_new_configuration_applied_desc);
        Intent intent = MainActivity.getLaunchIntent(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyConfigurationsStatus(context, NOTIFICATION_ID_UPDATE, intent, contentTitle, contentText);
    }

    private static void notifyConfigurationsStatus(Context context, int id, Intent intent, String contentTitle, String contentText) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "channel_configurations_applied";
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)
                .setLocalOnly(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true);
        // A null intent gives a notification with no tap action.
        if (intent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        notificationManager.notify(id, builder.build());
    }

    public static void notifySystemSignatureMissed(Context context) {
        String contentTitle = context.getResources().getString(R.string.notification_no_system_signature_title);
        String contentText = context.getResources().getString(R.string.notification_no_system_signature_desc);
        // Passes a null intent, so tapping this warning does nothing, and it stays until it is
        // cancelled.
        notifyWarning(context, NOTIFICATION_ID_SIGNATURE_MISSED, null, contentTitle, contentText);
    }

    public static void notifyPermissionsMissed(Context context) {
        String contentTitle = context.getResources().getString(R.string.notification_permission_missed_title);
        String contentText = context.getResources().getString(R.string.notification_permission_missed_desc);
        Intent intent  = MainActivity.getLaunchIntent(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyWarning(context, NOTIFICATION_ID_PERMISSIONS_MISSED, intent, contentTitle, contentText);
    }

    public static void cancelPermissionsMissedNotification(Context context) {
        cancelNotification(context, NOTIFICATION_ID_PERMISSIONS_MISSED);
    }
    private static void notifyWarning(Context context, int id, Intent intent, String contentTitle, String contentText) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "channel_app_permissions";
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)
                .setLocalOnly(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(false);
        if (intent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        notificationManager.notify(id, builder.build());
    }

    public static void notifyForeGroundService(Service service) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = service.getResources().getString(R.string.channel_name_foreground_service);
        String channelId = "channel_id_foreground_service";
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)
                .setLocalOnly(true)
                .setContentTitle(service.getResources().getString(R.string.notification_foreground_service_title))
                .setAutoCancel(false);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
                MainActivity.getLaunchIntent(service, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Must run within the system's time limit after startForegroundService, otherwise the
        // system stops the app with an error. OEMConfigService calls this from onCreate.
        service.startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, builder.build());
    }
}
