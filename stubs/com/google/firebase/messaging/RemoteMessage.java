// Stand-in for Google's Firebase Cloud Messaging client, which needs Google Play services on a
// device and Google's servers. It holds only what the app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    // Extras of a push's notification part start with this prefix; a data-only push has none.
    static final String NOTIFICATION_PREFIX = "gcm.n.";
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(extras.getString(NOTIFICATION_PREFIX + "android_channel_id"));
            }
        }
        return null;
    }

    public static class Notification {
        private final String channelId;

        Notification(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
