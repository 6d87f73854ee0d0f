/*
 * Lists the stops held on the server in a RecyclerView and lets the user delete a stop or open
 * AddEditStopActivity to add one. StopLoadTask fetches the list and turns the HTTP reply into a
 * small JSON object whose response_code is OK, AUTH or NOT_OK. Its onPostExecute stores the array
 * in stops and rebuilds the list through setupStopList, or shows a dialog. StopDeleteTask follows
 * the same pattern for one stop id and refreshes the list from the array that the delete reply
 * returns. The list loads in onCreate and again in onRestart.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.model.KidsSecureApi;
import app.common.touch.RecyclerTouchListener;
import app.ui.adapters.StopListAdapter;
import app.ui.listeners.StopDeleteAuthErrorOkListener;
import app.ui.listeners.StopDeleteErrorOkListener;
import app.ui.listeners.StopDeletedOkListener;
import app.ui.listeners.StopItemClickListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.peltetro.kidssecure.R;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageStopsActivity extends AppCompatActivity
{

    public RecyclerView stopsList;
    public StopListAdapter adapter;
    /**
     * Current stop array, replaced by each successful load or delete and read by setupStopList.
     */
    public JSONArray stops;
    public Context context;

    /**
     * Builds a new adapter and layout manager over the current stops, so the list shows the array
     * just stored; both tasks call it from onPostExecute on the main thread.
     */
    public static void setupStopList(ManageStopsActivity manageStopsActivity) {
        manageStopsActivity.adapter = new StopListAdapter(manageStopsActivity.stops);
        manageStopsActivity.stopsList.setLayoutManager(new LinearLayoutManager(manageStopsActivity.context));
        manageStopsActivity.stopsList.setAdapter(manageStopsActivity.adapter);
    }

    /**
     * Fetches the stop list in the background and returns a normalized reply, or null when none
     * could be built, for onPostExecute to turn into the list or a dialog.
     */
    public class StopLoadTask extends AsyncTask<Void, Void, JSONObject>{

        public ProgressDialog progressDialog;

        public JSONObject doInBackground(Void[] voids) {
            JSONObject stops = null;
            // The reply object holds response_code, content_type and response, which the checks
            // below read in that order.
            JSONObject result = KidsSecureApi.sendRequest(context, "https://server.example", "/json/stops/", "GET", null);
            try {
                // E.g. status 200 with a json content type and body {error:false, stops:[...]}
                // gives {response_code:"OK", stops:[...]}. An error_msg of "AUTH", matched in any
                // case, gives AUTH, and a status other than 200 gives NOT_OK with "Server error: "
                // followed by the body.
                if (result.getInt("response_code") == 200) {
                    if (result.getString("content_type").contains("json")) {
                        JSONObject body = new JSONObject(result.getString("response"));
                        if (body.getBoolean("error")) {
                            stops = new JSONObject();
                            if (body.getString("error_msg").equalsIgnoreCase("AUTH")) {
                                stops.put("response_code", "AUTH");
                            } else {
                                stops.put("response_code", "NOT_OK");
                                stops.put("error_msg", body.getString("error_msg"));
                            }
                        } else {
                            stops = new JSONObject();
                            stops.put("response_code", "OK");
                            stops.put("stops", body.getJSONArray("stops"));
                        }
                    } else {
                        stops = new JSONObject();
                        stops.put("response_code", "NOT_OK");
                        stops.put("error_msg", "Invalid data received");
                    }
                } else {
                    stops = new JSONObject();
                    stops.put("response_code", "NOT_OK");
                    stops.put("error_msg", "Server error: " + result.getString("response"));
                }
                return stops;
            }
            catch(JSONException e)
            {
                // A JSONException, such as a missing key, returns whatever was built so far, which
                // may be null.
                e.printStackTrace();
            }
            return stops;
        }

        public void onPostExecute(JSONObject jsonObject)
        {
            super.onPostExecute(jsonObject);
            // A null reply shows no dialog, but the progress dialog is still cancelled below.
            if(jsonObject != null){
                try {
                    Dialog dialog = null;
                    switch (jsonObject.getString("response_code")) {
                        case "OK": {
                            stops = jsonObject.getJSONArray("stops");
                            setupStopList(ManageStopsActivity.this);
                            break;
                        }
                        // Auth failures get a fixed message, since the server's error text is not
                        // stored for that code.
                        case "AUTH":
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle("Authentication Failed!");
                            alertDialog.setMessage("Please try closing and re-opening the app");
                            dialog = alertDialog.create();
                            break;
                        default: {
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                            errorBuilder.setTitle("Error!");
                            errorBuilder.setMessage(jsonObject.getString("error_msg"));
                            dialog = errorBuilder.create();
                        }
                    }
                    if (dialog != null) {
                        dialog.show();
                    }
                } catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
            progressDialog.cancel();
        }

        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching stops...");
            progressDialog.show();
        }
    }

    /**
     * Deletes one stop by id in the background; the progress dialog cannot be dismissed by the
     * user while it runs.
     */
    public class StopDeleteTask extends AsyncTask<Void, Void, JSONObject>{

        public ProgressDialog progressDialog;
        public int stopId;

        public JSONObject doInBackground(Void params[])
        {
            return KidsSecureApi.deleteStop(context, stopId);
        }

        public void onPostExecute(JSONObject jsonObject)
        {
            super.onPostExecute(jsonObject);
            Dialog dialog = null;
            try
            {
                if(jsonObject != null)
                {
                    String responseCode = jsonObject.getString("response_code");
                    // Turns the string code into 0 for OK, 1 for AUTH and -1 for anything else,
                    // which selects the dialog in the switch below.
                    byte responseType = -1;
                    switch (responseCode)
                    {
                        case "OK":
                            responseType = 0;
                            break;
                        case "AUTH":
                            responseType = 1;
                            break;
                    }
                    AlertDialog.Builder builder;
                    switch (responseType)
                    {
                        // Any code other than OK or AUTH shows the server's error_msg.
                        default:
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                            errorBuilder.setTitle("Error!");
                        errorBuilder.setMessage(jsonObject.getString("error_msg"));
                        errorBuilder.setNeutralButton("OK", new StopDeleteErrorOkListener(this));
                            dialog = errorBuilder.create();
                        break;
                    case 0:
                            // The reply carries the stops left after the delete
                            stops = jsonObject.getJSONArray("result");
                            setupStopList(ManageStopsActivity.this);
                            AlertDialog.Builder successBuilder = new AlertDialog.Builder(context);
                            successBuilder.setTitle("Success");
                        successBuilder.setMessage("Stop deleted");
                        successBuilder.setPositiveButton("OK", new StopDeletedOkListener(this));
                            dialog = successBuilder.create();
                            break;

                    case 1:
                            builder = new AlertDialog.Builder(context);
                            builder.setTitle("Authentication Failed!");
                        builder.setMessage("Please try closing and re-opening the app");
                        builder.setNeutralButton("OK", new StopDeleteAuthErrorOkListener(this));
                            dialog = builder.create();
                            break;
                    }
                    // Every branch of the switch above sets dialog, so it is non-null here.
                    dialog.show();
                }
                progressDialog.cancel();
            } catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The id passed here is the only input doInBackground sends to deleteStop.
         */
        public StopDeleteTask(int stopId)
        {
            this.stopId = stopId;
        }
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting stop");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_manage_stops);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        stopsList = (RecyclerView)findViewById(R.id.stops_list);
        // Added once: the listener reads stops at touch time, so reloads keep it
        stopsList.addOnItemTouchListener(new RecyclerTouchListener(context, new StopItemClickListener(this)));
        (new StopLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        ((FloatingActionButton)findViewById(R.id.add_stop_fab)).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                // Opens the form for a new stop; coming back from it triggers onRestart, which
                // reloads the list.
                startActivity(new Intent(context, AddEditStopActivity.class));
            }

        });
    }

    @Override
    public void onRestart()
    {
        // onRestart runs when the activity returns from being stopped, not on first launch, so
        // onCreate covers the first load.
        super.onRestart();
        // Back from the stop form: load the list again so a saved stop shows
        (new StopLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
