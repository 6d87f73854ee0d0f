/*
 * Receives Firebase messages, turns them into alert notifications and registers refreshed tokens
 * with the server. initFields loads the per-user preferences used for the alerts switch and sound;
 * onMessageReceived calls it on every message and registerToken calls it when prefs is unset. A
 * data payload holds either a "notification" JSON string with a title and body, or an "asset" name
 * and an "alert" object. The alert text comes from "msg" or is built for types 4096 and 8192 from
 * the fence name. Any other alert type without text is dropped. A plain notification payload is
 * used when there is no data or the data fails to parse. Each notification opens StartActivity
 * with fragment 3.
 */
package com.peltetro.kidssecure.common.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import app.common.model.KidsSecureApi;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.RemoteMessage;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.peltetro.kidssecure.R;
import com.peltetro.kidssecure.common.activities.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RURMessagingService extends FirebaseMessagingService {

    public Context context;

    public SharedPreferences prefs;

    /**
     * Needs context and prefs from initFields. Posts to the "ALERT_CHANNEL" channel and opens
     * StartActivity when tapped.
     */
    public final void showNotification(long deviceId, int alertType, String title, String message){
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        int color;
        // The same device and alert type give the same id, so a newer alert replaces the older
        // one. For example, device 12 with type 4096 hashes "12_4096".
        int notificationId = (deviceId + "_" + alertType).hashCode();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Context.getColor exists only from API 23; older versions use the Resources method.
            color = context.getColor(R.color.colorPrimary);
        }
        else{
            color = context.getResources().getColor(R.color.colorPrimary);
        }
        // Auto-cancel, small and large icon, color, title, text and big text style
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ALERT_CHANNEL");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(largeIcon);
        builder.setColor(color);
        builder.setContentTitle(title);
        builder.setContentText(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        // From Oreo on, vibration, lights and sound come from the channel, so they are set per
        // notification only before it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Wait 500 ms, vibrate 200 ms, then pause 500 ms.
            builder.setVibrate(new long[]{500, 200, 500});
            builder.setLights(0xffff0000, 800, 5000);
            // The sound is a raw resource id from prefs (bus_horn by default), turned into an
            // android.resource URI.
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + prefs.getInt("notification_sound", R.raw.bus_horn)));
        }
        // Notification priority (max)
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Intent resultIntent = new Intent(this, StartActivity.class);
        // StartActivity forwards this value to the activity it opens after login.
        resultIntent.putExtra("fragment", 3);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the manifest-declared parents, so Back from the opened screen follows that
        // hierarchy.
        stackBuilder.addParentStack(StartActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all alerts; the
        // extras are the same each time.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // Posting with an existing id replaces that notification rather than adding another.
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    // Called when a message arrives
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Re-read on each message so the preferences follow the currently saved username.
        initFields();

        // Check if notifying is enabled
        if(!prefs.getBoolean("notify_alerts", true)){
            return;
        }

        // Fetch alert data
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            try {
                JSONObject jsonData = new JSONObject(remoteMessage.getData());
                // Check if this is a notification or an alert
                if(jsonData.has("notification")){
                    // The value is itself a JSON string and is parsed a second time.
                    JSONObject notification = new JSONObject((String)jsonData.get("notification"));

                    // Display the notification
                    showNotification(987654354566778634L, 0, notification.getString("title"), notification.getString("body"));
                    return;
                }
                else {
                    String title;
                    String device = jsonData.getString("asset");
                    JSONObject alert = new JSONObject(jsonData.getString("alert"));
                    int alertType = alert.getInt("alert_type");
                    // The asset name serves as the title when the alert has none.
                    title = alert.optString("title", device);
                    String message = alert.optString("msg");
                    // optString returns an empty string for a missing "msg", which selects the
                    // built messages below.
                    if (!message.equals("")) {
                        // A proper message is present
                        showNotification(jsonData.optLong("device", 987654354566778634L), alertType, title, message);
                        return;
                    } else {
                        device += " ";
                        switch (alertType) {
                            case 4096:
                                message = device + " reached near your stop '" + alert.getJSONObject("extra").getString("fence_name") + "'";
                                break;
                            case 8192:
                                message = device + " left from stop '" + alert.getJSONObject("extra").getString("fence_name") + "'";
                                break;
                            // Alert types without a built message and without text produce no
                            // notification.
                            default:
                                return;
                        }
                    }
                    showNotification(jsonData.optLong("device", 987654354566778634L), alertType, title, message);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (remoteMessage.getNotification() != null) {
            // Reached only when data is absent or failed to parse.
            showNotification(987654354566778634L, 0, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    // Called with a new FCM token
    @Override
    public void onNewToken(String token) {
        // Can run before any message arrives, so registerToken loads prefs itself when needed.
        registerToken(token);
    }

    /**
     * Like the registration service, but it saves only the token, not the sender id, before
     * contacting the server.
     */
    public void registerToken(String token){
        try {
            if(prefs == null){
                initFields();
            }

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

    /**
     * The per-user file is named after the username saved in the general preferences file.
     */
    public final void initFields(){
        context = this.getApplicationContext();
        SharedPreferences generalPreferences = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);

        prefs = context.getSharedPreferences(generalPreferences.getString("username", ""), Context.MODE_PRIVATE);
    }
}
