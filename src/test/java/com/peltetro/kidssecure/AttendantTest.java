package com.peltetro.kidssecure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.attendant.activities.MainActivity;
import com.peltetro.kidssecure.attendant.activities.MarkAttendanceActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.backend.BackendServer;

/** Attendant jobs: routes and stops, marking by tap, search and NFC, saving, the day's marks kept. */
@RunWith(RobolectricTestRunner.class)
public class AttendantTest {
    BackendServer server;
    TimeZone zone;
    AppDriver app = new AppDriver();
    long now, tapTime;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        server = BackendServer.start();
        AttendanceStore.instance = null;
        AppDriver.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Makes it hh:mm on the route's day: the device's zone is chosen for it, the server's clock fixed to it. */
    void at(int hour, int minute) {
        if (now == 0) now = Instant.now().toEpochMilli();
        long offset = Math.floorMod((hour * 3600 + minute * 60) * 1000L - now, 86400000L);
        if (offset > 43200000L) offset -= 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
        server.setClock(Clock.fixed(Instant.ofEpochMilli(now + offset - 330 * 60000L), ZoneOffset.UTC));
    }

    MainActivity login(String user) throws Exception {
        assertTrue(app.signIn(user, "pass123", MainActivity.class));
        MainActivity main = (MainActivity) app.current;
        assertTrue(app.until(() -> !main.progressDialog.isShowing(), 5000));
        return main;
    }

