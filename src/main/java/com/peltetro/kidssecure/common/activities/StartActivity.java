/*
 * Runs the app's startup chain and hands off to the next screen. After onCreate stores the
 * context, preferences, views and update manager, onPostCreate posts hideUiRunnable, which hides
 * the system UI and starts checkPermissions. Once permissions are settled, checkForUpdate either
 * launches an in-app update, whose result returns through onActivityResult, or starts a LoginTask.
 * LoginTask restores saved session cookies and asks the server whether the session is still logged
 * in. It then opens DataFetcherActivity or LoginActivity, passing on the incoming fragment number
 * and the user type, and finishes. The loginTask field holds whichever task is currently running.
 */
package com.peltetro.kidssecure.common.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.model.KidsSecureApi;
import app.common.model.SavedCookies;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.peltetro.kidssecure.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * Target of the immersive UI flags set in hideUiRunnable; assigned in onCreate, which runs
     * before onPostCreate posts the runnable.
     */
    public View fullscreenContent;
    public Context context;
    /**
     * Screen index taken from the launching intent (0 when absent) and forwarded unchanged to
     * whichever activity LoginTask opens.
     */
    public int fragment;
    /**
     * Preferences file that LoginTask reads saved session cookies from.
     */
    public SharedPreferences prefs;
    public AppUpdateManager appUpdateManager;
    public View rootView;

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so hideUiRunnable runs on the UI thread.
     */
    public final Handler handler = new Handler();

    public final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
                actionBar.hide();
            fullscreenContent.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // Permission checking starts only after the UI is hidden, so every run of this
            // runnable starts the whole startup chain.
            checkPermissions();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        fragment = getIntent().getIntExtra("fragment", 0);

        context = this;
        prefs = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);

        fullscreenContent = findViewById(R.id.fullscreen_content);
        rootView = findViewById(R.id.activity_start_root);
        // Created here because onResume, which always follows onCreate, queries it straight away.
        this.appUpdateManager = AppUpdateManagerFactory.create(context);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Removing before posting leaves at most one pending copy, so the startup chain is not
        // queued twice.
        handler.removeCallbacks(hideUiRunnable);
        handler.post(hideUiRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only request code 999, the one used by checkPermissions, is handled; results for other
        // codes are ignored.
        switch (requestCode) {
            case 999: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = true;
                // One denied entry is enough to clear granted, e.g. results {GRANTED, DENIED} give
                // false.
                for(int res : grantResults)
                {
                    granted &= (res == PackageManager.PERMISSION_GRANTED);
                }
                if (!granted) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Title, message, not cancelable, positive button
                    builder.setTitle("Permission not granted!");
                    builder.setMessage("Please grant all the permissions to the app in order to work it properly.");
                    // With cancel disabled, OK is the only way out, and it closes the activity
                    // without attempting login.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    builder.create().show();
                }
                else{
                    checkForUpdate();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the update screen, so an interrupted
        // immediate update is shown again.
        this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public final void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Resume an update flow that is already in progress
                if(appUpdateInfo.updateAvailability() == 3){
                    try {
                        // Same update type 1 and request code 1927 as checkForUpdate, so the
                        // outcome lands in the same onActivityResult branch.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, (Activity)context, 1927);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Ends either in an update flow or in a new LoginTask. The update check runs asynchronously,
     * so this returns before either one starts.
     */
    public final void checkForUpdate(){
        // On API levels below Lollipop the update check is skipped and login starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    // The update launches only for status 2 when an immediate (1) update is allowed.
                    // Every other answer falls through to login, so each check ends in exactly one of the two.
                    if (appUpdateInfo.updateAvailability() == 2
                            && appUpdateInfo.isUpdateTypeAllowed(1)) {
                        // Request the update; the result arrives in onActivityResult with code 1927
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, (Activity)context, 1927);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            // If the update screen cannot be launched, startup falls back to login
                            // instead of stalling.
                            loginTask = new LoginTask();
                            loginTask.execute((Void) null);
                        }
                    }
                    else{
                        loginTask = new LoginTask();
                        loginTask.execute((Void) null);
                    }
                }
            });
        }
        else
        {
            loginTask = new LoginTask();
            loginTask.execute((Void) null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the update flow's request code is handled here; any other code does nothing beyond
        // the superclass call.
        if (requestCode == 1927) {
            if (resultCode == RESULT_OK) {
                Snackbar.make(rootView,"Update completed!", Snackbar.LENGTH_LONG).show();
                // After a successful update, startup continues with the login check.
                loginTask = new LoginTask();
                loginTask.execute((Void) null);
                return;
            } else if (resultCode == RESULT_CANCELED) {
                Snackbar.make(rootView,"Update cancelled!", Snackbar.LENGTH_LONG).show();
                // A cancelled update repeats the check, so the update screen reappears as long as
                // an immediate update is still available and allowed; otherwise login runs.
                checkForUpdate();
                return;
            } else {
                Snackbar.make(rootView,"Update failed!", Snackbar.LENGTH_LONG).show();
                // Any other result code is treated as a failure but still lets the user continue
                // to login.
                loginTask = new LoginTask();
                loginTask.execute((Void) null);
            }
        }
    }

    /**
     * Collects only the permissions among the four that are not yet granted and requests them
     * together under code 999; the answer arrives in onRequestPermissionsResult. Before
     * Marshmallow, or when nothing is missing, it goes straight to the update check. For example,
     * if only location is missing, the request holds just ACCESS_FINE_LOCATION.
     */
    public final void checkPermissions(){
        // Check for Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ArrayList<String> permissionRequests = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
                permissionRequests.add(Manifest.permission.INTERNET);
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                permissionRequests.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                permissionRequests.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                permissionRequests.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if(permissionRequests.size() > 0){
                // The array is sized to the list, so toArray fills it in place.
                String[] prs = new String[permissionRequests.size()];
                permissionRequests.toArray(prs);
                requestPermissions(prs, 999);
            }
            else {
                checkForUpdate();
            }
        }
        else {
            checkForUpdate();
        }
    }

    /**
     * Set by each step that starts a login and cleared to null when the task finishes or is
     * cancelled.
     */
    public LoginTask loginTask = null;

    /*
     * Login checker task
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays 0 unless the server reports a successful login; it is forwarded to the next
         * activity either way.
         */
        public int userType = 0;

        @Override
        public void onPreExecute(){
            super.onPreExecute();

            /*
                If cookies have been stored in the SharedPreferences previously, load them into the
                CookieManager handler. Otherwise, they will no longer be remembered from previous
                occasions.
            */
            // Requires the default CookieHandler to be a CookieManager; any other type fails the
            // cast.
            CookieManager manager = (CookieManager)CookieHandler.getDefault();
            // Checks the in-memory store for each needed cookie by name, so only missing ones are
            // restored below.
            List<HttpCookie> cookies = manager.getCookieStore().getCookies();
            boolean sessionIdFound = false;
            boolean csrfTokenFound = false;
            for(HttpCookie cookie : cookies){
                if(cookie.getName().equals("sessionid")){
                    sessionIdFound = true;
                }
                else if(cookie.getName().equals("csrftoken")){
                    csrfTokenFound = true;
                }
            }
            // Restoring only when absent keeps a live session cookie from being replaced by the
            // saved copy. Any exception while reading or adding the saved cookie is printed and
            // that cookie is skipped.
            if(!sessionIdFound) {
                try {
                    HttpCookie cookie = SavedCookies.cookie(prefs, "sessionid");
                    manager.getCookieStore().add(new URI(SavedCookies.uri(prefs, "sessionid")), cookie);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(!csrfTokenFound) {
                try {
                    HttpCookie cookie = SavedCookies.cookie(prefs, "csrftoken");
                    manager.getCookieStore().add(new URI(SavedCookies.uri(prefs, "csrftoken")), cookie);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            JSONObject response;

            // Runs on the background thread; the JSON reply wraps the HTTP status, content type
            // and body.
            response = KidsSecureApi.sendRequest(context, "https://app.example", "/json/login/", "GET", null);

            try {
                // Success needs status 200, a JSON content type and a body such as
                // {"login":"SUCCESS","type":2}, which sets userType to 2 and returns true. Any
                // other status, login value or JSONException leads to false.
                if(response.getInt("response_code") == 200 && response.getString("content_type").contains("json")){

                    JSONObject json;

                    json = new JSONObject(response.getString("response"));

                    if(json.getString("login").equals("SUCCESS")) {
                        this.userType = json.getInt("type");
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onCancelled() {
            // A cancelled task only clears the field; no next activity is opened.
            loginTask = null;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so clearing the field here does not race with the code that
            // sets it.
            loginTask = null;

            Intent fetcherIntent;

            // A logged-in session goes straight to data fetching, while any failure goes to the
            // login screen.
            if(success){
                fetcherIntent = new Intent(context, DataFetcherActivity.class);
            }
            else{
                fetcherIntent = new Intent(context, LoginActivity.class);
            }
            fetcherIntent.putExtra("fragment", fragment);
            fetcherIntent.putExtra("user_type", this.userType);
            startActivity(fetcherIntent);
            // Finishing removes the start screen from the back stack, so Back does not return to
            // it.
            finish();
        }
    }
}
