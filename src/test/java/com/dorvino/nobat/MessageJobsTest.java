/*
 * Covers the message-notification calls and the push service. Each test calls ClinicTools over the
 * bridge or starts ClinicMessageService with a messaging intent, then checks the shadow
 * NotificationManager or the permission request. Notifications are on by default under
 * Robolectric, so tests that need them off turn them off first. assertOneClinicAlert fixes what
 * every posted alert must look like: one notification with tag "clinic_chat", id 0, channel
 * "clinic_messages", a fixed title and text, and a tap that opens MainActivity.
 */
package com.dorvino.nobat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessageJobsTest extends BridgeTest {
    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void enableMessageNotificationsAsksThenReportsTheSettingEvenAfterDenial() throws Exception {
        // Posted without waiting, because the reply only comes after the permission result is
        // delivered by hand below.
        String id = post("enableMessageNotifications", "{}");
        ShadowActivity.PermissionsRequest request = null;
        // The permission request is polled for because it appears after the plugin call has been
        // dispatched, not during post.
        for (int wait = 0; request == null && wait < 500; wait++) {
            Thread.sleep(10);
            request = shadowOf(activity).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Notifications are turned off before the denial is delivered, and "enabled" is expected
        // to follow this setting rather than the grant result.
        notifications().setNotificationsEnabled(false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(answer(id).getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void enableMessageNotificationsResolvesAtOnceWhenGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("enableMessageNotifications", "{}").getJSONObject("data").getBoolean("enabled"));
        // With the permission already granted, the call resolves without any prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void messageRegistrationCreatesTheChannelAndKeepsTheToken() throws Exception {
        String token = call("messageRegistration", "{}").getJSONObject("data").getString("token");
        assertFalse(token.isEmpty());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("clinic_messages"));
        // A second registration must return the same token, since FirebaseMessaging.getInstance()
        // gives one shared instance whose token is made once.
        assertEquals(token, call("messageRegistration", "{}").getJSONObject("data").getString("token"));
    }

    @Test
    public void messageRegistrationRejectsWhileNotificationsAreOff() throws Exception {
        notifications().setNotificationsEnabled(false);
        JSONObject answer = call("messageRegistration", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Notification permission is disabled", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void showMessageNotificationPostsOneGenericAlert() throws Exception {
        assertTrue(call("showMessageNotification", "{}").getBoolean("success"));
        // The second alert reuses tag "clinic_chat" and id 0, so it replaces the first and the
        // count stays at one.
        call("showMessageNotification", "{}");
        assertOneClinicAlert();
    }

    @Test
    public void showMessageNotificationPostsNothingWhileNotificationsAreOff() throws Exception {
        notifications().setNotificationsEnabled(false);
        // The call still succeeds while notifications are off; it just posts nothing.
        assertTrue(call("showMessageNotification", "{}").getBoolean("success"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushOnClinicChannelPostsTheAlert() {
        // A "gcm.n." key gives the push a notification part, and its channel id "clinic_messages"
        // is the one that yields an alert.
        push("gcm.n.android_channel_id", "clinic_messages");
        assertOneClinicAlert();
    }

    @Test
    public void dataOnlyPushAndOtherChannelPostNothing() {
        // Without any "gcm.n." key, RemoteMessage.getNotification() returns null, so this
        // data-only push posts nothing.
        push("visit", "1");
        push("gcm.n.android_channel_id", "offers");
        assertEquals(0, notifications().size());
    }

    private void push(String key, String value) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(key, value);
        // startCommand(0, 1) passes flags 0 and startId 1, which runs onStartCommand and so
        // onMessageReceived.
        Robolectric.buildService(ClinicMessageService.class, event).create().startCommand(0, 1);
    }

    private void assertOneClinicAlert() {
        assertEquals(1, notifications().size());
        Notification alert = notifications().getNotification("clinic_chat", 0);
        assertEquals("clinic_messages", alert.getChannelId());
        assertEquals("مطب دکتر نمونه", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("پیام جدیدی در سامانه دارید.", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content PendingIntent shows which activity a tap opens.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
