/*
 * Stand-in for the push-messaging library's service base class. The app's subclass is started
 * with one of two intents:
 *   action "com.google.firebase.MESSAGING_EVENT": a received message. Every String extra whose key
 *     does not start with "gcm." is an entry of the message's data map; the extras
 *     "gcm.notification.title" and "gcm.notification.body" are its notification. The service
 *     builds a RemoteMessage from the extras and calls onMessageReceived.
 *   action "com.google.firebase.messaging.NEW_TOKEN": a new push token in the String extra
 *     "token"; the service calls onNewToken.
 * Intents are handled one at a time, in order, on a worker thread (the app's handlers talk to its
 * server); the service stops itself once the last start has been handled. Other intents are ignored.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Called with each received message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called with each new token. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) {
                onNewToken(token);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Intents already queued are still handled.
        worker.shutdown();
        super.onDestroy();
    }
}
