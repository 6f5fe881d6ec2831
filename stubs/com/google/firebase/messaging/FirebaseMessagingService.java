// Stand-in for Google's Firebase Cloud Messaging client, which needs Google Play services on a
// device and Google's servers. It holds only what the app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    // A MESSAGING_EVENT intent carries one push in its extras.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
