/*
 * Tests the parent dashboard's other screens, the pickup and drop attendance calendars, school
 * messages, profile and contacts, after signing parent1 in from the launcher and picking a
 * student. Attendance is seeded by posting as attendant1 straight to the backend over HTTP with
 * that user's own session cookie, at clock times set by at(). Each calendar is then read cell by
 * cell with grid() and compared with the grid expected() computes from a map of present days. The
 * static helpers drive the dashboard, open screens and dialogs, and read dialog texts for the
 * tests.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.parent.activities.BackupAttendanceActivity;
import com.peltetro.kidssecure.parent.activities.ContactsActivity;
import com.peltetro.kidssecure.parent.activities.MessageHistoryActivity;
import com.peltetro.kidssecure.parent.activities.ParentsMainActivity;
import com.peltetro.kidssecure.parent.activities.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ParentScreensTest {
    BackendServer server;
    /**
     * Today in the JVM's default zone. It fixes which month counts as current and which of its
     * days lie ahead.
     */
    final LocalDate today = LocalDate.now();
    /**
     * January 1 and 2 of last year fall in the oldest month the calendar can reach.
     */
    final LocalDate jan1 = LocalDate.of(today.getYear() - 1, 1, 1), jan2 = jan1.plusDays(1);

    @Before
    public void setUp() throws Exception {
        // Resets the store singleton so a student chosen in an earlier test does not carry over.
        AttendanceStore.instance = null;
        server = BackendServer.start();
        at(1, 35);   // 07:05 on the route's clock (UTC+5:30)
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void at(int utcHour, int minute) {
        // Combines today's date with the given UTC time into a fixed clock, so the route's time is
        // that UTC time plus 5:30.
        server.setClock(Clock.fixed(today.atTime(utcHour, minute).toInstant(ZoneOffset.UTC), ZoneOffset.UTC));
    }

    /** Signs parent1 in from the launcher and picks the student in the dashboard's picker. */
    static AppDriver signIn(String student) throws Exception {
        AppDriver app = new AppDriver();
        // Grants every permission before the launcher runs, so no permission prompt interrupts the
        // flow.
        AppDriver.grantAll();
        assertTrue(app.signIn("parent1", "pass123", ParentsMainActivity.class));
        // Tapping the profile picture opens the student picker dialog.
        app.current.findViewById(R.id.profile_pic).performClick();
        ListView names = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < names.getCount(); i++) {
            // Clicks each entry whose text matches. If none matches, the name check below fails.
            if (names.getItemAtPosition(i).toString().equals(student)) names.performItemClick(null, i, i);
        }
        assertEquals(student, ((TextView) app.current.findViewById(R.id.student_name)).getText().toString());
        return app;
    }

    /** The Attendance button asks Pickup or Drop; the item picked opens its calendar. */
    static Activity calendar(AppDriver app, int item) throws Exception {
        app.current.findViewById(R.id.attendance_button).performClick();
        // Waits for exactly these three entries. Item 0 opens the Pickup calendar and item 1 the
        // Drop calendar.
        assertTrue(app.until(() -> dialog().equals(Arrays.asList("Pickup", "Drop", "Cancel")), 1000));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        assertTrue(app.reaches(BackupAttendanceActivity.class, 5000));
        return app.current;
    }

    static Activity open(AppDriver app, int button, Class<? extends Activity> screen) throws Exception {
        app.current.findViewById(button).performClick();
        assertTrue(app.reaches(screen, 5000));
        return app.current;
    }

    /** Texts of the latest dialog when it is showing, else an empty list. */
    static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty list when nothing is showing, so contains checks inside a wait just
        // stay false.
        return d != null && d.isShowing() ? AppDriver.texts(d.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** Marks student 101 (route 1, stop 201) for the day, as attendant1 does, at the server's clock. */
    void mark(int type, LocalDate day) throws Exception {
        CookieHandler kept = CookieHandler.getDefault();
        // With no default handler, attendant1's login neither uses nor replaces the parent's
        // session cookies held for the app; the old handler returns in finally.
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection login = post("/json/login/", "username=attendant1&password=pass123", null);
            String session = null;
            // Header index 0 is the status line, so keys start at 1. The loop stops at the first
            // index without a key.
            for (int i = 1; login.getHeaderFieldKey(i) != null; i++) {
                String c = login.getHeaderField(i);
                // Keeps the session cookie up to its first ';', which drops the attributes and
                // leaves a value fit for a Cookie header.
                if (c.startsWith("sessionid=")) session = c.substring(0, c.indexOf(';'));
            }
            // Day parts are not zero-padded, so day 5 of month 3 ends the path in /3/5/.
            String path = "/json/attendance/set/route/1/1/" + type + "/201/" + day.getYear() + "/" + day.getMonthValue()
                    + "/" + day.getDayOfMonth() + "/";
            // The body sends student 101 as a URL-encoded list.
            assertEquals(200, post(path, "students=%5B101%5D", session).getResponseCode());
        } finally {
            CookieHandler.setDefault(kept);
        }
    }

    HttpURLConnection post(String path, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Calling getResponseCode sends the request and reads the reply, so callers can read
        // headers and status at once.
        c.getResponseCode();
        return c;
    }

    /** The 42 day cells as "text|colour" ("" when blank). */
    static List<String> grid(Activity a) {
        List<String> out = new ArrayList<>();
        // Walks row by row, columns 1 to 7 in each, so list index equals the cell index used by
        // expected().
        for (int row = 1; row <= 6; row++) {
            for (int col = 1; col <= 7; col++) {
                TextView t = a.findViewById(a.getResources().getIdentifier("cal_day_" + col + "_week_" + row, "id", a.getPackageName()));
                // A blank cell becomes "" and any other cell becomes its text, a pipe and its
                // colour.
                out.add(t.getText().length() == 0 ? "" : t.getText() + "|" + t.getCurrentTextColor());
            }
        }
        return out;
    }

    /** What the month should show: present days with their time, past days absent, future days of this month grey. */
    List<String> expected(YearMonth month, Map<LocalDate, String> present) {
        List<String> out = new ArrayList<>();
        // DayOfWeek values run from Monday as 1 to Sunday as 7, and % 7 maps Sunday to 0. The
        // result is the number of blank cells before day 1, so a month starting on Wednesday gives
        // first = 3 and cell 3 holds day 1.
        int first = month.atDay(1).getDayOfWeek().getValue() % 7;   // Sunday is the first column
        for (int cell = 0; cell < 42; cell++) {
            int day = cell - first + 1;
            if (day < 1 || day > month.lengthOfMonth()) {
                out.add("");
            } else if (month.equals(YearMonth.from(today)) && day > today.getDayOfMonth()) {
                out.add(day + "\n|" + Color.GRAY);
            } else if (present.containsKey(month.atDay(day))) {
                // A present cell shows the day, P, a newline and the marking time.
                out.add(day + " P\n" + present.get(month.atDay(day)) + "|" + Color.GREEN);
            } else {
                // Every other day in range is absent, including today if it was not marked.
                out.add(day + " A\n|" + Color.RED);
            }
        }
        return out;
    }

    static String title(YearMonth m) {
        // Takes the month name from the default locale and joins it to the year with a comma.
        return new DateFormatSymbols().getMonths()[m.getMonthValue() - 1] + ", " + m.getYear();
    }

    void markBoth() throws Exception {
        // Marks today and January 1 with the first type code at 07:05, then today and January 2
        // with the second at 14:40. The expected grids below show the first pair in the Pickup
        // calendar and the second in the Drop calendar.
        mark(16384, today);
        mark(16384, jan1);
        at(9, 10);   // 14:40 on the route's clock
        mark(32768, today);
        mark(32768, jan2);
    }

    @Test
    public void attendanceCalendarShowsPickupMonthsFromLastJanuaryToThisMonth() throws Exception {
        markBoth();
        AppDriver app = signIn("Aarav Sharma");
        Activity cal = calendar(app, 0);
        YearMonth now = YearMonth.from(today);
        Map<LocalDate, String> pickups = new HashMap<>();
        // The expected times match the clock at marking, with no leading zero on the hour.
        pickups.put(today, "7:05");
        pickups.put(jan1, "7:05");
        assertTrue(app.until(() -> grid(cal).equals(expected(now, pickups)), 5000));
        assertEquals("Route Pick Attendance", ((AppCompatActivity) cal).getSupportActionBar().getTitle());
        TextView monthYear = cal.findViewById(R.id.cal_month_year);
        assertEquals(title(now), monthYear.getText().toString());
        // Next from the current month changes nothing, and the button is dimmed to 0.4.
        cal.findViewById(R.id.cal_next_month_button).performClick();
        assertEquals(title(now), monthYear.getText().toString());
        assertEquals(0.4f, cal.findViewById(R.id.cal_next_month_button).getAlpha(), 0f);

        cal.findViewById(R.id.cal_prev_month_button).performClick();
        assertEquals(title(now.minusMonths(1)), monthYear.getText().toString());
        assertEquals(expected(now.minusMonths(1), pickups), grid(cal));
        // After one click the calendar shows last month, and reaching January of last year takes
        // (month − 2) + 12 more clicks. The loop's month + 12 clicks therefore overshoot by two,
        // to show that previous does nothing there. For March, February is followed by 13 clicks
        // to January, and the loop's 15 leave 2 extra.
        for (int i = 0; i < now.getMonthValue() + 12; i++) cal.findViewById(R.id.cal_prev_month_button).performClick();
        assertEquals(title(YearMonth.from(jan1)), monthYear.getText().toString());
        assertEquals(expected(YearMonth.from(jan1), pickups), grid(cal));
        // The previous button is dimmed at the oldest month.
        assertEquals(0.4f, cal.findViewById(R.id.cal_prev_month_button).getAlpha(), 0f);
    }

    @Test
    public void attendanceCalendarShowsDropWhenDropIsPicked() throws Exception {
        markBoth();
        AppDriver app = signIn("Aarav Sharma");
        Activity cal = calendar(app, 1);
        Map<LocalDate, String> drops = new HashMap<>();
        drops.put(today, "14:40");
        drops.put(jan2, "14:40");
        assertTrue(app.until(() -> grid(cal).equals(expected(YearMonth.from(today), drops)), 5000));
        assertEquals("Route Drop Attendance", ((AppCompatActivity) cal).getSupportActionBar().getTitle());
        // month + 11 clicks lead from the current month exactly to January of last year. For
        // March, 2 clicks reach January and 12 more the year before.
        for (int i = 0; i < today.getMonthValue() + 11; i++) cal.findViewById(R.id.cal_prev_month_button).performClick();
        assertEquals(expected(YearMonth.from(jan2), drops), grid(cal));
    }

    @Test
    public void attendanceCalendarServerFailureShowsErrorAndAbsentDays() throws Exception {
        AppDriver app = signIn("Aarav Sharma");
        // The server is stopped after sign-in, so only the calendar's own fetch fails.
        server.stop();
        Activity cal = calendar(app, 0);
        assertTrue(app.until(() -> dialog().contains("Unknown Error"), 5000));
        assertEquals(Arrays.asList("Error!", "Unknown Error", "OK"), dialog());
        // With no data, every past day of the month shows absent.
        assertEquals(expected(YearMonth.from(today), new HashMap<>()), grid(cal));
    }

    static String when(String time) {
        // Renders the offset time in the device's zone with English AM/PM, so the expectation
        // holds on any machine's zone.
        return DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH)
                .format(OffsetDateTime.parse(time).atZoneSameInstant(ZoneId.systemDefault()));
    }

    @Test
    public void schoolMessagesListNewestFirst() throws Exception {
        AppDriver app = signIn("Aarav Sharma");
        Activity screen = open(app, R.id.school_messages_button, MessageHistoryActivity.class);
        RecyclerView list = screen.findViewById(R.id.message_history_list);
        // Waits for all three rows to be bound before reading their texts.
        assertTrue(app.until(() -> list.getChildCount() == 3, 5000));
        // Texts run newest first, each as title, time and body.
        assertEquals(Arrays.asList(
                "Holiday notice", when("2024-08-12T11:00:00+05:30"), "School remains closed on 15 August. No bus service.",
                "Route R-07 change", when("2024-07-15T16:30:00+05:30"),
                "Route R-07 stops at Ejipura Signal instead of the old bus stand from Monday.",
                "Welcome back", when("2024-06-01T09:00:00+05:30"),
                "The new term starts on Monday. Buses run on the usual timings."), AppDriver.texts(list));
    }

    @Test
    public void schoolMessagesWithoutSessionShowAuthDialog() throws Exception {
        AppDriver app = signIn("Aarav Sharma");
        // Logs the app's own session out on the server, so the messages screen's request goes
        // without a valid session.
        KidsSecureApi.sendRequest(app.current, "https://service.example", "/json/logout/", "GET", null);
        open(app, R.id.school_messages_button, MessageHistoryActivity.class);
        assertTrue(app.until(() -> dialog().contains("Authentication Failed!"), 5000));
        assertEquals(Arrays.asList("Authentication Failed!", "Please try closing and re-opening the app"), dialog());
    }

    @Test
    public void profileShowsCurrentStudent() throws Exception {
        AppDriver app = signIn("Diya Sharma");
        Activity screen = open(app, R.id.profile_button, ProfileActivity.class);
        int[] ids = {R.id.profile_student_name, R.id.profile_class, R.id.profile_roll_number, R.id.profile_admission_number,
                R.id.profile_class_teacher, R.id.profile_school_name, R.id.profile_route_number, R.id.profile_contact};
        String[] values = {"Diya Sharma", "2-B", "7", "ADM-2022-113", "Mr. Joseph Dsouza", "Greenfield Public School", "R-07", "9876500001"};
        // ids and values are paired by index.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], ((TextView) screen.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void contactsShowSchoolTransportContact() throws Exception {
        AppDriver app = signIn("Aarav Sharma");
        Activity screen = open(app, R.id.contacts_button, ContactsActivity.class);
        assertEquals("Anita Menon", ((TextView) screen.findViewById(R.id.contact_person)).getText().toString());
        assertEquals("+91 80 4123 5678", ((TextView) screen.findViewById(R.id.contact_phone)).getText().toString());
        assertEquals("transport@greenfield.example", ((TextView) screen.findViewById(R.id.contact_email)).getText().toString());
    }
}
