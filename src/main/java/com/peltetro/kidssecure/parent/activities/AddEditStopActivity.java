/*
 * Collects a stop's name, latitude, longitude and radius, checks them on the main thread, and
 * sends them through KidsSecureApi.saveStop on a background thread inside SaveStopTask. onCreate
 * reads the intent extras and fills the form only when a positive id arrives, which also sets the
 * title to "Edit Stop". SaveStopTask shows a progress dialog that cannot be dismissed, calls the
 * API with the activity's stopId, and then shows either a success dialog whose OK goes through
 * FinishOnClickListener or an error dialog with the server's error_msg. The context field is set
 * in onCreate, and every dialog here depends on it.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.common.model.KidsSecureApi;
import app.ui.listeners.CancelClickListener;
import app.ui.listeners.DismissClickListener;
import app.ui.listeners.FinishOnClickListener;

import com.peltetro.kidssecure.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new stop, or for editing the stop whose id, name, lat, lng and radius come as
 * extras from StopItemClickListener.
 */
public class AddEditStopActivity extends AppCompatActivity {

	/**
	 * This is the activity itself, assigned in onCreate. The task's dialogs and its API call use
	 * it, so it is null until onCreate has run.
	 */
	public Context context;

	// 0 for a new stop: saveStop then leaves the id out of the path
	public int stopId;

	public EditText nameField;
	public EditText latField;
	public EditText lngField;
	public EditText radiusField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_stop);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;
		nameField = (EditText) findViewById(R.id.stop_name);
		latField = (EditText) findViewById(R.id.stop_lat);
		lngField = (EditText) findViewById(R.id.stop_lng);
		radiusField = (EditText) findViewById(R.id.stop_radius);

		Intent intent = getIntent();
		// A missing extra reads as 0. The form then stays empty and the title stays "Add Stop",
		// because only a positive id counts as an edit.
		stopId = intent.getIntExtra("id", 0);
		if(stopId > 0) {
			getSupportActionBar().setTitle("Edit Stop");
			nameField.setText(intent.getStringExtra("name"));
			// The doubles are shown through String.valueOf, so 12.5 appears as "12.5" and a
			// missing extra appears as "0.0".
			latField.setText(String.valueOf(intent.getDoubleExtra("lat", 0)));
			lngField.setText(String.valueOf(intent.getDoubleExtra("lng", 0)));
			radiusField.setText(String.valueOf(intent.getDoubleExtra("radius", 0)));
		} else {
			getSupportActionBar().setTitle("Add Stop");
		}

		((Button) findViewById(R.id.save_stop_button)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				saveStop();
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reads the form and starts the save. An empty name or a field that is not a number shows an
	 * error dialog instead.
	 */
	public void saveStop() {
		// The name is trimmed first, so a name made only of spaces counts as empty and gets the
		// error dialog.
		String name = nameField.getText().toString().trim();
		if(name.isEmpty()) {
			showErrorDialog("Please enter a name for the stop");
			return;
		}
		double lat, lng, radius;
		try {
			// Parsing stops at the first bad field. An empty field also throws
			// NumberFormatException, so it gets the same dialog. parseDouble accepts forms such as
			// "1e2", which becomes 100.0.
			lat = Double.parseDouble(latField.getText().toString().trim());
			lng = Double.parseDouble(lngField.getText().toString().trim());
			radius = Double.parseDouble(radiusField.getText().toString().trim());
		} catch (NumberFormatException e) {
			showErrorDialog("Please enter numbers for latitude, longitude and radius");
			return;
		}
		// The parsed values are copied into the task, so edits made to the form after the tap do
		// not change what is sent. The thread pool executor lets the task run without waiting
		// behind serially queued AsyncTasks.
		new SaveStopTask(name, lat, lng, radius).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Error!");
		builder.setMessage(message);
		// With a null listener, OK only closes the dialog, and the form keeps what the user typed.
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	public class SaveStopTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * The dialog listeners receive the task (this) rather than the activity, and can reach the
		 * activity through this field.
		 */
		public AddEditStopActivity activity;
		public ProgressDialog progressDialog;
		public String name;
		public double lat;
		public double lng;
		public double radius;

		public SaveStopTask(String name, double lat, double lng, double radius) {
			this.activity = AddEditStopActivity.this;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
		}

		@Override
		public JSONObject doInBackground(Void... params) {
			// stopId is read from the outer activity when the task runs. This decides whether the
			// stop is created or updated.
			return KidsSecureApi.saveStop(context, stopId, name, lat, lng, radius);
		}

		@Override
		public void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// saveStop gives response_code OK, AUTH or NOT_OK, or its default error object
				// without a response_code.
				if(jsonObject.optString("response_code").equals("OK")) {
					builder.setTitle("Success");
					builder.setMessage("Stop saved");
					// The success dialog cannot be cancelled, so the screen is left only through
					// OK and its FinishOnClickListener.
					builder.setPositiveButton("OK", new FinishOnClickListener(this));
					builder.setCancelable(false);
				} else {
					builder.setTitle("Error!");
					builder.setMessage(jsonObject.getString("error_msg"));
					builder.setPositiveButton("Dismiss", new DismissClickListener(this));
					builder.setNegativeButton("Cancel", new CancelClickListener(this));
				}
				builder.create().show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The spinner is cancelled after the result dialog, and also after a caught
			// JSONException, for example when error_msg is absent.
			progressDialog.cancel();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is created on the main thread before doInBackground starts, and
			// onPostExecute relies on it being set.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Saving stop");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