    static List<String> dialogTexts() {
        return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** The user answers the dialog with OK. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the attendant screen: stop, board, mark button; waits for the students to load. */
    MarkAttendanceActivity mark(MainActivity main, int stop) throws Exception {
        app.current = main;
        main.findViewById(R.id.attendant_select_stop).performClick();
        idle();
        pick(stop);
        main.findViewById(R.id.attendant_choice_board).performClick();
        main.markButton.performClick();
        assertTrue(app.until(() -> app.current instanceof MarkAttendanceActivity, 3000));
        MarkAttendanceActivity mark = (MarkAttendanceActivity) app.current;
        assertTrue(app.until(() -> !mark.progressDialog.isShowing(), 5000));
        return mark;
    }

    void tap(MarkAttendanceActivity mark, int row) throws Exception {
        RecyclerView list = mark.studentsList;
        View v = list.getLayoutManager().findViewByPosition(row);
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis() + (tapTime += 1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    void save(MarkAttendanceActivity mark) throws Exception {
        mark.findViewById(R.id.attendance_save_button).performClick();
        assertTrue(app.until(() -> dialogTexts().contains("Success!") || dialogTexts().contains("Error!"), 5000));
    }

    /** The server's calendar for a student today: {pickup flags, pickup time hhmm}. */
    long[] serverPickup(int student) throws Exception {
        JSONArray data = KidsSecureApi.getStudentAttendance(app.current, student).getJSONArray("data");
        Calendar c = Calendar.getInstance();
        long[] out = new long[2];
        for (int i = 0; i < 2; i++)
            out[i] = data.getJSONArray(i).getJSONArray(c.get(Calendar.YEAR) % 2).getJSONArray(c.get(Calendar.MONTH)).getLong(c.get(Calendar.DATE) - 1);
        out[0] &= 16384;
        return out;
    }

    @Test
    public void oneRoutePicksItselfInPickupTimeAndOpensMarking() throws Exception {
        at(7, 30);
        MainActivity main = login("attendant1");
        assertEquals("R-12", main.routeText.getText().toString());
        assertEquals(16384L, main.attendanceType);
        assertEquals(View.VISIBLE, main.stopCard.getVisibility());
        assertEquals(View.GONE, main.markButton.getVisibility());
        main.stopCard.performClick();
        idle();
        assertTrue(dialogTexts().containsAll(List.of("Select Stop", "MG Road Metro", "Trinity Circle", "School Gate")));
        pick(1);
        assertEquals("Trinity Circle", main.stopText.getText().toString());
        assertEquals(View.VISIBLE, main.choiceWrapper.getVisibility());
        main.findViewById(R.id.attendant_choice_deboard).performClick();
        main.markButton.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MarkAttendanceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(16384L, started.getLongExtra("attendance_type", 0));
        assertEquals(2, started.getIntExtra("attendance_subtype", 0));
        assertEquals(1, started.getIntExtra("route_id", 0));
        assertEquals(202, started.getIntExtra("stop_id", 0));
    }

    @Test
    public void severalRoutesOpenThePickerDropWindowOrOutOfTime() throws Exception {
        at(14, 15); // R-07 drops 14:30-15:30, R-21 drops 13:45-14:45
        MainActivity main = login("attendant2");
        assertEquals(-1, main.selectedRouteIndex);
        main.findViewById(R.id.attendant_select_route).performClick();
        idle();
        assertTrue(dialogTexts().containsAll(List.of("Select Route", "R-07", "R-21")));
        pick(1);
        assertEquals(32768L, main.attendanceType);
        assertEquals(View.VISIBLE, main.stopCard.getVisibility());
        route(main, 0);
        assertEquals(-1L, main.attendanceType);
        assertEquals(View.GONE, main.stopCard.getVisibility());
        assertEquals(View.VISIBLE, main.errorWrapper.getVisibility());
        assertEquals(main.getString(R.string.no_route_time), main.errorText.getText().toString());
    }

    @Test
    public void aWindowAcrossMidnightHoldsTheHoursOnBothSidesOfIt() throws Exception {
        at(23, 30);
        MainActivity main = login("attendant1");
        assertTrue(main.isWithinWindow("22:00:00", "06:00:00", 330));
        at(5, 0);
        assertTrue(main.isWithinWindow("22:00:00", "06:00:00", 330));
        at(12, 0);
        assertFalse(main.isWithinWindow("22:00:00", "06:00:00", 330));
    }

    @Test
    public void withoutRoutesTheNoRouteNoticeShows() throws Exception {
        // no session: the server answers the routes call with an error, so no route is listed
        app.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity main = (MainActivity) app.current;
        assertTrue(app.until(() -> !main.progressDialog.isShowing(), 5000));
        assertEquals(main.getString(R.string.attendant_no_route_text), main.errorText.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.attendant_selection_wrapper).getVisibility());
    }

    @Test
    public void tapMarksSaveSendsChangesAndTheDaysMarksComeBack() throws Exception {
        at(7, 30);
        MainActivity main = login("attendant1");
        MarkAttendanceActivity mark = mark(main, 0);
        boolean noNfc = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            noNfc |= AppDriver.texts(d.getWindow().getDecorView()).contains("NFC Not Supported");
        assertTrue(noNfc);
        assertEquals(AppDriver.texts(mark.studentsList), List.of("Aarav Sharma", "Class: 5-A", "Admission No: ADM-2019-041",
                "Meera Nair", "Class: 4-C", "Admission No: ADM-2020-009"));
        tap(mark, 0);
        tap(mark, 0);
        assertArrayEquals(new int[] {0, 0}, mark.markedState);
        tap(mark, 0);
        tap(mark, 1);
        assertArrayEquals(new int[] {1, 1}, mark.markedState);
        save(mark);
        assertTrue(dialogTexts().contains("Success!"));
        assertArrayEquals(new long[] {16384, 730}, serverPickup(101));
        assertArrayEquals(new long[] {16384, 730}, serverPickup(104));

        MarkAttendanceActivity again = mark(main, 0);
        assertNotSame(mark, again);
        assertArrayEquals(new int[] {2, 2}, again.markedState);
        tap(again, 1);
        at(7, 40);
        save(again);
        assertTrue(dialogTexts().contains("Success!"));
        assertEquals(16384, serverPickup(101)[0]);
        assertEquals(730, serverPickup(101)[1]); // kept, not sent again
        assertEquals(0, serverPickup(104)[0]);
    }

    void route(MainActivity main, int item) {
        main.findViewById(R.id.attendant_select_route).performClick();
        idle();
        pick(item);
    }

    @Test
    public void savedMarksSurviveOpeningAnotherRoutesMarking() throws Exception {
        at(7, 35);
        MainActivity main = login("attendant2");
        route(main, 0);
        MarkAttendanceActivity mark = mark(main, 0);
        assertEquals("Diya Sharma", AppDriver.texts(mark.studentsList).get(0));
        tap(mark, 0);
        save(mark);
        assertTrue(dialogTexts().contains("Success!"));
        route(main, 1);   // R-21, opened for the first time today
        assertEquals(List.of("Rohan Das", "Class: 6-B", "Admission No: ADM-2018-200"), AppDriver.texts(mark(main, 0).studentsList));
        route(main, 0);
        assertArrayEquals(new int[] {2, 0}, mark(main, 0).markedState);
    }

    @Test
    public void saveWithoutStudentListShowsNothingToSave() throws Exception {
        at(7, 30);
        MainActivity main = login("attendant1");
        server.stop();
        MarkAttendanceActivity mark = mark(main, 0);
        save(mark);
        assertTrue(dialogTexts().containsAll(List.of("Error!", "Nothing to save")));
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertTrue(d instanceof AlertDialog || !d.isShowing());
    }

    static void nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void nfcCardMarksItsStudentOrIsInvalidOrNotFound() throws Exception {
        nfcOn();
        at(7, 30);
        MarkAttendanceActivity mark = mark(login("attendant1"), 2);
        assertSame(mark, shadowOf(NfcAdapter.getDefaultAdapter(mark)).getEnabledActivity());
        scan(mark, "1F2E3D4C");
        assertTrue(dialogTexts().containsAll(List.of("Attendance Marked!", "Meera Nair's attendance is updated.")));
        assertArrayEquals(new int[] {0, 1}, mark.markedState);
        ok();
        scan(mark, "DEADBEEF");
        scan(mark, "DEADBEEF"); // again, while the first answer is still open
        assertTrue(dialogTexts().contains("Invalid ID!"));
        ok();
        ok();
        ((EditText) mark.findViewById(R.id.attendant_mark_attendance_search)).setText("meer");
        assertEquals(1, mark.studentsList.getAdapter().getItemCount());
        scan(mark, "04A1B2C3");
        assertTrue(dialogTexts().containsAll(List.of("Not Found!", "Aarav Sharma is not in the list.")));
        assertArrayEquals(new int[] {0, 1}, mark.markedState);
    }

    /** The device reads a card: the tag goes to the pending intent the screen registered for foreground dispatch. */
    void scan(MarkAttendanceActivity mark, String hex) throws Exception {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", from(byte[].class, id),
                from(int[].class, new int[0]), from(Bundle[].class, new Bundle[0]), from(long.class, 0L));
        PendingIntent pending = shadowOf(NfcAdapter.getDefaultAdapter(mark)).getIntent();
        mark.onNewIntent(new Intent(shadowOf(pending).getSavedIntent()).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id));
        idle();
    }

