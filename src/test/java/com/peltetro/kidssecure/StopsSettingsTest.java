/*
 * Tests the settings screen's notify switch and the manage-stops list with its add and edit form
 * against the backend. setUp clears the AttendanceStore singleton, starts the server, signs in
 * through ParentScreensTest.signIn and opens settings from the menu. Helpers move the driver back
 * to that settings screen before each visit to the stops list, tap rows through the list adapter,
 * send raw touch events to the recycler list for taps and long presses, and fill and save the
 * form. Result dialogs are read with the imported dialog(), used here as the list of the latest
 * dialog's texts.
 */
package com.peltetro.kidssecure;

import static com.peltetro.kidssecure.ParentScreensTest.dialog;
import static com.peltetro.kidssecure.ParentScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.parent.activities.AddEditStopActivity;
import com.peltetro.kidssecure.parent.activities.ManageStopsActivity;
import com.peltetro.kidssecure.parent.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StopsSettingsTest {
    BackendServer server;
    AppDriver app;
    /**
     * Settings screen reached in setUp; later helpers return to it instead of navigating there
     * again.
     */
    SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // Cleared before sign-in so students and stops come from this test's server.
        AttendanceStore.instance = null;
        server = BackendServer.start();
        // The driver returned by the shared signIn is on a screen whose menu holds the settings
        // item.
        app = signIn("Aarav Sharma");
        shadowOf(app.current).clickMenuItem(R.id.action_settings);
        assertTrue(app.reaches(SettingsActivity.class, 5000));
        settings = (SettingsActivity) app.current;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps a row of the settings screen. */
    void tapSetting(int row) {
        ListView list = settings.getListView();
        // getView builds a row view for the position, and performItemClick runs the list's
        // item-click handling with that position as both position and id. Row 0 is the notify
        // switch and row 1 opens Manage stops.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Back on the settings screen, opens "Manage stops" and waits for the list (of any length when stops < 0). */
    ManageStopsActivity manageStops(int stops) throws Exception {
        // Earlier steps may leave the driver's current screen on the form or the list, so it is
        // set back to settings before the row is tapped.
        app.current = settings;
        tapSetting(1);
        assertTrue(app.reaches(ManageStopsActivity.class, 5000));
        ManageStopsActivity screen = (ManageStopsActivity) app.current;
        // && binds tighter than ||, so a negative count skips every check; otherwise the row count
        // must match and the screen's loaded stops must be non-null.
        assertTrue(app.until(() -> stops < 0 || screen.stopsList.getChildCount() == stops && screen.stops != null, 5000));
        return screen;
    }

    void touch(RecyclerView list, int row, boolean longPress) {
        View child = list.getChildAt(row);
        // The touch point is the row's centre in the list's coordinates, which dispatchTouchEvent
        // on the list expects.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper one second before release lets the long-press timeout fire;
        // without it the pair is a plain tap.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Sharing the down time ties both events into one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Fills the form, saves and waits for the answer dialog. */
    void save(String name, String lat, String lng, String radius, String answer) throws Exception {
        AddEditStopActivity form = (AddEditStopActivity) app.current;
        String[] values = {name, lat, lng, radius};
        EditText[] fields = {form.nameField, form.latField, form.lngField, form.radiusField};
        // The values array and the fields array are in the same order.
        for (int i = 0; i < 4; i++) fields[i].setText(values[i]);
        form.findViewById(R.id.save_stop_button).performClick();
        // Waits up to 5 seconds for the expected text in the answer dialog.
        assertTrue(app.until(() -> dialog().contains(answer), 5000));
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the tasks the click posted before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> fields(AddEditStopActivity form) {
        return Arrays.asList(form.nameField.getText().toString(), form.latField.getText().toString(),
                form.lngField.getText().toString(), form.radiusField.getText().toString());
    }

    @Test
    public void notifySwitchIsStoredInTheUsersPreferences() throws Exception {
        // The username stored at sign-in names the per-user preferences file.
        String user = settings.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).getString("username", "");
        assertEquals("parent1", user);
        SharedPreferences prefs = settings.getSharedPreferences(user, Context.MODE_PRIVATE);
        // True before any tap, so the switch starts on.
        assertTrue(prefs.getBoolean("notify_alerts", false));
        SwitchPreference notify = (SwitchPreference) settings.findPreference("notify_alerts");
        assertTrue(notify.isChecked());
        // Each tap toggles the switch and writes the new value straight to the per-user file.
        tapSetting(0);
        assertFalse(notify.isChecked());
        assertFalse(prefs.getBoolean("notify_alerts", true));
        tapSetting(0);
        assertTrue(prefs.getBoolean("notify_alerts", false));
    }

    @Test
    public void manageStopsAddsAndEditsThroughTheForm() throws Exception {
        ManageStopsActivity screen = manageStops(1);
        assertEquals(Arrays.asList("Home"), AppDriver.texts(screen.stopsList));

        screen.findViewById(R.id.add_stop_fab).performClick();
        assertTrue(app.reaches(AddEditStopActivity.class, 5000));
        assertEquals("Add Stop", ((AppCompatActivity) app.current).getSupportActionBar().getTitle());
        save("Bakery Corner", "12.9702", "77.6101", "80", "Stop saved");
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on "Stop saved" finishes the form.
        assertTrue(app.current.isFinishing());

        // Reopened through settings, so the list is reloaded and now has two rows.
        screen = manageStops(2);
        assertEquals(Arrays.asList("Home", "Bakery Corner"), AppDriver.texts(screen.stopsList));
        touch(screen.stopsList, 1, false);
        assertTrue(app.reaches(AddEditStopActivity.class, 5000));
        AddEditStopActivity form = (AddEditStopActivity) app.current;
        assertEquals("Edit Stop", form.getSupportActionBar().getTitle());
        // The radius comes back as "80.0" although "80" was typed, since it is returned as a
        // decimal number; the other fields match what was typed.
        assertEquals(Arrays.asList("Bakery Corner", "12.9702", "77.6101", "80.0"), fields(form));
        save("Bakery Gate", "12.9705", "77.6101", "60", "Stop saved");
        press(DialogInterface.BUTTON_POSITIVE);

        screen = manageStops(2);
        assertEquals(Arrays.asList("Home", "Bakery Gate"), AppDriver.texts(screen.stopsList));
        touch(screen.stopsList, 1, false);
        assertTrue(app.reaches(AddEditStopActivity.class, 5000));
        // Reopening shows the saved edit: the new name, latitude 12.9705 and radius 60.0.
        assertEquals(Arrays.asList("Bakery Gate", "12.9705", "77.6101", "60.0"), fields((AddEditStopActivity) app.current));
    }

    /** Long-presses the row, answers "Remove this stop" and waits for the answer dialog. */
    void remove(ManageStopsActivity screen, int row, String answer) throws Exception {
        touch(screen.stopsList, row, true);
        // A long press opens a chooser titled "Remove!" with the remove option first and then
        // Cancel.
        assertEquals(Arrays.asList("Remove!", "Remove this stop", "Cancel"), dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(app.until(() -> dialog().contains(answer), 5000));
    }

    @Test
    public void manageStopsListShowsAnAddedAndARemovedStopAtOnce() throws Exception {
        ManageStopsActivity screen = manageStops(1);
        screen.findViewById(R.id.add_stop_fab).performClick();
        assertTrue(app.reaches(AddEditStopActivity.class, 5000));
        save("Bakery Corner", "12.9702", "77.6101", "80", "Stop saved");
        press(DialogInterface.BUTTON_POSITIVE);
        // The driver goes back to the list already open, so the new row must appear there without
        // reopening it through settings.
        app.returnTo(screen);
        assertTrue(app.until(() -> AppDriver.texts(screen.stopsList).equals(Arrays.asList("Home", "Bakery Corner")), 5000));
        touch(screen.stopsList, 1, false);
        assertTrue(app.reaches(AddEditStopActivity.class, 5000));
        assertNull(shadowOf(screen).getNextStartedActivity());   // the form opens once

        app.current = screen;
        // Removes "Home" at row 0; the open list must drop it by itself.
        remove(screen, 0, "Stop deleted");
        assertTrue(app.until(() -> AppDriver.texts(screen.stopsList).equals(Arrays.asList("Bakery Corner")), 5000));
    }

    @Test
    public void manageStopsRemovingAStopGoneMeanwhileShowsTheError() throws Exception {
        ManageStopsActivity screen = manageStops(1);
        // The list still shows the stop because it was loaded before this deletion.
        KidsSecureApi.deleteStop(screen, 501);   // removed from the user's other phone
        remove(screen, 0, "Stop not found");
        assertEquals(Arrays.asList("Error!", "Stop not found", "OK"), dialog());
    }

    @Test
    public void stopFormAndListErrorsShowDialogs() throws Exception {
        manageStops(1).findViewById(R.id.add_stop_fab).performClick();
        assertTrue(app.reaches(AddEditStopActivity.class, 5000));
        // Three saves in turn: a name of only a space, a non-numeric latitude, and a latitude of
        // 95, outside the range of -90 to 90.
        save(" ", "12.97", "77.60", "50", "Please enter a name for the stop");
        save("Park", "north", "77.60", "50", "Please enter numbers for latitude, longitude and radius");
        save("Park", "95", "77.60", "50", "Invalid stop location");
        // Unlike the save answers, this error dialog offers Cancel and Dismiss.
        assertEquals(Arrays.asList("Error!", "Invalid stop location", "Cancel", "Dismiss"), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button only dismisses the dialog; the form stays open for correction.
        assertFalse(app.current.isFinishing());

        // Ends the server session directly, so the next list load finds no session.
        KidsSecureApi.sendRequest(app.current, "https://service.example", "/json/logout/", "GET", null);
        // A negative count is passed because the list never loads.
        manageStops(-1);
        assertTrue(app.until(() -> dialog().contains("Authentication Failed!"), 5000));
        // The dialog holds only these two texts.
        assertEquals(Arrays.asList("Authentication Failed!", "Please try closing and re-opening the app"), dialog());
    }
}
