/*
 * Robolectric tests for the Application's set-up and for StartActivity's permission and update
 * branches. Before each test a BackendServer is started and AppStore is reset. After each test the
 * main looper runs five seconds ahead, the store is reset again and the server is stopped. The
 * first test checks the cookie handler, the FirebaseApp context, the ALERT_CHANNEL channel and the
 * three sound files with their media rows. The other tests drive StartActivity with update results
 * scripted through AppStore.offerUpdate. Two helpers record each snackbar added to the root view
 * and advance the clock until LoginActivity is current.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltetro.kidssecure.common.activities.LoginActivity;
import com.peltetro.kidssecure.common.activities.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.firebase.FirebaseApp;

import stubs.backend.BackendServer;
import stubs.store.AppStore;

/** The Application's set-up and the start screen's branches (permission denied, update flow). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown stops.
        server = BackendServer.start();
        // AppStore is reset at both ends of a test, so scripted update results and flowsStarted do
        // not carry over between tests.
        AppStore.reset();
    }

    @After
    public void tearDown() {
        // Snackbars still showing time out, so the next test starts with none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppStore.reset();
        server.stop();
    }

    @Test
    public void applicationSetsUpCookiesPushChannelAndSounds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Application is created before the test body runs, so these checks see what its
        // set-up left behind.
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        assertSame(app, FirebaseApp.getInstance().getApplicationContext());

        NotificationChannel channel = ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotificationChannel("ALERT_CHANNEL");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The expected sound URI is built from the package name and the raw resource id of
        // bus_horn_short.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.bus_horn_short), channel.getSound());

        List<ContentValues> media = TestRurKidsSecure.media;
        // Exactly three media rows must exist: one each for bus horn, siren and van horn, in that
        // order.
        assertEquals(3, media.size());
        String[][] sounds = {{"Bus Horn", "bus_horn"}, {"Siren", "siren"}, {"Van Horn", "van_horn"}};
        int[] raw = {R.raw.bus_horn, R.raw.siren, R.raw.van_horn};
        for (int i = 0; i < 3; i++) {
            File file = new File(Environment.getExternalStorageDirectory(), "RURKidsSecure/Audio/" + sounds[i][1]);
            try (InputStream in = app.getResources().openRawResource(raw[i])) {
                // The copied file's length must equal the raw resource's size, as reported by
                // available().
                assertEquals(in.available(), file.length());
            }
            ContentValues row = media.get(i);
            assertEquals(sounds[i][0], row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(file.length(), (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
            assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        }
        ((RurKidsSecure) app).insertRawAudio("Siren", "siren", R.raw.siren); // as the next start does
        assertEquals(3, media.size());
    }

    @Test
    public void deniedPermissionShowsBlockingDialogWhoseOkClosesTheApp() throws Exception {
        StartActivity start = (StartActivity) new AppDriver().start(AppDriver.launcherIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // 999 is the request code StartActivity uses for its permission request.
        assertEquals(999, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.READ_PHONE_STATE"));
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission is denied, as a user pressing "deny" on every prompt would.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("Permission not granted!"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must finish the activity without creating a login task or opening another screen.
        assertTrue(start.isFinishing());
        assertNull(start.loginTask);
        assertNoScreenStarted(start);
    }

    @Test
    public void updateCancelledIsOfferedAgainThenCompletedGoesOnToLogin() throws Exception {
        // The first flow returns cancelled and the second returns OK, so two flows and two
        // snackbars are expected.
        AppStore.offerUpdate(Activity.RESULT_CANCELED, Activity.RESULT_OK);
        List<String> snackbars = new ArrayList<>();
        assertTrue(reachesLogin(startWatchingSnackbars(snackbars), snackbars, 2));
        assertEquals(2, AppStore.flowsStarted);
        assertEquals(Arrays.asList("Update cancelled!", "Update completed!"), snackbars);
    }

    @Test
    public void updateFailedGoesOnToLogin() throws Exception {
        // RESULT_FIRST_USER is the case the app reports as "Update failed!", after which it must
        // go on to login.
        AppStore.offerUpdate(Activity.RESULT_FIRST_USER);
        List<String> snackbars = new ArrayList<>();
        assertTrue(reachesLogin(startWatchingSnackbars(snackbars), snackbars, 1));
        assertEquals(1, AppStore.flowsStarted);
        assertEquals(Arrays.asList("Update failed!"), snackbars);
    }

    @Test
    public void updateLeftInProgressIsResumedOnReturn() throws Exception {
        // No results are scripted, so the first flow never returns and is left running.
        AppStore.offerUpdate();
        AppDriver.grantAll();
        ActivityController<StartActivity> controller =
                Robolectric.buildActivity(StartActivity.class, AppDriver.launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppStore.flowsStarted);
        // Pausing and resuming stands for the user coming back, and this must start the flow a
        // second time.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AppStore.flowsStarted);
        assertFalse(controller.get().isFinishing());
        assertNoScreenStarted(controller.get());
    }

    static void assertNoScreenStarted(Activity activity) {
        // Every started intent is drained. Intents without a component pass, while any explicit
        // screen fails, with the intent's text as the message.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) assertNull(i.toString(), i.getComponent());
    }

    /** The clock moves on as it does on a device, so each snackbar's timeout and animations run. */
    static boolean reachesLogin(final AppDriver app, final List<String> snackbars, final int count) throws Exception {
        return app.until(() -> {
            // Each poll moves the clock 100 ms, so snackbar timeouts and animations complete
            // within the 8000 ms wall-clock limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Both the exact snackbar count and the login screen must hold at the same time.
            return snackbars.size() == count && app.current instanceof LoginActivity;
        }, 8000);
    }

    /** Starts the launcher with permissions granted, noting each snackbar's text as it is added to the screen. */
    static AppDriver startWatchingSnackbars(final List<String> into) throws Exception {
        AppDriver.grantAll();
        // Only create() runs here, so the listener is in place before start and resume can show
        // any snackbar.
        ActivityController<StartActivity> controller =
                Robolectric.buildActivity(StartActivity.class, AppDriver.launcherIntent()).create();
        ((ViewGroup) controller.get().rootView).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                // Children without the material snackbar_text view are ignored.
                TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
                if (text != null) into.add(text.getText().toString());
            }
            public void onChildViewRemoved(View parent, View child) { }
        });
        // The rest of the lifecycle runs after the listener is attached.
        controller.start().postCreate(null).resume().visible();
        AppDriver app = new AppDriver();
        // current is set by hand because this controller did not go through AppDriver.start, so
        // its started map has no entry for it.
        app.current = controller.get();
        return app;
    }
}
