/*
 * Receives push messages and, for those tagged with the clinic message channel, posts one generic
 * notification that opens the main activity. showNotification is static so that ClinicTools can
 * post the same notification when the web side asks. The tag and id are fixed, so each new message
 * replaces the earlier one instead of stacking.
 */
package com.dorvino.nobat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ClinicMessageService extends FirebaseMessagingService {
    /**
     * Must equal MESSAGE_CHANNEL in ClinicTools, because both create this channel and incoming
     * messages are matched against it.
     */
    private static final String CHANNEL = "clinic_messages";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data-only messages, where getNotification() is null, and messages for any other channel
        // are ignored. The message body is never read, so nothing it carries reaches the
        // notification.
        if (message.getNotification() != null && CHANNEL.equals(message.getNotification().getChannelId())) {
            showNotification(this);
        }
    }

    static void showNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // When the user has turned notifications off, nothing is created or posted, not even the
        // channel.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        // Channels exist only from Android 8.0. Creating an existing id again is allowed and keeps
        // the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "پیام‌های مطب",
                NotificationManager.IMPORTANCE_DEFAULT
            ));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post.
        // FLAG_IMMUTABLE stops the receiving side from altering the intent.
        PendingIntent open = PendingIntent.getActivity(
            context,
            0,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // A single notification slot, replaced by each new message; the text stays generic.
        manager.notify("clinic_chat", 0, new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("مطب دکتر نمونه")
            .setContentText("پیام جدیدی در سامانه دارید.")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build());
    }
}
