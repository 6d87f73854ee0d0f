/*
 * Runs one attendance session for a route: it loads the route's students in the background,
 * restores marks saved earlier the same day, lets the attendant mark students by tapping rows or
 * scanning NFC cards, and uploads the changes. markedState holds each student's current mark and
 * studentAttendance the mark as loaded or last confirmed by the server, both indexed by position
 * in studentStore.getStudentIds(); the adapter's indices list maps visible rows to those
 * positions. LoadAttendanceTask must finish before the list exists and scans can find anyone, and
 * SaveAttendanceTask sends only the difference between the two arrays. Marks are also kept in
 * SharedPreferences with a per-route timestamp.
 */
package com.peltetro.kidssecure.attendant.activities;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.attendance.listeners.MarkAttendanceEmptyListener;
import app.attendance.adapters.StudentAttendanceAdapter;
import app.common.touch.RecyclerTouchListener;
import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;
import app.common.model.Student;

import com.peltetro.kidssecure.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkAttendanceActivity extends AppCompatActivity {

    public Context context;
    /**
     * Per-user file holding the saved marks and timestamps, opened in onCreate under the name of
     * the username stored in the shared RURKidsSecure file.
     */
    public SharedPreferences preferences;
    public NfcAdapter nfcAdapter;
    public PendingIntent pendingIntent;
    /**
     * Handed with techLists to foreground dispatch in onResume; both stay null when the device has
     * no NFC adapter.
     */
    public IntentFilter[] intentFilters;
    public String[][] techLists;
    public ProgressDialog progressDialog;
    public StudentAttendanceAdapter attendanceAdapter;
    public RecyclerView studentsList;
    public AttendanceStore studentStore;
    // 0: not marked, 1: marked present, 2: saved as present
    public int[] markedState = new int[0];
    /**
     * Marks as read from preferences at load, or set to 2 after a confirmed save; comparing it
     * with markedState decides who is sent as present or absent. It stays null until a load finds
     * students.
     */
    public int[] studentAttendance;
    public ImageView successImage, failureImage;
    /**
     * Read from the intent; the load task titles 16384 as Pickup and 32768 as Drop, and the value
     * is cast to int for the upload.
     */
    public long attendanceType;
    public int attendanceSubtype;
    public String routeNumber;
    public String stopName;
    /**
     * Both ids default to -1 when the intent lacks them; routeId is part of the timestamp key, and
     * both are sent with the upload.
     */
    public int routeId = -1;
    public int stopId = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendant_activity_mark_attendance);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        // One 64dp success icon and one failure icon are built once and reused by every result
        // dialog, so each is detached from any earlier dialog before setView, since a view that
        // already has a parent cannot be added again.
        int iconSize = KidsSecureApi.dpToPx(context, 64);
        successImage = new ImageView(context);
        successImage.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        successImage.setImageResource(R.drawable.ic_success);

        failureImage = new ImageView(context);
        failureImage.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        failureImage.setImageResource(R.drawable.ic_failure);

        SharedPreferences defaultPrefs = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);
        preferences = context.getSharedPreferences(defaultPrefs.getString("username", ""), Context.MODE_PRIVATE);
        studentStore = AttendanceStore.getInstance(context);

        // Missing numeric extras read as -1 and missing strings as null.
        Intent lastIntent = getIntent();
        attendanceType = lastIntent.getLongExtra("attendance_type", -1);
        attendanceSubtype = lastIntent.getIntExtra("attendance_subtype", -1);
        routeId = lastIntent.getIntExtra("route_id", -1);
        routeNumber = lastIntent.getStringExtra("route_number");
        stopId = lastIntent.getIntExtra("stop_id", -1);
        stopName = lastIntent.getStringExtra("stop_name");

        studentsList = findViewById(R.id.attendance_students_list);

        EditText searchText = findViewById(R.id.attendant_mark_attendance_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Holds positions in studentIds, not student ids, because the adapter's indices
                // are positions.
                ArrayList<Integer> searchResult = new ArrayList<>();
                int textLength = text.length();

                ArrayList<Integer> studentIds = studentStore.getStudentIds();

                for(int i = 0; i < studentIds.size(); ++i) {
                    Student student = studentStore.students.get(studentIds.get(i));
                    // Case-insensitive substring match on the name; an empty search matches every
                    // stored student and so restores the full list, while ids with no entry in
                    // studentStore.students are never shown.
                    if(student != null)
                        if(textLength <= student.name.length() && student.name.toLowerCase().contains(text.toLowerCase()))
                            searchResult.add(i);
                }

                // Typing before the load task has built the adapter changes nothing, and that text
                // is not applied once the list appears.
                if(attendanceAdapter != null) {
                    attendanceAdapter.indices = searchResult;
                    attendanceAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.attendance_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new upload; the task takes its copy of markedState when it
                // runs.
                new SaveAttendanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Initialize NFC.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Without an adapter, pendingIntent, intentFilters and techLists stay null and onResume
        // and onPause skip dispatch, so only tapping rows marks students.
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers each scanned tag to this running activity through onNewIntent
            // instead of starting a new one.
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MarkAttendanceActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            try {
                intentFilters = new IntentFilter[] {
                        new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                };
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each inner array names one technology, and a tag matches when it has every tech of
            // any one inner array, so a tag offering any of these nine is dispatched here.
            techLists = new String[][] {
                    new String[] { IsoDep.class.getName() },
                    new String[] { NfcA.class.getName() },
                    new String[] { NfcB.class.getName() },
                    new String[] { NfcF.class.getName() },
                    new String[] { NfcV.class.getName() },
                    new String[] { Ndef.class.getName() },
                    new String[] { NdefFormatable.class.getName() },
                    new String[] { MifareClassic.class.getName() },
                    new String[] { MifareUltralight.class.getName() } };
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("NFC Not Supported");
            builder.setMessage("NFC is not present in phone. You will have to mark the attendance manually.");
            builder.setPositiveButton("OK", null);
            // The icon must leave this dialog on dismiss so that later scan dialogs can take it.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((ViewGroup)failureImage.getParent()).removeView(failureImage);
                }
            });
            builder.setView(failureImage);
            builder.create().show();
        }

        // Stays up until LoadAttendanceTask.onPostExecute cancels it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Initializing");
        progressDialog.show();

        new LoadAttendanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Only the three NFC actions are handled here; any other intent goes to the default
        // handling.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] id = tag.getId();

            // Card number is the tag id read as a big-endian number
            long cardNumber = 0;
            // Bytes are shifted in most significant first, and the & 0xFF stops a negative byte
            // from sign-extending over the bits already collected. Example: id {0x04, 0xA1} gives
            // 0x04 << 8 | 0xA1 = 1185. A long keeps only the last eight bytes of a longer id.
            for (int byt : id) {
                cardNumber <<= 8;
                cardNumber |= byt & 0xFF;
            }

            // The card number must equal a key of studentsByTagId; null means the card belongs to
            // no student in the store.
            Student selected = studentStore.studentsByTagId.get(cardNumber);
            Dialog dialog;

            if(selected != null) {
                ArrayList<Integer> studentIds = studentStore.getStudentIds();
                int studentPosition = -1, newPosition = -1;
                // Only rows in the current search result are checked, so a student hidden by the
                // search text, or scanned before the list is set up, gets "not in the list".
                // studentPosition indexes studentIds and markedState, while newPosition is the row
                // in the adapter.
                for (int i = 0; attendanceAdapter != null && i < attendanceAdapter.indices.size(); ++i) {
                    studentPosition = attendanceAdapter.indices.get(i);
                    if (selected.id == studentIds.get(studentPosition)) {
                        newPosition = i;
                        break;
                    }
                }

                // newPosition is at least 0 only when the scanned student is one of the visible
                // rows.
                if (newPosition >= 0) {
                    // A scan only raises 0 to 1; a student already marked or saved keeps that
                    // state, so scanning the same card twice never unmarks.
                    if(markedState[studentPosition] < 1)
                        markedState[studentPosition] = 1;
                    if (attendanceAdapter != null)
                        attendanceAdapter.notifyItemChanged(newPosition);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Attendance Marked!");
                    builder.setMessage(selected.name + "'s attendance is updated.");
                    builder.setPositiveButton("OK", null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            detach(successImage);
                        }
                    });
                    // The success icon may still sit in an earlier result dialog that is open, so
                    // it is pulled out first.
                    detach(successImage);
                    builder.setView(successImage);
                    dialog = builder.create();
                    dialog.show();

                    // Row 0 is not scrolled to.
                    if (newPosition > 0)
                        studentsList.scrollToPosition(newPosition);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Not Found!");
                    builder.setMessage(selected.name + " is not in the list.");
                    builder.setPositiveButton("OK", null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            detach(failureImage);
                        }
                    });
                    detach(failureImage);
                    builder.setView(failureImage);
                    dialog = builder.create();

                    dialog.show();
                }
            } else {
                // Reached when the card number has no entry in studentsByTagId.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Invalid ID!");
                builder.setMessage("Card not assigned to a student.");
                builder.setPositiveButton("OK", null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        detach(failureImage);
                    }
                });
                detach(failureImage);
                builder.setView(failureImage);
                dialog = builder.create();

                dialog.show();
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch is only allowed while the activity is resumed, so it is turned off
        // here and on again in onResume.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    /**
     * Clears the saved marks of every current student for this type and subtype and stamps the
     * time now, so a reload the same day reads each of them as 0. Does nothing when preferences is
     * null. The student keys hold no route id, so they are shared by every route with the same
     * type and subtype.
     */
    public void resetSavedAttendance() {
        if(preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        // Remove the saved states of this route's students for this attendance type and subtype
        for(int studentId : studentStore.getStudentIds())
            editor.remove("att_student_" + attendanceType + "_" + attendanceSubtype + "_" + studentId);
        // Unlike the student keys, the timestamp key includes routeId; stamping now makes a reload
        // today take the restore branch and read the cleared keys.
        editor.putLong("att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Takes a dialog image out of the dialog that holds it, if one does: a card dialog still open
     * gives its image up to the next card's dialog.
     */
    static void detach(View image) {
        if (image.getParent() != null)
            ((ViewGroup) image.getParent()).removeView(image);
    }

    /**
     * Runs syncRouteStudents off the main thread, then on the main thread sets the title, builds
     * markedState and studentAttendance and creates the list.
     */
    public class LoadAttendanceTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            KidsSecureApi.syncRouteStudents(context, routeId);

            return null;
        }

        @Override
        public void onPostExecute(Void returnObject) {
            // Subtype 1 gives Boarding and 2 Deboarding; any other value leaves the word out.
            String attendanceSubtypeStr = "";
            if(attendanceSubtype == 1)
                attendanceSubtypeStr = "Boarding";
            else if(attendanceSubtype == 2)
                attendanceSubtypeStr = "Deboarding";

            // Example: stopName "Gate", routeNumber "7", type 16384 and subtype 1 give "Gate(7)
            // Pickup Boarding Attendance"; a type other than 16384 or 32768 leaves the title
            // empty.
            String title = "";
            if(attendanceType == 16384L) {
                title = stopName + "(" + routeNumber + ") Pickup " + attendanceSubtypeStr + " Attendance";
            } else if(attendanceType == 32768L) {
                title = stopName + "(" + routeNumber + ") Drop " + attendanceSubtypeStr + " Attendance";
            }

            getSupportActionBar().setTitle(title);

            // With no students, the list is never set up and markedState stays empty.
            if(studentStore.getStudentIds().size() > 0) {
                ArrayList<Integer> studentIds = studentStore.getStudentIds();
                // Both arrays get one slot per student id in getStudentIds() order; preference
                // keys, rows and uploads all use these positions.
                markedState = new int[studentIds.size()];
                studentAttendance = new int[studentIds.size()];
                // With no stored timestamp the default 0 falls on another day, so a first run
                // clears and restamps instead of restoring.
                long timestamp = preferences.getLong("att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype, 0);
                Calendar previousTimestamp = Calendar.getInstance();
                previousTimestamp.setTimeInMillis(timestamp);
                Calendar now = Calendar.getInstance();

                // Saved states are only reused on the same day
                if(previousTimestamp.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && previousTimestamp.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && previousTimestamp.get(Calendar.DATE) == now.get(Calendar.DATE)) {
                    // Restored marks fill both arrays alike, so a student read back as 2 counts as
                    // already sent, while one read back as 1 is sent as present on the next save.
                    for (int i = 0; i < studentIds.size(); ++i) {
                        markedState[i] = preferences.getInt("att_student_" + attendanceType + "_" + attendanceSubtype + "_" + studentIds.get(i), 0);
                        studentAttendance[i] = markedState[i];
                    }
                } else {
                    // On any other day both arrays stay all 0 and the stored marks are removed.
                    resetSavedAttendance();
                }

                // Called only here, after markedState and studentAttendance exist, because the
                // adapter and the tap handler index into them.
                setupStudentList();
            }

            progressDialog.cancel();
        }
    }

    /**
     * Builds and uploads the present and absent id lists on a worker thread, then shows the result
     * in a dialog and, on success, promotes the sent marks to 2.
     */
    public class SaveAttendanceTask extends AsyncTask<Void, Void, JSONObject> {

        public JSONArray present = new JSONArray();
        public JSONArray absent = new JSONArray();
        /**
         * Its own dialog, separate from the activity's loading dialog; shown in onPreExecute and
         * cancelled after the result dialog appears.
         */
        public ProgressDialog progressDialog;
        // The marks as they were when the upload was built; cards scanned later wait for the next save.
        public int[] sentState;

        @Override
        public JSONObject doInBackground(Void... voids) {
            ArrayList<Integer> studentIds = studentStore.getStudentIds();
            // clone() copies the array, so taps or scans during the upload change markedState but
            // not what this task treats as sent.
            sentState = markedState.clone();

            SharedPreferences.Editor edit = preferences.edit();
            for(int i = 0; i < markedState.length; ++i) {
                // Only changes are sent. Example: markedState {1,0,2} with studentAttendance
                // {0,2,2} sends the first id as present, the second, saved earlier and now
                // unmarked, as absent, and nothing for the third.
                if(sentState[i] >= 1) {
                    if(studentAttendance[i] < 2) {
                        present.put(studentIds.get(i));
                    }
                } else if(studentAttendance[i] == 2) {
                    absent.put(studentIds.get(i));
                }
                // Every row's current mark is stored before the server answers, so a reload the
                // same day restores the marks even if the upload fails.
                edit.putInt("att_student_" + attendanceType + "_" + attendanceSubtype + "_" + studentIds.get(i), markedState[i]);
            }
            edit.putLong("att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype, System.currentTimeMillis());
            edit.apply();

            JSONObject returnObject = null;
            // With no students no request is made, and a local error object is returned so
            // onPostExecute still has a message to show.
            if(studentIds.size() > 0)
                returnObject = KidsSecureApi.setRouteAttendance(context, present, absent, routeId, attendanceSubtype, (int) attendanceType, stopId);
            else {
                try {
                    returnObject = new JSONObject("{\"error\": true, \"error_msg\": \"Nothing to save\"}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return returnObject;
        }

        @Override
        public void onPostExecute(JSONObject returnObject) {
            super.onPostExecute(returnObject);

            String returnStr = "Unknown error";
            String title = "Error!";

            try {
                // A reply with responseSet carries two JSON strings, responseSet and
                // responseUnset, each with its own error flag, and both must be false for success;
                // a reply without it is read as a plain error with error_msg.
                if(returnObject.has("responseSet")) {
                    JSONObject responseSet = new JSONObject(returnObject.getString("responseSet"));
                    JSONObject responseUnset = new JSONObject(returnObject.getString("responseUnset"));

                    // responseSet's error is checked first; responseUnset's message is shown only
                    // when responseSet reported none.
                    if (!responseSet.getBoolean("error")) {
                        if (!responseUnset.getBoolean("error")) {
                            title = "Success!";
                            returnStr = "Successfully saved";

                            SharedPreferences.Editor editor = preferences.edit();
                            ArrayList<Integer> studentIds = studentStore.getStudentIds();

                            // After both server responses report no error, every row sent as
                            // present becomes 2 in both arrays (markedState only while it is
                            // still marked), so the next save will not resend it as present.
                            for(int i = 0; i < markedState.length; ++i) {
                                // A row unmarked while the upload ran gets studentAttendance 2 but
                                // keeps markedState 0, so the next save sends it as absent.
                                if(sentState[i] >= 1) {
                                    studentAttendance[i] = 2;
                                    if(markedState[i] >= 1)
                                        markedState[i] = 2;
                                }
                                // Stored marks come from markedState, so a card scanned during the
                                // upload is stored as 1 and still counts as unsent.
                                editor.putInt("att_student_" + attendanceType + "_" + attendanceSubtype + "_" + studentIds.get(i), markedState[i]);
                            }
                            editor.putLong("att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype, System.currentTimeMillis());
                            editor.apply();

                            // Redraws every row so that marks promoted to 2 show their new state.
                            attendanceAdapter.notifyDataSetChanged();
                        } else {
                            returnStr = responseUnset.getString("error_msg");
                        }
                    } else {
                        returnStr = responseSet.getString("error_msg");
                    }
                } else {
                    returnStr = returnObject.getString("error_msg");
                }
            } catch (JSONException e) {
                // A malformed reply keeps the "Error!" title and "Unknown error" message set
                // above.
                e.printStackTrace();
            }

            // The result dialog is shown for every outcome, success or not.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(returnStr);
            builder.setPositiveButton("OK", new MarkAttendanceEmptyListener(this));
            Dialog dialog = builder.create();

            dialog.show();

            progressDialog.cancel();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // setCancelable(false) keeps the user from dismissing it while the upload runs.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving to server");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public final void setupStudentList() {
        // Starts with every position 0 to n-1 visible; the search watcher later replaces this list
        // in the adapter.
        ArrayList<Integer> indices = new ArrayList<>();
        for(int i = 0; i < studentStore.getStudentIds().size(); ++i)
            indices.add(i);

        attendanceAdapter = new StudentAttendanceAdapter(context, indices, markedState);

        // position is the visible row and is turned into a student position through the adapter's
        // indices.
        studentsList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if(attendanceAdapter != null) {
                    int studentPosition = attendanceAdapter.indices.get(position);
                    // Tapping toggles: any mark clears to 0, and an unmarked student goes back to
                    // 2 if already saved or becomes 1 otherwise, so unmarking and re-marking a
                    // saved student sends nothing.
                    if(markedState[studentPosition] >= 1)
                        markedState[studentPosition] = 0;
                    else {
                        if(studentAttendance[studentPosition] == 2)
                            markedState[studentPosition] = 2;
                        else
                            markedState[studentPosition] = 1;
                    }
                    if (attendanceAdapter != null)
                        attendanceAdapter.notifyItemChanged(position);
                }
            }
            @Override
            public void onItemLongClick(View v, int position) { }
        }));

        studentsList.setLayoutManager(new LinearLayoutManager(context));
        studentsList.setAdapter(attendanceAdapter);
    }
}
