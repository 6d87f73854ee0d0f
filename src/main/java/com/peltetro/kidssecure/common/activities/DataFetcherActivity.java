/*
 * Routes the user after login according to the "user_type" intent extra. Type 1 opens the
 * attendant main screen at once. Type 2 first syncs students on a background task, then opens the
 * parent dashboard. Any other value leaves this screen showing. The screen goes fullscreen through
 * a runnable posted from onPostCreate. The "fragment" extra is passed on to the parent screen, or
 * back to login when the sync reports an AUTH error.
 */
package com.peltetro.kidssecure.common.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.listeners.DataFetcherFinishListener;
import app.common.model.KidsSecureApi;

import com.peltetro.kidssecure.R;
import com.peltetro.kidssecure.attendant.activities.MainActivity;
import com.peltetro.kidssecure.parent.activities.ParentsMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFetcherActivity extends AppCompatActivity {

    /**
     * Handler on the main thread, used to run hideSystemUiRunnable after creation.
     */
    public final Handler handler = new Handler();
    public View contentView;
    /**
     * Hides the action bar and the status and navigation bars. IMMERSIVE_STICKY means a swipe
     * shows the bars only for a moment. It reads contentView, which onCreate sets before
     * onPostCreate posts this runnable.
     */
    public final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            contentView.setSystemUiVisibility(flags);
        }
    };

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Hide the system UI once the activity has been created.
        handler.removeCallbacks(hideSystemUiRunnable);
        // Any copy still queued is removed first, so only one run is pending.
        handler.post(hideSystemUiRunnable);
    }

    /**
     * Reads the activity's context, userType and fragment fields, so it must start after onCreate
     * has set them, as it does at the end of onCreate.
     */
    public class DataFetchTask extends AsyncTask<Void, Void, JSONObject> {
        public final DataFetcherActivity activity = DataFetcherActivity.this;

        public DataFetchTask() {

        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Runs on a worker thread and hands the sync response straight to onPostExecute on the
            // main thread.
            return KidsSecureApi.syncStudents(context, userType);
        }

        @Override
        public void onPostExecute(final JSONObject payload) {
            super.onPostExecute(payload);

            try {
                // An "error" of true means the sync failed. An error_type of "AUTH" returns to
                // login; any other type shows error_msg in a dialog and stays on this screen.
                if (payload.getBoolean("error")) {
                    if (payload.getString("error_type").equals("AUTH")) {
                        // Go back to login page
                        Intent login = new Intent(context, LoginActivity.class);
                        // The fragment is handed back to LoginActivity, which forwards it here
                        // again after a successful login.
                        login.putExtra("fragment", fragment);
                        startActivity(login);
                        finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Opps!");
                        builder.setMessage(payload.getString("error_msg"));
                        // The OK button is handled by DataFetcherFinishListener, which is given
                        // this task.
                        builder.setPositiveButton("OK", new DataFetcherFinishListener(this));
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // Success navigates only for user type 2. This screen is finished so it is
                    // not returned to.
                    if (userType == 2) {
                        // Go to parent
                        Intent parent = new Intent(context, ParentsMainActivity.class);
                        parent.putExtra("fragment", fragment);
                        startActivity(parent);
                        finish();
                    }
                }
            } catch (JSONException e) {
                // A missing key only prints the trace, so the user stays on this screen with no
                // message.
                e.printStackTrace();
            }
        }
    }

    public Context context;

    public int fragment;

    public int userType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_fetcher);

        // Get the intent that started this activity
        Intent intent = getIntent();
        // Both extras default to 0, which matches no case of the switch below, so nothing
        // navigates.
        this.fragment = intent.getIntExtra("fragment", 0);
        this.userType = intent.getIntExtra("user_type", 0);
        this.context = this;

        // Same preferences file that LoginActivity writes "username" into after a successful
        // login. The name is "" if it was never stored.
        SharedPreferences sp = this.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);
        String username = sp.getString("username", "");

        // Default notification settings are kept in preferences named after the user
        PreferenceManager.setDefaultValues(context, username, Context.MODE_PRIVATE, R.xml.pref_notification, false);

        // Must be set here, because hideSystemUiRunnable calls setSystemUiVisibility on it once
        // onPostCreate posts it.
        this.contentView = findViewById(R.id.fullscreen_content);

        switch (this.userType) {
            case 1:
                // Go to Attendant
                Intent attendant = new Intent(context, MainActivity.class);
                startActivity(attendant);
                finish();
                break;
            case 2:
                // Fetch data
                new DataFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }
}
