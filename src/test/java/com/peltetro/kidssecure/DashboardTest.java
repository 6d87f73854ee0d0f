/*
 * Tests the parent's side of the app with Robolectric against a local stub backend: the dashboard,
 * route information, merged route alerts and per-route alert settings. Each test signs in through
 * AppDriver as a parent and follows the app to the dashboard, then opens screens by button or by
 * starting their intents directly. at() fixes the server clock at a set time of yesterday in the
 * routes' +05:30 zone. request() talks to the server as a second device, with its own cookies, for
 * example to record attendance as an attendant. Several tests change the shared AttendanceStore's
 * student data so the server refuses one call, then check each screen's error handling.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.AttendanceStore;
import app.common.model.Student;

import com.peltetro.kidssecure.common.services.FCMRegistrationService;
import com.peltetro.kidssecure.parent.activities.BackupAttendanceActivity;
import com.peltetro.kidssecure.parent.activities.ContactsActivity;
import com.peltetro.kidssecure.parent.activities.LocationActivity;
import com.peltetro.kidssecure.parent.activities.MessageHistoryActivity;
import com.peltetro.kidssecure.parent.activities.ParentsMainActivity;
import com.peltetro.kidssecure.parent.activities.ProfileActivity;
import com.peltetro.kidssecure.parent.activities.RouteAlertsActivity;
import com.peltetro.kidssecure.parent.activities.RouteInfoActivity;
import com.peltetro.kidssecure.parent.activities.SetAlertsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

/** Parent dashboard, route information, route alerts and alert settings, from a parent's login. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Zone in which route times are given; at() reads the date and time in it.
     */
    static final ZoneOffset ROUTE_ZONE = ZoneOffset.ofHoursMinutes(5, 30);
    BackendServer server;
    /**
     * The Robolectric application, used for starting intents, preferences and shadows of started
     * services.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        // Drops the shared store singleton so students or marks from another test are not reused.
        AttendanceStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start();
        // Default time for each test: 07:30 yesterday in route time.
        at(server, 7, 30, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Server clock yesterday at h:m:s in the routes' zone: in or out of a window whatever the time of day. */
    static LocalDate at(BackendServer server, int h, int m, int s) {
        // Always yesterday in route time; the date is returned so a test can record attendance for
        // that day.
        LocalDate day = LocalDate.now(ROUTE_ZONE).minusDays(1);
        server.setClock(Clock.fixed(day.atTime(h, m, s).toInstant(ROUTE_ZONE), ROUTE_ZONE));
        return day;
    }

    /** Signs in from the launcher as the user would and follows the app to the dashboard. */
    static AppDriver login(String user) throws Exception {
        // Permissions are granted first so the dashboard starts its registration service instead
        // of asking.
        AppDriver.grantAll();
        AppDriver driver = new AppDriver();
        assertTrue(driver.signIn(user, "pass123", ParentsMainActivity.class));
        return driver;
    }

    /** A request to the stand-in server from another device: the app's cookie store stays out of it. */
    static HttpURLConnection request(BackendServer server, String method, String path, String form, String cookie) throws Exception {
        // Clears the app's default cookie handler for this connection, so the app's session is
        // neither sent nor replaced by the reply.
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            // The stub listens on loopback; only the port comes from the server.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
            c.setRequestMethod(method);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            // Forces the request to be sent and its reply read while the handler is still cleared,
            // since the connection is made lazily.
            c.getResponseCode();
            return c;
        } finally {
            // Restored in finally, so a failing request still leaves the app its cookies.
            CookieHandler.setDefault(appCookies);
        }
    }

    static List<String> texts(Activity a, int id) {
        return AppDriver.texts(a.findViewById(id));
    }

    /** The latest dialog the app built with its AlertDialog.Builder (progress dialogs aside), or null. */
    static AlertDialog dialog() {
        // Null both when no dialog was shown and when the latest one is of another kind.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** A finger tap on the list's row at the position. */
    static void tap(AppDriver driver, RecyclerView list, int position) throws Exception {
        // Needs the row laid out; callers wait for the adapter and a short pause before tapping.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A condition that is never true, so this only waits the full 200 ms and lets the app
        // handle the tap.
        driver.until(() -> false, 200);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dashboardShowsAndSwitchesStudentRegistersPushOnceAndOpensEachScreen() throws Exception {
        // The chooser behind the profile picture switches the shown student. Sign-in starts the
        // push registration service once, and without phone-state permission the dashboard only
        // asks for it. Once registered, the token is stored with the server and a new dashboard
        // starts no second registration. Each dashboard button opens its screen.
        AppDriver driver = login("parent1");
        ParentsMainActivity main = (ParentsMainActivity) driver.current;
        assertEquals("Aarav Sharma", main.studentName.getText().toString());
        main.findViewById(R.id.profile_pic).performClick();
        // Row 1 of the student chooser.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Diya Sharma", main.studentName.getText().toString());

        // The registration intent is kept so the same service can be run by hand below.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(FCMRegistrationService.class.getName(), registration.getComponent().getClassName());
        // Without the phone-state permission the dashboard only asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity asking = new AppDriver().start(new Intent(app, ParentsMainActivity.class));
        // Asks with request code 999 and starts no service in the meantime.
        assertEquals(999, shadowOf(asking).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        AppDriver.grantAll();
        // Robolectric does not run started services, so the service is created and given its start
        // command directly.
        Robolectric.buildService(FCMRegistrationService.class, registration).create().startCommand(0, 1);
        SharedPreferences prefs = app.getSharedPreferences("parent1", Context.MODE_PRIVATE);
        // Registration is done once the user's preferences record it.
        assertTrue(driver.until(() -> prefs.getBoolean("fcm_token_registered", false), 5000));
        // The server keeps its push tokens to itself: read them from its store.
        Field tokens = BackendServer.class.getDeclaredField("pushTokens");
        tokens.setAccessible(true);
        // Takes the first stored entry, which holds the user name and the token the app saved.
        String[] stored = ((Map<String, String[]>) tokens.get(server)).values().iterator().next();
        assertEquals(Arrays.asList("parent1", prefs.getString("fcm_token", null)), Arrays.asList(stored));
        // Opened again after registration; the assertion below checks that no service is started.
        new AppDriver().start(new Intent(app, ParentsMainActivity.class));
        assertNull(shadowOf(app).getNextStartedService());

        int[] buttons = {R.id.location_button, R.id.route_alerts_button, R.id.route_info_button, R.id.attendance_button,
                R.id.school_messages_button, R.id.profile_button, R.id.contacts_button};
        Class<?>[] screens = {LocationActivity.class, RouteAlertsActivity.class, RouteInfoActivity.class,
                BackupAttendanceActivity.class, MessageHistoryActivity.class, ProfileActivity.class, ContactsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // The attendance button first shows a choice, and its first row must be picked before
            // the screen opens.
            if (buttons[i] == R.id.attendance_button) dialog().getListView().performItemClick(null, 0, 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void routeInfoShowsRouteInOrderAndServerErrorDialog() throws Exception {
        AppDriver driver = login("parent1");
        driver.current.findViewById(R.id.route_info_button).performClick();
        // Route details and stop names come from the route of the current student. Changing that
        // route id in the store makes the server refuse the request, and the screen then shows the
        // server's message and builds no list.
        assertTrue(driver.reaches(RouteInfoActivity.class, 3000));
        RouteInfoActivity info = (RouteInfoActivity) driver.current;
        // The adapter is set only after the server's answer arrives.
        assertTrue(driver.until(() -> info.adapter != null, 5000));
        assertEquals("R-12", texts(info, R.id.route_info_number).get(0));
        assertEquals("07:00:00 - 08:00:00", texts(info, R.id.route_info_pickup).get(0));
        assertEquals("14:00:00 - 15:00:00", texts(info, R.id.route_info_drop).get(0));
        assertEquals("KA-01-AB-1234", texts(info, R.id.route_info_bus).get(0));
        List<String> stops = new ArrayList<>();
        for (int i = 0; i < info.adapter.getItemCount(); i++) stops.add(info.adapter.items.getJSONObject(i).getString("name"));
        assertEquals(Arrays.asList("MG Road Metro", "Trinity Circle", "Domlur Flyover", "School Gate"), stops);

        // A route the server does not give this parent: the server's error, in its dialog.
        AttendanceStore.getInstance(app).getStudent(101).details.routeId = 3;
        // Started fresh so it requests data with the changed route id.
        RouteInfoActivity failing = (RouteInfoActivity) driver.start(new Intent(app, RouteInfoActivity.class));
        assertTrue(driver.until(() -> dialog() != null && dialog().isShowing(), 5000));
        assertEquals("Unknown error", message(dialog()));
        assertNull(failing.adapter);
    }

    @Test
    public void routeAlertsMergeNewestFirstShowEachAloneAndBothFailing() throws Exception {
        LocalDate day = at(server, 7, 10, 0);
        // Signs in as an attendant on the side, at 07:10, to record a boarding before the parent
        // looks.
        HttpURLConnection attendant = request(server, "POST", "/json/login/", "username=attendant1&password=pass123", null);
        String session = null;
        // Picks the session cookie out of the reply headers, keeping only its name=value part.
        for (Map.Entry<String, List<String>> h : attendant.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                for (String c : h.getValue()) if (c.startsWith("sessionid=")) session = c.split(";")[0];
            }
        }
        // Records student 101 on yesterday's date with the attendant's session; the parent's
        // alerts then include this boarding.
        assertEquals(200, request(server, "POST", "/json/attendance/set/route/1/1/16384/201/" + day.getYear() + "/"
                + day.getMonthValue() + "/" + day.getDayOfMonth() + "/", "students=[101]", session).getResponseCode());
        // Back to 07:30 before the parent signs in.
        at(server, 7, 30, 0);

        AppDriver driver = login("parent1");
        driver.current.findViewById(R.id.route_alerts_button).performClick();
        // Alerts and the boarding history come newest first in one list. If the alerts call fails
        // only the boarding history shows. If the history call fails only the alerts show. If both
        // fail there is an error dialog and no list.
        assertTrue(driver.reaches(RouteAlertsActivity.class, 3000));
        assertEquals(Arrays.asList("Left from stop 'Trinity Circle'", "Reached near stop 'Trinity Circle'",
                "Boarded from MG Road Metro while pickup", "Left from stop 'MG Road Metro'", "Reached near stop 'MG Road Metro'"),
                messages(driver, (RouteAlertsActivity) driver.current).subList(0, 5));

        // Alerts fail (a route not the parent's): the boarding history alone.
        AttendanceStore store = AttendanceStore.getInstance(app);
        // A route the server does not give this parent, so the alerts call fails.
        store.getStudent(101).details.routeId = 3;
        assertEquals(Arrays.asList("Boarded from MG Road Metro while pickup"),
                messages(driver, (RouteAlertsActivity) driver.start(new Intent(app, RouteAlertsActivity.class))));
        // Boarding history fails (a student not the parent's): the alerts alone.
        Student other = new Student();
        // The new student keeps the parent's route, so the alerts call still works.
        other.details.routeId = 1;
        // Student 104 is not this parent's, so the boarding history call fails.
        store.putStudent(104, other);
        store.currentStudentId = 104;
        List<String> alone = messages(driver, (RouteAlertsActivity) driver.start(new Intent(app, RouteAlertsActivity.class)));
        assertEquals("Left from stop 'Trinity Circle'", alone.get(0));
        assertFalse(alone.contains("Boarded from MG Road Metro while pickup"));
        // Both fail: the error dialog and no list.
        other.details.routeId = 3;
        // With route id 3 on the foreign student as well, both calls fail.
        RouteAlertsActivity failing = (RouteAlertsActivity) driver.start(new Intent(app, RouteAlertsActivity.class));
        assertTrue(driver.until(() -> dialog() != null && dialog().isShowing(), 5000));
        assertEquals("Error while getting data", message(dialog()));
        assertNull(failing.adapter);
    }

    /** The messages of the list the screen shows, in its order. */
    static List<String> messages(AppDriver driver, RouteAlertsActivity alerts) throws Exception {
        // Waits for the screen to build its list after both calls have answered.
        assertTrue(driver.until(() -> alerts.adapter != null, 5000));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < alerts.adapter.getItemCount(); i++) out.add(alerts.adapter.items.getJSONObject(i).getString("message"));
        return out;
    }

    @Test
    public void setAlertsTickedKindsAreSavedAndShownOnReopen() throws Exception {
        AppDriver driver = login("parent1");
        driver.current.findViewById(R.id.route_alerts_button).performClick();
        assertTrue(driver.reaches(RouteAlertsActivity.class, 3000));
        // Settings are reached from the alerts screen's menu.
        shadowOf(driver.current).clickMenuItem(R.id.action_alerts_set);
        assertTrue(driver.reaches(SetAlertsActivity.class, 3000));
        SetAlertsActivity set = (SetAlertsActivity) driver.current;
        assertTrue(driver.until(() -> set.adapter != null, 5000));
        // Gives the list time to lay out its rows before reading them.
        driver.until(() -> false, 200);
        assertEquals(Arrays.asList("R-12", "R-07"), texts(set, R.id.set_alerts_list));

        // Row 1 is R-07; its dialog lists alert kinds with ticks, and the first kind starts
        // ticked.
        tap(driver, set.routesList, 1);
        AlertDialog kinds = dialog();
        assertTrue(kinds.getListView().isItemChecked(0));
        // Clicking the first kind unticks it before OK.
        kinds.getListView().performItemClick(null, 0, 0);
        kinds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.until(() -> false, 100);
        shadowOf(set).clickMenuItem(R.id.action_alerts_save);
        // Waits for a new dialog, not the kinds dialog still held in kinds.
        assertTrue(driver.until(() -> dialog() != null && dialog() != kinds && dialog().isShowing(), 5000));
        assertEquals("Alert settings saved", message(dialog()));

        // A fresh screen loads the settings from the server, so its ticks show what was saved.
        SetAlertsActivity reopened = (SetAlertsActivity) driver.start(new Intent(app, SetAlertsActivity.class));
        assertTrue(driver.until(() -> reopened.adapter != null, 5000));
        driver.until(() -> false, 200);
        // On R-07 the first kind is now off and the second on, while R-12 in row 0 keeps its first
        // kind ticked.
        tap(driver, reopened.routesList, 1);
        assertFalse(dialog().getListView().isItemChecked(0));
        assertTrue(dialog().getListView().isItemChecked(1));
        tap(driver, reopened.routesList, 0);
        assertTrue(dialog().getListView().isItemChecked(0));

        // Signed out on the server: its answer shows in the error dialog.
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // Without the session cookie the server's reply is shown as it came, and no adapter is
        // built.
        SetAlertsActivity signedOut = (SetAlertsActivity) driver.start(new Intent(app, SetAlertsActivity.class));
        assertTrue(driver.until(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals("AUTH"), 5000));
        assertNull(signedOut.adapter);
    }
}