    /** Background tasks wait here until the test runs them, on its own thread. */
    final List<Runnable> held = new ArrayList<>();

    void runHeld() {
        while (!held.isEmpty()) held.remove(0).run();
        idle();
    }

    @Test
    public void cardsScannedWhileASaveOrTheListLoadIsRunningAreKept() throws Exception {
        nfcOn();
        at(7, 30);
        MainActivity main = login("attendant1");
        MarkAttendanceActivity mark = mark(main, 2);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        scan(mark, "04A1B2C3");
        ok();
        mark.findViewById(R.id.attendance_save_button).performClick();
        held.remove(0).run(); // Aarav is sent; the reply waits for the main thread
        scan(mark, "1F2E3D4C"); // Meera's card comes first
        assertTrue(dialogTexts().contains("Success!"));
        assertArrayEquals(new int[] {2, 1}, mark.markedState);
        ok();
        mark.findViewById(R.id.attendance_save_button).performClick();
        runHeld();
        assertEquals(16384, serverPickup(104)[0]);

        app.current = main;
        main.markButton.performClick();
        assertTrue(app.until(() -> app.current != mark && app.current instanceof MarkAttendanceActivity, 3000));
        MarkAttendanceActivity again = (MarkAttendanceActivity) app.current;
        scan(again, "1F2E3D4C"); // before the list has loaded
        assertTrue(dialogTexts().containsAll(List.of("Not Found!", "Meera Nair is not in the list.")));
        runHeld();
        assertArrayEquals(new int[] {2, 2}, again.markedState);
    }
}
