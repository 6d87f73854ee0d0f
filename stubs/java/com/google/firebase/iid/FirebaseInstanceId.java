/*
 * Stand-in for the push-messaging library's FirebaseInstanceId: getInstance() gives the instance for the
 * context recorded by FirebaseApp.initializeApp(context) at start-up; getToken(sender, scope) gives the push token for that
 * sender and scope. The token is made on the device (a random UUID) the first time it is asked for
 * and kept in the app's private preferences file "push_instance_id", so it stays the same for the
 * same sender and scope until the app's data is cleared.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** The instance for the current start-up record; throws IllegalStateException before FirebaseApp.initializeApp(context). */
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            throw new IllegalStateException("Push messaging is not started: call FirebaseApp.initializeApp(context) first");
        }
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /** Token for sender and scope; IOException when a new token cannot be stored. */
    public synchronized String getToken(String sender, String scope) throws IOException {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("push_instance_id", Context.MODE_PRIVATE);
        String key = "token|" + sender + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (!prefs.edit().putString(key, token).commit()) {
                throw new IOException("Could not store the new token");
            }
        }
        return token;
    }
}
