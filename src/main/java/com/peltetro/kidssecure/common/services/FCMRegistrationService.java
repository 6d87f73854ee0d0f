/*
 * Fetches the Firebase messaging token on the IntentService worker thread and registers it with
 * the server. onHandleIntent first sets context and prefs, a preferences file named after the
 * stored username, and registerToken relies on both. The token and sender id are saved before the
 * server call, and "fcm_token_registered" records whether the server replied "SUCCESS". Every
 * failure, including a null token, sets that flag to false.
 */
package com.peltetro.kidssecure.common.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.common.model.KidsSecureApi;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FCMRegistrationService extends IntentService {
    public FCMRegistrationService() {
        super("FCMRegistrationService");
    }

    public SharedPreferences prefs;
    public Context context;

    /**
     * The sender id and token are written before the server call, so they stay stored even when
     * registration fails.
     */
    public final void registerToken(String token){
        try {
            prefs.edit().putString("fcm_sender_id", "YOUR_FCM_SENDER_ID").apply();
            prefs.edit().putString("fcm_token", token).apply();

            String reply = KidsSecureApi.registerFcmToken(context, token);

            // Store to shared preferences
            if(reply.equals("SUCCESS")) {
                prefs.edit().putBoolean("fcm_token_registered", true).apply();
            }
            else{
                prefs.edit().putBoolean("fcm_token_registered", false).apply();
            }
        }
        catch (Exception e){
            prefs.edit().putBoolean("fcm_token_registered", false).apply();
            e.printStackTrace();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {

        context = this.getApplicationContext();
        SharedPreferences generalPreferences = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);
        // Per-user file: its name is the username saved in the general preferences.
        prefs = context.getSharedPreferences(generalPreferences.getString("username",""), Context.MODE_PRIVATE);

        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            String token = instanceId.getToken("YOUR_FCM_SENDER_ID", "FCM");

            // A null token is turned into an exception so the catch below marks the token as
            // unregistered.
            if(token == null){
                throw new Exception("FCM token returned null, will have to try again");
            }

            registerToken(token);
        }
        catch (Exception e){
            prefs.edit().putBoolean("fcm_token_registered", false).apply();
            e.printStackTrace();
        }
    }
}
