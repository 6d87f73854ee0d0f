/*
 * Lets an attendant pick one of their routes and a stop, choose boarding or deboarding, and then
 * opens MarkAttendanceActivity with those choices. onCreate wires the controls and starts
 * RoutesTask, which fetches the routes and their stops in the background and fills routes;
 * selectRoute uses the chosen route's pickup and drop time windows to set attendanceType and
 * attendanceState, and refreshState shows the controls that match that state. The selection fields
 * and attendanceState are public and shared by the click handlers, selectRoute and the tasks.
 * Logout runs LogoutTask, which clears the shared AttendanceStore and returns to the login screen
 * on success.
 */
package com.peltetro.kidssecure.attendant.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.attendance.listeners.MainActivityChoiceListener;
import app.attendance.listeners.MainActivityConfirmListener;
import app.attendance.listeners.MainActivityEmptyListener;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;
import app.common.model.MapMarker;

import com.google.android.gms.maps.model.LatLng;
import com.peltetro.kidssecure.R;
import com.peltetro.kidssecure.common.activities.LoginActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null until RoutesTask parses a successful response; it then holds the routes in server
     * order, and dialog positions index straight into it.
     */
    public ArrayList<Route> routes;

    /**
     * -1 means nothing chosen yet; the stop handler ignores clicks while selectedRouteIndex is
     * negative.
     */
    public int selectedRouteIndex = -1;
    public int selectedStopIndex = -1;

    /**
     * Set by selectRoute: 16384 inside the pickup window, 32768 inside the drop window, -1 when
     * neither window is open.
     */
    public long attendanceType = -1;
    /**
     * 1 for board, 2 for deboard, -1 when unset; passed on to MarkAttendanceActivity.
     */
    public int attendanceSubtype = -1;
    /**
     * Drives refreshState: 0 shows nothing, 1 shows the out-of-time message, 2 shows the stop
     * card, 3 adds the board and deboard choice, and 4 adds the mark button.
     */
    public int attendanceState = 0;

    public ImageButton markButton;
    public ImageView errorImage;
    public TextView errorText;
    public TextView routeText;
    public TextView stopText;
    public CardView stopCard;
    public View choiceWrapper;
    public View errorWrapper;

    public Context context;
    public ProgressDialog progressDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.attendant_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_attendant_logout:
                // The logout request only starts after the user confirms; "No" just closes the
                // dialog.
                new AlertDialog.Builder(context).setTitle("Confirm!").setMessage("Are you sure want to logout?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new MainActivity.LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton("No", null).create().show();

                return  true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendant_activity_main);

        context = this;
        progressDialog = new ProgressDialog(context);

        findViewById(R.id.attendant_select_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MainActivity ctx = MainActivity.this;

                // Dialog items follow the order of routes, so the position chosen in the dialog is
                // a valid index into routes.
                String[] items = new String[ctx.routes.size()];
                for (int index = 0; index < ctx.routes.size(); ++index)
                    items[index] = ctx.routes.get(index).routeNumber;

                new AlertDialog.Builder(ctx.context).setTitle("Select Route").setItems(items, new MainActivityConfirmListener(MainActivity.this)).setNegativeButton("Cancel", null).create().show();
            }
        });
        routeText = findViewById(R.id.attendant_select_route_text);
        stopText = findViewById(R.id.attendant_select_stop_text);
        findViewById(R.id.attendant_select_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No route chosen yet, so there are no stops to list.
                if (selectedRouteIndex < 0)
                    return;

                Route route = routes.get(selectedRouteIndex);

                String[] items = new String[route.stops.size()];
                for (int index = 0; index < route.stops.size(); ++index)
                    items[index] = route.stops.get(index).name;

                new AlertDialog.Builder(context).setTitle("Select Stop").setItems(items, new MainActivityChoiceListener(MainActivity.this, items)).setNegativeButton("Cancel", null).create().show();
            }
        });
        stopCard = findViewById(R.id.attendant_select_stop);
        choiceWrapper= findViewById(R.id.attendant_choice_bu_wrapper);
        errorWrapper = findViewById(R.id.attendant_error_wrapper);
        errorImage = findViewById(R.id.attendant_error_image);
        errorText = findViewById(R.id.attendant_error_text);
        markButton = findViewById(R.id.attendant_mark_button);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only visible in state 4, reached by tapping a board or deboard
                // card, which are shown only from state 3 on, so both indices are expected to be
                // set here.
                Intent intent = new Intent(context, MarkAttendanceActivity.class);

                Route route = routes.get(selectedRouteIndex);
                MapMarker stop = route.stops.get(selectedStopIndex);

                intent.putExtra("attendance_type", attendanceType);
                intent.putExtra("attendance_subtype", attendanceSubtype);
                intent.putExtra("route_id", route.routeId);
                intent.putExtra("route_number", route.routeNumber);
                intent.putExtra("stop_id", stop.code);
                intent.putExtra("stop_name", stop.name);

                startActivity(intent);
            }
        });

        final CardView choiceBoard = findViewById(R.id.attendant_choice_board);
        final CardView choiceDeboard = findViewById(R.id.attendant_choice_deboard);
        choiceBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped card turns green and the other white, so exactly one shows as
                // selected.
                choiceBoard.setCardBackgroundColor(Color.GREEN);
                choiceDeboard.setCardBackgroundColor(Color.WHITE);
                attendanceSubtype = 1; // board
                attendanceState = 4;
                refreshState();
            }
        });
        choiceDeboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDeboard.setCardBackgroundColor(Color.GREEN);
                choiceBoard.setCardBackgroundColor(Color.WHITE);
                attendanceSubtype = 2; // deboard
                attendanceState = 4;
                refreshState();
            }
        });

        // Stays up until RoutesTask.onPostExecute cancels it.
        progressDialog.setMessage("Initializing");
        progressDialog.show();

        new MainActivity.RoutesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides every optional control first, so moving to a lower state also removes the controls of
     * a higher one.
     */
    public final void refreshState(){
        stopCard.setVisibility(View.GONE);
        choiceWrapper.setVisibility(View.GONE);
        errorWrapper.setVisibility(View.GONE);
        markButton.setVisibility(View.GONE);
        // each later state also shows the controls of the earlier ones
        switch(attendanceState){
            case 1:
                errorImage.setImageResource(R.drawable.ic_out_of_time);
                errorText.setText(R.string.no_route_time);
                errorWrapper.setVisibility(View.VISIBLE);
                break;
            case 4:
                markButton.setVisibility(View.VISIBLE);
            case 3:
                choiceWrapper.setVisibility(View.VISIBLE);
            case 2:
                stopCard.setVisibility(View.VISIBLE);
                break;
            // State 0 and unknown values leave everything hidden.
            case 0:
            default:
        }
    }

    /**
     * Expects "HH:MM:SS" with two-digit fields at fixed positions: for "07:45:00" this returns 7,
     * parseMinute 45 and parseSecond 0. A shorter string throws StringIndexOutOfBoundsException
     * and a non-digit field throws NumberFormatException.
     */
    public int parseHour(String time) {
        return Integer.parseInt(time.substring(0, 2));
    }

    public int parseMinute(String time) {
        return Integer.parseInt(time.substring(3, 5));
    }

    public int parseSecond(String time) {
        return Integer.parseInt(time.substring(6, 8));
    }

    /**
     * Converts the device clock to seconds since midnight in the route's zone, with zOffset that
     * zone's offset from UTC in minutes, and tests it against the window. Example with zOffset 330
     * at 10:00:00 on the device: 36000 - 19800 + 19800 + 86400 = 122400, and 122400 % 86400 =
     * 36000.
     */
    public final boolean isWithinWindow(String startTime, String endTime, int zOffset){
        Calendar calendar = Calendar.getInstance();

        //adjust device current time
        int timeNow = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND);
        timeNow -= 19800; //offet IST->UTC
        timeNow += zOffset * 60; // offset UTC->Local
        timeNow += 86400; //ensure if seconds offset is negative, then offset with positive seconds
        timeNow %= 86400;//ensure its still within a day

        int startSeconds = parseHour(startTime) * 3600 + parseMinute(startTime) * 60 + parseSecond(startTime);

        int endSeconds = parseHour(endTime) * 3600 + parseMinute(endTime) * 60 + parseSecond(endTime);

        // The window includes both of its ends. When start > end it crosses midnight.
        if((startSeconds <= endSeconds && startSeconds <= timeNow && timeNow <= endSeconds) || (startSeconds > endSeconds && (timeNow >= startSeconds || timeNow <= endSeconds))){
            return true;
        }
        return false;

    }

    /**
     * One route as parsed from the routes response; the four times are "HH:MM:SS" strings for
     * isWithinWindow, and zOffset is in minutes.
     */
    public class Route {
        public int routeId;
        public String routeNumber;
        public String pickupStart;
        public String pickupEnd;
        public String dropStart;
        public String dropEnd;
        public int zOffset;
        public ArrayList<MapMarker> stops;

        public Route(int routeId, String routeNumber, String pickupStart, String pickupEnd, String dropStart, String dropEnd,int zOffset, ArrayList<MapMarker> stops){
            this.routeId = routeId;
            this.routeNumber = routeNumber;
            this.pickupStart = pickupStart;
            this.pickupEnd = pickupEnd;
            this.dropStart = dropStart;
            this.dropEnd = dropEnd;
            this.zOffset = zOffset;
            this.stops = stops;
        }
    }

    /**
     * Pickup is tested first, so when the two windows overlap, pickup wins. Outside both windows,
     * type and subtype are reset and state 1 shows the out-of-time message; in every case
     * refreshState then updates the views.
     */
    public static void selectRoute(MainActivity ctx, int index) {
        Route route = ctx.routes.get(index);

        ctx.selectedRouteIndex = index;
        ctx.routeText.setText(route.routeNumber);

        if(ctx.isWithinWindow(route.pickupStart, route.pickupEnd, route.zOffset)){
            ctx.attendanceType = 16384L; // pickup
            ctx.attendanceState = 2;
        }else if(!ctx.isWithinWindow(route.dropStart, route.dropEnd, route.zOffset)){
            ctx.attendanceType = -1;
            ctx.attendanceSubtype = -1;
            ctx.attendanceState = 1;
        }else{
            ctx.attendanceType = 32768L; // drop
            ctx.attendanceState = 2;
        }

        ctx.refreshState();
    }

    public class RoutesTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        public JSONObject doInBackground(Void... voids) {
            // Non-200, non-JSON and unreadable responses are replaced with objects that carry no
            // "error" key. In onPostExecute, getBoolean then throws JSONException, which ends in the
            // no-route view.
            JSONObject responseObject = KidsSecureApi.sendRequest(context, "https://api.example", "/json/attendant/routesstops/", "GET", null);
            JSONObject finalResponseObject = new JSONObject();
            try {
                int responseCode = responseObject.getInt("response_code");
                if (responseCode == 200) {
                    String contentType;
                    contentType = responseObject.getString("content_type");
                    if (contentType.contains("json"))
                        finalResponseObject = new JSONObject(responseObject.getString("response"));
                    else {
                        finalResponseObject = new JSONObject();
                        finalResponseObject.put("response_code", "NOT_OK");
                        finalResponseObject.put("error_msg", "Invalid data received");
                    }
                } else {
                    finalResponseObject = new JSONObject();
                    finalResponseObject.put("response_code", "NOT_OK");
                    finalResponseObject.put("error_msg", "Internal error: " + responseObject.getString("response"));
                }


            } catch (JSONException e) {
                // A JSONException returns whatever finalResponseObject held at that moment: for a
                // 200 JSON reply whose body does not parse, that is still the empty object made
                // above.
                e.printStackTrace();
            }
            return finalResponseObject;
        }

        @Override
        public void onPostExecute(JSONObject jsonObject) {
            try {
                // Expected shape: {"error": false, "data": [{"id", "number", "pickup_start",
                // "pickup_end", "drop_start", "drop_end", "z_offset", "stops": [{"fenceId",
                // "fenceName", "center": {"lat", "lng"}, "radius"}]}]}. With "error" true, routes
                // is left as it was.
                if(!jsonObject.getBoolean("error"))
                {
                    JSONObject route, stop, center;
                    JSONArray routes, stops;

                    routes = jsonObject.getJSONArray("data");
                    // The list is replaced before parsing, so a JSONException part way through
                    // keeps the routes completed before the bad entry, and those are still
                    // offered.
                    MainActivity.this.routes = new ArrayList<>();
                    for(int routeIndex = 0; routeIndex < routes.length(); ++routeIndex){
                        route = routes.getJSONObject(routeIndex);
                        stops = route.getJSONArray("stops");
                        ArrayList<MapMarker> markers = new ArrayList<>();
                        for(int stopIndex = 0; stopIndex < stops.length(); ++stopIndex){
                            stop = stops.getJSONObject(stopIndex);
                            center = stop.getJSONObject("center");
                            markers.add(new MapMarker(stop.getInt("fenceId"),
                                    stop.getString("fenceName"),
                                    new LatLng(center.getDouble("lat"),
                                            center.getDouble("lng")),
                                            stop.getDouble("radius")));
                        }
                        MainActivity.this.routes.add(new Route(route.getInt("id"), route.getString("number"), route.getString("pickup_start"), route.getString("pickup_end"), route.getString("drop_start"), route.getString("drop_end"), route.getInt("z_offset"), markers));
                    }
                }
            } catch (JSONException jse) {
                jse.printStackTrace();
            }

            if (MainActivity.this.routes != null && MainActivity.this.routes.size() > 0) {
                MainActivity.this.errorWrapper.setVisibility(View.GONE);
                MainActivity.this.findViewById(R.id.attendant_selection_wrapper).setVisibility(View.VISIBLE);
                // With a single route there is nothing to choose, so it is selected at once, which
                // also checks its time windows.
                if(MainActivity.this.routes.size() == 1)
                    MainActivity.selectRoute(MainActivity.this, 0);
            } else {
                MainActivity.this.errorImage.setImageResource(R.drawable.ic_idle_person);
                MainActivity.this.errorText.setText(R.string.attendant_no_route_text);
                MainActivity.this.errorWrapper.setVisibility(View.VISIBLE);
                MainActivity.this.findViewById(R.id.attendant_selection_wrapper).setVisibility(View.GONE);

            }

            // Runs on both paths, closing the "Initializing" dialog.
            progressDialog.cancel();
        }
    }

    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This task's own dialog, separate from the activity's progressDialog.
         */
        public ProgressDialog progressDialog;

        /**
         * Set only in the catch block, so a non-200 reply, a non-JSON reply or a result other than
         * "SUCCESS" returns false with this still null.
         */
        public String errorMessage = null;


        @Override
        public Boolean doInBackground(Void... steps) {
            JSONObject responseObject = KidsSecureApi.sendRequest(context, "https://api.example", "/json/logout/", "GET", null);
            try {
                int responseCode = responseObject.getInt("response_code");
                if (responseCode == 200) {
                    String contentType;
                    contentType = responseObject.getString("content_type");
                    if (contentType.contains("json")) {
                        JSONObject innerResponseObject = new JSONObject(responseObject.getString("response"));
                        String result = innerResponseObject.getString("result");
                        if (result.equals("SUCCESS")) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "User cannot be logged out! " + e.getMessage();
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Logging out");
            // Not cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();


            if (success) {
                // The next user's data is fetched into a new store
                AttendanceStore.instance = null;
                startActivity(new Intent(context, LoginActivity.class));
                // Finishing removes this screen from the back stack, so Back from the login screen
                // does not return to it.
                MainActivity.this.finish();
            } else {
                new AlertDialog.Builder(context).setTitle("Error").setMessage(errorMessage).setPositiveButton("OK", new MainActivityEmptyListener(this)).create().show();
            }
        }
    }
}
