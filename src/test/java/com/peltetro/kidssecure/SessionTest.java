/*
 * Drives the app's activities through AppDriver against a backend started per test, covering a
 * start with a saved session, the data fetch after login, and logout from the attendant and parent
 * dashboards. Helpers sign in through the login form, read the showing dialog from ShadowDialog,
 * and read or replay the sessionid cookie held by the default CookieManager. serverUnreachable
 * points requests at a closed port and back, so failure paths can be run and then retried. probe
 * asks the server whether a given cookie is still logged in. setUp fixes the server clock and
 * clears the AttendanceStore singleton, so tests share no cached data.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.attendant.activities.MainActivity;
import com.peltetro.kidssecure.common.activities.DataFetcherActivity;
import com.peltetro.kidssecure.common.activities.LoginActivity;
import com.peltetro.kidssecure.common.services.FCMRegistrationService;
import com.peltetro.kidssecure.parent.activities.ParentsMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;

import stubs.backend.BackendServer;
import stubs.backend.LocalHttps;

/** A saved session at start, the fetch after login, and logout from both dashboards. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    BackendServer server;
    /**
     * Driver whose current and started fields are read by the tests below.
     */
    AppDriver app = new AppDriver();
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // A fixed clock makes time-dependent server answers the same on every run.
        server.setClock(Clock.fixed(Instant.parse("2026-03-10T03:00:00Z"), ZoneOffset.UTC));
        // Cleared so the store is rebuilt from this test's server instead of reusing data cached
        // by an earlier test.
        AttendanceStore.instance = null;
        AppDriver.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in from the login screen and follows the app to the given screen. */
    Activity signIn(String user, Class<? extends Activity> screen) throws Exception {
        // The cast holds because the intent names LoginActivity explicitly.
        LoginActivity login = (LoginActivity) app.start(new Intent(ctx, LoginActivity.class));
        ((EditText) login.findViewById(R.id.user_id)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText("pass123");
        login.findViewById(R.id.sign_in_button).performClick();
        // Fails if the screen is not reached within 5 seconds; the returned activity is the
        // driver's current one.
        assertTrue(app.reaches(screen, 5000));
        return app.current;
    }

    Intent fetcher(int userType) {
        return new Intent(ctx, DataFetcherActivity.class).putExtra("user_type", userType);
    }

    static AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an AlertDialog or has been dismissed, so callers
        // treat a closed dialog as absent.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static boolean dialogShows(String text) {
        // Searches every text in the dialog's view tree, so title, message and button labels all
        // match.
        return dialog() != null && AppDriver.texts(dialog().getWindow().getDecorView()).contains(text);
    }

    static CookieManager cookies() {
        // Throws ClassCastException if the default handler is not a CookieManager.
        return (CookieManager) CookieHandler.getDefault();
    }

    HttpCookie sessionCookie() {
        // Returns the first cookie named sessionid, whatever its domain, or null when there is
        // none.
        for (HttpCookie c : cookies().getCookieStore().getCookies()) if (c.getName().equals("sessionid")) return c;
        return null;
    }

    /** What the server's login probe answers for the given session cookie. */
    String probe(HttpCookie session) throws Exception {
        // Stores the given cookie for the local server's address and port, so the next request
        // carries exactly that session.
        cookies().getCookieStore().add(new URI("http://127.0.0.1:" + server.port() + "/"), session);
        JSONObject web = KidsSecureApi.sendRequest(ctx, "https://app.example", "/json/login/", "GET", null);
        // The response field holds a JSON string; its login field reads SUCCESS or NOT_LOGGED_IN
        // in these tests.
        return new JSONObject(web.getString("response")).getString("login");
    }

    void serverUnreachable(boolean down) throws Exception {
        // Port 0 binds a free port, and try-with-resources closes it again, so nothing listens
        // there when requests are sent.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Passing false restores the running server's port.
            System.setProperty(LocalHttps.PORT_PROPERTY, String.valueOf(down ? closed.getLocalPort() : server.port()));
        }
    }

    /** Taps the dashboard's logout menu item and answers Yes. */
    void logout(Activity dashboard, int item) throws Exception {
        shadowOf(dashboard).clickMenuItem(item);
        // The confirmation must appear before Yes can be pressed.
        assertTrue(dialogShows("Are you sure want to logout?"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void savedSessionStartsAtFetchScreen() throws Exception {
        signIn("attendant1", MainActivity.class);
        CookieHandler.setDefault(new CookieManager());   // the next app start: only the saved cookies remain
        app.start(AppDriver.launcherIntent());
        assertTrue(app.reaches(DataFetcherActivity.class, 5000));
        // After an attendant sign-in, the fetch screen is opened with user_type 1.
        assertEquals(1, app.current.getIntent().getIntExtra("user_type", 0));
    }

    @Test
    public void parentStudentsAndSchoolSyncedBeforeDashboard() throws Exception {
        signIn("parent1", ParentsMainActivity.class);
        AttendanceStore store = AttendanceStore.getInstance(ctx);
        // List equality checks the order of the ids as well as the ids themselves.
        assertEquals(Arrays.asList(101, 102), store.getStudentIds());
        assertEquals("Diya Sharma", store.getStudent(102).name);
        assertEquals("R-12", store.getStudent(101).details.routeNumber);
        assertEquals("Greenfield Public School", store.settings.schoolName);
        assertEquals("Anita Menon", store.settings.contactPerson);
    }

    @Test
    public void fetchWithoutSessionGoesToLoginAndOtherErrorsShowDialog() throws Exception {
        // No sign-in has happened, so there is no session cookie.
        Activity fetch = app.start(fetcher(2));
        assertTrue(app.reaches(LoginActivity.class, 5000));
        // The fetch screen finishes itself when it sends the user to login.
        assertTrue(fetch.isFinishing());

        serverUnreachable(true);
        fetch = app.start(fetcher(2));
        // Both texts must be in the showing dialog before the test presses its button.
        assertTrue(app.until(() -> dialogShows("Opps!") && dialogShows("Unknown error"), 5000));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.until(fetch::isFinishing, 1000));
        // Pressing OK finishes the fetch screen without opening any other screen.
        assertTrue(app.current == fetch);
    }

    @Test
    public void neitherLoginNorLoadingScreenStaysUnderADashboard() throws Exception {
        signIn("attendant1", MainActivity.class);
        signIn("parent1", ParentsMainActivity.class);
        // Every activity started by either sign-in is checked: dashboards must stay open and all
        // others must be finishing. The message names the class on failure.
        for (Activity a : app.started.keySet())
            assertEquals(a.getClass().getSimpleName(), !(a instanceof MainActivity || a instanceof ParentsMainActivity), a.isFinishing());
    }

    @Test
    public void nextUserAfterLogoutSeesOnlyTheirOwnStudent() throws Exception {
        logout(signIn("parent1", ParentsMainActivity.class), R.id.action_logout);
        assertTrue(app.reaches(LoginActivity.class, 5000));
        ParentsMainActivity dashboard = (ParentsMainActivity) signIn("parent2", ParentsMainActivity.class);
        // The dashboard shows the second parent's student, not a name kept from the first user.
        assertEquals("Kabir Rao", dashboard.studentName.getText().toString());
    }

    @Test
    public void attendantLogoutEndsSession() throws Exception {
        Activity main = signIn("attendant1", MainActivity.class);
        HttpCookie session = sessionCookie();
        // The condition is never true, so this only lets 500 ms of app work run after the
        // dashboard appears.
        app.until(() -> false, 500);

        serverUnreachable(true);
        logout(main, R.id.action_attendant_logout);
        assertTrue(app.until(() -> dialogShows("Error"), 5000));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed logout leaves the dashboard open.
        assertFalse(main.isFinishing());

        serverUnreachable(false);
        logout(main, R.id.action_attendant_logout);
        assertTrue(app.reaches(LoginActivity.class, 5000));
        assertTrue(main.isFinishing());
        // Replaying the old cookie after logout is refused, so the server really ended the
        // session.
        assertEquals("NOT_LOGGED_IN", probe(session));
    }

    @Test
    public void parentLogoutDeletesPushTokenThenEndsSession() throws Exception {
        Activity dashboard = signIn("parent1", ParentsMainActivity.class);
        HttpCookie session = sessionCookie();
        // Sign-in started the registration service; Robolectric recorded the start instead of
        // running it.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FCMRegistrationService.class.getName(), registration.getComponent().getClassName());
        // Runs the handler on this thread so the token is registered before logout.
        Robolectric.buildService(FCMRegistrationService.class, registration).create().get().onHandleIntent(registration);
        SharedPreferences userPrefs = ctx.getSharedPreferences("parent1", Context.MODE_PRIVATE);
        assertTrue(userPrefs.getBoolean("fcm_token_registered", false));

        serverUnreachable(true);   // the token cannot be deleted, so no logout is sent
        logout(dashboard, R.id.action_logout);
        assertTrue(app.until(() -> dialogShows("User could not be logged out. Please try again"), 5000));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serverUnreachable(false);
        // The token delete failed, so the session is still valid.
        assertEquals("SUCCESS", probe(session));
        assertTrue(userPrefs.getBoolean("fcm_token_registered", false));

        logout(dashboard, R.id.action_logout);
        assertTrue(app.reaches(LoginActivity.class, 5000));
        assertTrue(dashboard.isFinishing());
        // The default true means a missing key fails too; the flag must have been written as
        // false.
        assertFalse(userPrefs.getBoolean("fcm_token_registered", true));
        assertNull(userPrefs.getString("fcm_token", null));
        assertEquals("NOT_LOGGED_IN", probe(session));
    }
}
