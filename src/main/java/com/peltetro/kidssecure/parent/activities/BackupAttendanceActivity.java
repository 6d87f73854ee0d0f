/*
 * Shows one student's pick or drop route attendance as a month calendar, from January of last year
 * up to the current month. onCreate reads the route type, looks up a 6×7 grid of day cells, wires
 * previous/next buttons that change the shared month and year fields, and starts a background
 * fetch. When the fetch returns, applyResponse fills two tables indexed by year parity, then
 * refreshCalendar redraws the grid and fillWeekRow sets each cell. Until data arrives
 * attendanceFlags is null, so past days show as absent.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;
import app.ui.listeners.BackupAttendanceDialogListener;

import com.peltetro.kidssecure.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupAttendanceActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, used by the fetch task and its dialogs.
     */
    private Context context;

    private AttendanceStore userSession;

    private Calendar todayCalendar;
    private Calendar displayCalendar;
    private Calendar minCalendar;
    private Calendar maxCalendar;

    /**
     * Indexed [year % 2][month 0–11][day − 1], so only two years fit; for an odd current year slot
     * 1 holds it and slot 0 the year before.
     */
    private long[][][] attendanceFlags;
    private long[][][] attendanceTimes;

    private int month;
    private int year;
    private int currentYear;

    /**
     * Bit mask ANDed with each day's flags, and also chooses which digits of the packed time are
     * shown.
     */
    private long attendanceType;

    private TextView monthYearText;
    private View prevMonthButton;
    private View nextMonthButton;

    /**
     * Row is the week of the month; column is DAY_OF_WEEK − 1, so column 0 is Sunday.
     */
    private TextView dayViews[][];
    /**
     * Created in onPreExecute and cancelled in onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_backup);

        Toolbar attendance_toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(attendance_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 16384 = pick route, 32768 = drop route
        attendanceType = getIntent().getLongExtra("type", 16384L);
        // Any other type leaves the title unchanged, and present days then show time 0:00 because
        // temptime stays 0.
        if(attendanceType == 16384L)
            getSupportActionBar().setTitle("Route Pick Attendance");
        else if(attendanceType == 32768L)
            getSupportActionBar().setTitle("Route Drop Attendance");

        context = this;
        userSession = AttendanceStore.getInstance(context);
        // With no selected student, the grid, buttons and fetch are never set up.
        if(userSession.currentStudentId<=0) {
            return;
        }

        todayCalendar = Calendar.getInstance();
        currentYear = getYear(todayCalendar);
        int currentMonth = getMonth(todayCalendar);

        displayCalendar = Calendar.getInstance();
        month = getMonth(displayCalendar);     //0 to 11
        year = getYear(displayCalendar);

        minCalendar = Calendar.getInstance();
        // The earliest page is January of last year, matching the two years the tables can hold.
        minCalendar.set(currentYear-1, Calendar.JANUARY, 1);
        // maxCalendar is the same object as todayCalendar, not a copy.
        maxCalendar = todayCalendar;

        monthYearText = findViewById(R.id.cal_month_year);
        dayViews = new TextView[6][7];

        // Cell ids follow cal_day_<column+1>_week_<row+1>, so row 0, column 2 is cal_day_3_week_1.
        for (int i = 0; i < 6; i++)
            for(int j = 0; j < 7; j++)
                dayViews[i][j] = findViewById(getResources().getIdentifier("cal_day_" + (j + 1) + "_week_" + (i + 1), "id", context.getPackageName()));



        prevMonthButton = findViewById(R.id.cal_prev_month_button);
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back only while the page is after the minimum month; January wraps to
                // December only in the current year, the only January above the minimum.
                if( month > getMonth(minCalendar) || year > getYear(minCalendar)) {
                    if(month == 0) {
                        if(year == currentYear) {
                            year--;
                            month = 11;
                        }
                    } else {
                        month--;
                    }
                }
                refreshCalendar();
            }
        });

        nextMonthButton = findViewById(R.id.cal_next_month_button);
        // Starts dimmed because the first page is the current month, the maximum.
        nextMonthButton.setAlpha(0.4f);
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // December wraps to January only when the page is in an earlier year than the
                // current one.
                if( month < getMonth(maxCalendar) || year < getYear(maxCalendar)) {
                    if(month == 11) {
                        if(year < currentYear) {
                            year++;
                            month = 0;
                        }
                    } else {
                        month++;
                    }
                }
                refreshCalendar();
            }
        });

        // Runs on the shared thread pool rather than the default serial executor.
        new AttendanceFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public class AttendanceFetchTask extends AsyncTask<Void,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void[] objects) {
            // Network call on the background thread, for the student chosen by currentStudentId.
            return KidsSecureApi.getStudentAttendance(context,
                                            userSession.getStudent(userSession.currentStudentId).id);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                if(jsonObject.getBoolean("error")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error!");
                    builder.setMessage(jsonObject.getString("error_msg"));
                    // The listener receives this task when OK is pressed.
                    builder.setPositiveButton("OK", new BackupAttendanceDialogListener(this));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    applyResponse(jsonObject);
                }
            } catch (JSONException e) {
                // A parse error is only logged; tables already allocated by applyResponse keep
                // zeros for unread entries, and those days show as absent.
                e.printStackTrace();
            }
            // Runs after both branches, so even on error the grid is drawn.
            refreshCalendar();
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching data");
            progressDialog.show();
        }
    }

    // "data" holds [flags, times], each indexed by year % 2, month and day of month
    void applyResponse(JSONObject jsonObject) throws JSONException {
        JSONObject attResponse = jsonObject;
        // Fresh tables on each call; every month has 31 slots, so short months carry unused
        // trailing entries.
        attendanceFlags = new long[2][12][31];
        attendanceTimes = new long[2][12][31];
        JSONArray response = attResponse.getJSONArray("data");
        // Element 0 is the flags list and element 1 the times list, despite the variable names.
        JSONArray evenFlags = response.getJSONArray(0);
        JSONArray oddFlags = response.getJSONArray(1);
        // currentYear % 2 and (currentYear − 1) % 2 are 0 and 1 in some order, so both slots get
        // filled.
        JSONArray thisEvenTimes = evenFlags.getJSONArray(currentYear%2);
        JSONArray prevEvenTimes = evenFlags.getJSONArray((currentYear-1)%2);
        JSONArray thisOddTimes = oddFlags.getJSONArray(currentYear%2);
        JSONArray prevOddTimes = oddFlags.getJSONArray((currentYear-1)%2);
        for(int i = 0; i < 12; i++) {
            JSONArray prevEvenFlag = prevEvenTimes.getJSONArray(i);
            JSONArray prevOddFlag = prevOddTimes.getJSONArray(i);
            JSONArray thisEvenFlag = thisEvenTimes.getJSONArray(i);
            JSONArray thisOddFlag = thisOddTimes.getJSONArray(i);
            // Each month list needs at least 31 entries and each year list 12 months, or
            // getJSONArray/getLong throws.
            for(int j = 0; j < 31; j++) {
                attendanceFlags[(currentYear)%2][i][j] = thisEvenFlag.getLong(j);
                attendanceTimes[(currentYear)%2][i][j] = thisOddFlag.getLong(j);
                attendanceFlags[(currentYear-1)%2][i][j] = prevEvenFlag.getLong(j);
                attendanceTimes[(currentYear-1)%2][i][j] = prevOddFlag.getLong(j);
            }
        }

    }

    private void refreshCalendar() {

        // Day is set to 1 first so switching month from a 31st can't roll into the following
        // month.
        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        displayCalendar.set(Calendar.YEAR, year);
        displayCalendar.set(Calendar.MONTH, month);

        if(getYear(displayCalendar) == getYear(minCalendar) && getMonth(displayCalendar) == getMonth(minCalendar)) {
            prevMonthButton.setAlpha(0.4f);
            nextMonthButton.setAlpha(1.0f);
        } else if(getYear(displayCalendar) == getYear(maxCalendar) && getMonth(displayCalendar) == getMonth(maxCalendar)) {
            prevMonthButton.setAlpha(1.0f);
            nextMonthButton.setAlpha(0.4f);
        } else {
            prevMonthButton.setAlpha(1.0f);
            nextMonthButton.setAlpha(1.0f);
        }

        // getMonths() is indexed by the 0-based month, so month 2 gives the locale's third month
        // name.
        monthYearText.setText(String.valueOf(new DateFormatSymbols().getMonths()[month]+", "+year));

        int yy = getYear(displayCalendar);
        int mm = getMonth(displayCalendar);
        Calendar temp = Calendar.getInstance();
        temp.set(yy, mm, 1);
        // firstDay runs 1 (Sunday) to 7 (Saturday); row 0 starts at column firstDay − 1.
        int firstDay = temp.get(Calendar.DAY_OF_WEEK);

        int day = 1;
        // For a month starting Wednesday (firstDay 4), row 0 places days 1–4 and rows 1–3 place
        // 5–25, leaving day at 26.
        day = fillWeekRow(0,firstDay-1,7,day,yy,mm);
        day = fillWeekRow(1,0,7,day,yy,mm);
        day = fillWeekRow(2,0,7,day,yy,mm);
        day = fillWeekRow(3,0,7,day,yy,mm);
        // days of the month still to be placed in the last two rows
        int remainingDays = 1 + (displayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) - day);
        // Continuing the example for a 31-day month: remainingDays is 1 + 31 − 26 = 6, row 4
        // places 26–31, then row 5 gets zero cells and is blanked.
        day = fillWeekRow(4,0,(remainingDays>7)?7:remainingDays,day,yy,mm);
        remainingDays -= 7;
        fillWeekRow(5,0,(remainingDays>0)?remainingDays:0,day,yy,mm);
    }

    /**
     * Fills columns firstDay to lastDay − 1 with consecutive days from currentDay, blanks the
     * rest, and returns the next day number; year and month here hide the fields.
     */
    private int fillWeekRow(int week, int firstDay, int lastDay, int currentDay, int year, int month) {
        for(int i = 0; i < firstDay; i++) {
            dayViews[week][i].setText("");
        }
        int textColor;
        String displayText;
        for(int i = firstDay; i < lastDay; i++) {
            // Days after today in the current month show grey with no status.
            if(year==getYear(todayCalendar) && month==getMonth(todayCalendar) && currentDay > todayCalendar.get(Calendar.DAY_OF_MONTH)) {
                textColor = Color.GRAY;
                displayText = currentDay + "\n";
            } else {
                // Masking leaves zero or attendanceType itself; since the pick and drop values
                // exceed any four-digit year, this passes exactly when that bit is set.
                if( attendanceFlags != null && (attendanceFlags[year%2][month][currentDay-1]&attendanceType) > year) {
                    textColor = Color.GREEN;
                    // times are encoded as HHMM: pick in the low four digits, drop in the next four
                    long temptime = 0L;
                    if (attendanceType == 16384L) {
                        // For a packed time 12340815, pick reads 0815 and drop reads 1234.
                        temptime = attendanceTimes[year%2][month][currentDay-1]%10000L;
                    } else if (attendanceType == 32768L) {
                        temptime = (attendanceTimes[year%2][month][currentDay-1]%100000000L)/10000L;
                    }
                    // 815 becomes "8:15"; minutes are zero-padded, hours are not.
                    displayText = currentDay + " P\n" + (temptime / 100L) + ":" + String.format("%02d", temptime % 100L);
                } else {
                    textColor = Color.RED;
                    displayText = currentDay + " A\n";
                }
            }
            dayViews[week][i].setText(displayText);
            dayViews[week][i].setTextColor(textColor);

            // Advances only over filled cells, so the next row continues the numbering.
            currentDay++;
        }
        for(int i = lastDay; i < 7; i++) {
            dayViews[week][i].setText("");
        }
        return currentDay;
    }

    @SuppressWarnings("MagicConstant")
    private int getMonth(Calendar cal) {
        return cal.get(Calendar.MONTH);
    }

    @SuppressWarnings("MagicConstant")
    private int getYear(Calendar cal) {
        return cal.get(Calendar.YEAR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar Up button closes the screen; other items go to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
