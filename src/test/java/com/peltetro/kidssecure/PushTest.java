/*
 * Exercises the push message service and the background token registration service under
 * Robolectric by handing them intents shaped like push deliveries, then reads the results from the
 * shadow notification manager and from the "parent1" preferences file. setUp starts the backend,
 * grants permissions and stores the username, and tearDown stops the backend. Every delivery goes
 * through deliver, which starts a fresh service and waits until it stops itself, then drains the
 * main looper so the assertions see finished work. Tests that need the server to accept a token
 * sign in first through signIn.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Pair;

import app.common.model.KidsSecureApi;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.peltetro.kidssecure.common.activities.StartActivity;
import com.peltetro.kidssecure.common.services.FCMRegistrationService;
import com.peltetro.kidssecure.common.services.RURMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Arrays;

import stubs.backend.BackendServer;

/** Push messages shown as notifications, new tokens and background registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Backend started before each test and stopped after it; signIn and token registration talk to
     * it.
     */
    BackendServer server;
    Application app;
    SharedPreferences userPrefs;
    /**
     * Shadow of the system notification manager; its count and lookups by id show what the
     * services posted.
     */
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        AppDriver.grantAll();
        app = RuntimeEnvironment.getApplication();
        // As after a sign-in: the per-user settings file is named after the stored username.
        app.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).edit().putString("username", "parent1").commit();
        // Opened under the stored username, so the test reads the same per-user file the services
        // write.
        userPrefs = app.getSharedPreferences("parent1", Context.MODE_PRIVATE);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void plainNotificationMessageOpensTheStartScreenAtAlerts() throws Exception {
        deliver(message("gcm.notification.title", "School closed", "gcm.notification.body", "Holiday on Monday"));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("ALERT_CHANNEL", shown.getChannelId());
        assertEquals("School closed", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Holiday on Monday", shown.extras.getString(Notification.EXTRA_TEXT));

        // Fires the content intent as a tap would; Robolectric records the resulting activity
        // start instead of launching it.
        shown.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), tapped.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is absent, so a missing extra fails here
        // instead of passing.
        assertEquals(3, tapped.getIntExtra("fragment", 0));

        // A notice sent as data replaces the last one.
        deliver(message("notification", new JSONObject().put("title", "Fees").put("body", "Due on Friday").toString()));
        assertEquals(1, notifications.size());
        assertEquals("Fees", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void busAlertsWithTextOrBuiltInStopTextsAndNewerReplacesOlder() throws Exception {
        deliver(alert(1, "Bus started from school", "Main Gate"));
        // Bus alerts are posted under the id "<device>_<alert_type>".hashCode(), so device "12"
        // with type 1 gives "12_1"; a given msg is used verbatim as the body and the asset name as
        // the title.
        assertEquals("Bus started from school", text(notifications.getNotification("12_1".hashCode())));
        assertEquals("Bus 7", notifications.getNotification("12_1".hashCode()).extras.getString(Notification.EXTRA_TITLE));

        // Without msg the service builds the text from the stop name; three different types are
        // sent, so three notifications must exist.
        deliver(alert(4096, null, "Main Gate"));
        deliver(alert(8192, null, "Main Gate"));
        deliver(alert(2, null, "Main Gate"));
        assertEquals(3, notifications.size());
        // Only the endings are checked: type 4096 reads "reached near your stop", type 8192 reads
        // "left from stop".
        assertTrue(text(notifications.getNotification("12_4096".hashCode())).endsWith(" reached near your stop 'Main Gate'"));
        assertTrue(text(notifications.getNotification("12_8192".hashCode())).endsWith(" left from stop 'Main Gate'"));

        // Same device and type as an earlier alert, so it reuses id "12_4096" and replaces that
        // notification; the count stays at 3.
        deliver(alert(4096, null, "Park Road"));
        assertEquals(3, notifications.size());
        String newer = text(notifications.getNotification("12_4096".hashCode()));
        // The message argument prints the actual text if the check fails.
        assertTrue(newer, newer.startsWith("Bus 7") && newer.endsWith(" reached near your stop 'Park Road'"));
        for (Notification n : notifications.getAllNotifications()) assertEquals("ALERT_CHANNEL", n.getChannelId());
    }

    @Test
    public void nothingShowsWhenAlertsAreOff() throws Exception {
        // The switch lives in the per-user preferences, not in the app-wide "RURKidsSecure" file.
        userPrefs.edit().putBoolean("notify_alerts", false).commit();
        deliver(alert(1, "Bus started from school", "Main Gate"));
        deliver(message("gcm.notification.title", "School closed", "gcm.notification.body", "Holiday on Monday"));
        // Both the bus alert and the plain notification are suppressed.
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        // ACTION_NEW_TOKEN with EXTRA_TOKEN is the intent the messaging library delivers to the
        // service for a new token.
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-1");
        deliver(token);
        assertEquals("token-1", userPrefs.getString("fcm_token", null));
        // getAll().get returns null for a missing key, which would fail against false, so this
        // proves the service wrote a failed registration rather than writing nothing.
        assertEquals(false, userPrefs.getAll().get("fcm_token_registered"));

        // After sign-in the same token is delivered again, and this time the flag must end true.
        signIn();
        deliver(token);
        assertTrue(userPrefs.getBoolean("fcm_token_registered", false));
    }

    @Test
    public void backgroundRegistrationStoresSenderAndTokenAndRegisters() throws Exception {
        signIn();
        register();
        // The service keeps the sender id it fetched the token for.
        assertEquals("YOUR_FCM_SENDER_ID", userPrefs.getString("fcm_sender_id", null));
        // The expected token is fetched with the same sender id and scope "FCM", so the test does
        // not depend on a particular token value.
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM"), userPrefs.getString("fcm_token", null));
        assertTrue(userPrefs.getBoolean("fcm_token_registered", false));
    }

    @Test
    public void failedTokenFetchLeavesTheFlagFalse() throws Exception {
        signIn();
        // Something in the way of the push library's token file: a new token cannot be stored.
        File prefsDir = new File(app.getDataDir(), "shared_prefs");
        for (String name : new String[] {"push_instance_id.xml", "push_instance_id.xml.bak"}) {
            // Directories are created where the preference file and its backup would be written,
            // so saving the token file fails; mkdirs returns false if the path already exists, and
            // the assert stops the test there.
            assertTrue(new File(prefsDir, name + "/in-the-way").mkdirs());
        }
        register();
        // No token was stored, and the flag was still written, as false.
        assertNull(userPrefs.getString("fcm_token", null));
        assertEquals(false, userPrefs.getAll().get("fcm_token_registered"));
    }

    void signIn() {
        // Signs in on the shared HTTP session, so later registrations sent by the services are
        // accepted.
        JSONObject reply = KidsSecureApi.sendRequest(app, "https://api.example", "/json/login/", "POST",
                Arrays.<Pair>asList(new Pair<>("username", "parent1"), new Pair<>("password", "pass123")));
        // The reply is printed if the check fails.
        assertTrue(reply.toString(), reply.toString().contains("SUCCESS"));
    }

    void register() throws Exception {
        // The service is built with an empty intent but started with an explicit intent naming its
        // class.
        deliver(Robolectric.buildService(FCMRegistrationService.class, new Intent()).create().get(), new Intent(app, FCMRegistrationService.class));
    }

    void deliver(Intent intent) throws Exception {
        deliver(Robolectric.buildService(RURMessagingService.class, intent).create().get(), intent);
    }

    /** Starts the service with the intent, as the system does, and waits until it has handled it and stopped. */
    static void deliver(Service service, Intent intent) throws Exception {
        // flags 0 and startId 1 match a first start by the system.
        service.onStartCommand(intent, 0, 1);
        // Polls every 20 ms, at most 500 times, about 10 seconds, because the service finishes on
        // another thread and signals it only by stopping itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Runs whatever the service posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent message(String... keysAndValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    static Intent alert(int type, String text, String stop) throws Exception {
        // The alert carries alert_type and extra.fence_name; msg is added only when given, so the
        // service otherwise builds its own text.
        JSONObject alert = new JSONObject().put("alert_type", type).put("extra", new JSONObject().put("fence_name", stop));
        if (text != null) alert.put("msg", text);
        // asset becomes the title, and device joins the alert type to form the notification id.
        return message("asset", "Bus 7", "device", "12", "alert", alert.toString());
    }

    static String text(Notification n) {
        // Read as a CharSequence and turned into a String so plain string comparisons work.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
