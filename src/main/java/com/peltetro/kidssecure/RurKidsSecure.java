/*
 * Sets up process-wide state when the application starts: a default in-memory cookie store for
 * java.net HTTP connections, Firebase, vector drawables from resources, and, on Android O and
 * later, a high-importance alert notification channel whose sound is a bundled raw resource. It
 * then copies three raw sound resources to a folder on external storage through insertRawAudio and
 * registers each copy with MediaStore, so they can be chosen as ringtone, notification or alarm.
 * All of this runs on the main thread at every process start, and each copy overwrites the last
 * one.
 */
package com.peltetro.kidssecure;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;

public class RurKidsSecure extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Requests made with HttpURLConnection in this process keep and resend cookies through
        // this manager, which holds them in memory only, so they are gone when the process ends.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        FirebaseApp.initializeApp(this);


        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.alert_channel_description);
            CharSequence name = description;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Notifications posted elsewhere must use the id "ALERT_CHANNEL" to get this light,
            // vibration and sound; once the channel exists on a device, creating it again does not
            // change its importance or sound.
            NotificationChannel channel = new NotificationChannel("ALERT_CHANNEL", name, importance);
            channel.setDescription(description);

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.RED);
            Uri defaultSound = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.bus_horn_short);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();
            channel.setSound(defaultSound, audioAttributes);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        insertRawAudio("Bus Horn", "bus_horn", R.raw.bus_horn);
        insertRawAudio("Siren", "siren", R.raw.siren);
        insertRawAudio("Van Horn", "van_horn", R.raw.van_horn);
    }

    /**
     * Reads the raw resource resId whole into memory, writes it as a file called name, with no
     * extension, under RURKidsSecure/Audio on external storage, then registers that file in
     * MediaStore under title. Any read, directory or write failure returns without registering
     * anything and without telling the caller.
     */
    public final void insertRawAudio(String title, String name, int resId){
        InputStream inputStream = getBaseContext().getResources().openRawResource(resId);
        byte[] bytes;
        try {
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
        } catch (IOException e) {
            return;
        }

        String audioDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RURKidsSecure/Audio/";
        File audioDirFile = new File(audioDirPath);
        if (!audioDirFile.exists()){
            if (!audioDirFile.mkdirs())
                return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            // FileNotFoundException here covers a path that cannot be opened for writing, such as
            // when external storage is not writable by the app.
            fileOutputStream = new FileOutputStream(audioDirPath + name);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
            return;
        }

        File audioFile = new File(audioDirPath, name);

        // register the copied file so it can be picked as ringtone, notification or alarm sound
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.MediaColumns.DATA, audioFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, audioFile.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Picks the internal or external audio table according to where the file's path lies.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getAbsolutePath());
        // The row an earlier start registered for this file is replaced, not repeated.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{audioFile.getAbsolutePath()});
        getContentResolver().insert(uri, values);
    }
}
