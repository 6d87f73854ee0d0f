/*
 * Main dashboard of the parents app. On creation it loads the shared `AttendanceStore` and picks a
 * default student if none is selected. It starts `FCMRegistrationService` unless registration is
 * already recorded in the per-user preferences, and wires each dashboard button to its activity. A
 * student picker writes the chosen id back into the shared store, which other screens read. Logout
 * runs `LogoutTask`: it deletes the FCM token on the server, clears it locally, calls the logout
 * endpoint and, on success, resets the store and returns to `LoginActivity`.
 */
package com.peltetro.kidssecure.parent.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;
import app.common.model.Student;

import androidx.appcompat.app.AlertDialog;

import app.ui.listeners.ParentsMainDialogListener;

import com.peltetro.kidssecure.R;
import com.peltetro.kidssecure.common.activities.LoginActivity;
import com.peltetro.kidssecure.common.services.FCMRegistrationService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity for the Parents app
 * Displays main dashboard for the user.
 */
public class ParentsMainActivity extends AppCompatActivity {
	public Context context;
	/**
	 * Singleton store shared with the other activities; its `currentStudentId` decides which
	 * student the other screens show.
	 */
	public AttendanceStore students;

	public ImageView profileImage;
	public TextView studentName;

	public AppCompatTextView locationButton;
	public AppCompatTextView routeAlertsButton;
	public AppCompatTextView routeInfoButton;
	public AppCompatTextView attendanceButton;
	public AppCompatTextView schoolMessagesButton;
	public AppCompatTextView profileButton;
	public AppCompatTextView contactsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		context = this;

		students = AttendanceStore.getInstance(context);

		// A negative id means no selection. The first key from the map's key set is taken, so
		// which student that is depends on the map's iteration order.
		if(students.currentStudentId < 0 && students.students.size() > 0){
			// Default to the first available student
			students.currentStudentId = students.students.keySet().iterator().next();
		}

		// Per-user preferences live in a file named after the "username" stored in
		// "RURKidsSecure", or an empty name if none is stored.
		SharedPreferences sharedPreferences = getSharedPreferences(
				context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).getString("username", ""),
				Context.MODE_PRIVATE);
		// Registration is skipped only when "fcm_sender_id" equals that exact string and
		// "fcm_token_registered" is true. If either fails, the service is started or permission is
		// requested.
		if(!("YOUR_FCM_SENDER_ID".equals(sharedPreferences.getString("fcm_sender_id", null))
				&& sharedPreferences.getBoolean("fcm_token_registered", false))){
			// Register for notifications (FCM)
			Intent intent;
			// On API 23 and above, `READ_PHONE_STATE` is a runtime permission. If it is not yet
			// granted, the request uses code 999 and the service is not started in this call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Check READ_PHONE_STATE permission
				int permissionCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(
							new String[]{Manifest.permission.READ_PHONE_STATE},
							999
					);
				} else {
					intent = new Intent(context, FCMRegistrationService.class);
					startService(intent);
				}
			} else {
				intent = new Intent(context, FCMRegistrationService.class);
				startService(intent);
			}
		}

		// Create event listeners
		// Profile Image
		profileImage = (ImageView) findViewById(R.id.profile_pic);
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// studentNames and ids are parallel arrays, so the dialog's "which" index
				// picks the matching student id.
				ArrayList<Integer> studentIds = students.getStudentIds();
				String studentNames[] = new String[studentIds.size()];
				final int ids[] = new int[studentIds.size()];
				// Entries follow the order returned by `getStudentIds`, which is also the order of
				// the dialog's items.
				for(int i = 0; i < studentIds.size(); i++){
					Student currentStudent = students.getStudent(studentIds.get(i));
					studentNames[i] = currentStudent.name;
					ids[i] = currentStudent.id;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select Student");
				builder.setItems(studentNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen id becomes currentStudentId, and the name label is
						// refreshed right away.
						students.currentStudentId = ids[which];
						refreshStudentName();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.create().show();
			}
		});

		// Student Name
		studentName = (TextView) findViewById(R.id.student_name);
		// Only a positive id sets the label, so an id of 0 or below leaves the layout's default
		// text.
		if(students.currentStudentId > 0){
			studentName.setText(students.getStudent(students.currentStudentId).name);
		}
		// Tapping the name does nothing; selection happens through the profile image.
		studentName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Location button
		locationButton = (AppCompatTextView) findViewById(R.id.location_button);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, LocationActivity.class));
			}
		});

		// Route Alerts button
		routeAlertsButton = (AppCompatTextView) findViewById(R.id.route_alerts_button);
		routeAlertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RouteAlertsActivity.class));
			}
		});

		// Route Information button
		routeInfoButton = (AppCompatTextView) findViewById(R.id.route_info_button);
		routeInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, RouteInfoActivity.class));
			}
		});

		// Attendance button
		attendanceButton = (AppCompatTextView) findViewById(R.id.attendance_button);
		attendanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Item index 0 is "Pickup" and index 1 is "Drop", and the listener maps the index
				// to the type value by this order.
				builder.setItems(new String[]{"Pickup", "Drop"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 16384 = pickup, 32768 = drop, as BackupAttendanceActivity reads "type"
						startActivity(new Intent(context, BackupAttendanceActivity.class).putExtra("type", which == 0 ? 16384L : 32768L));
					}
				});
				// A null listener just dismisses the dialog.
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		});

		// School messages
		schoolMessagesButton = (AppCompatTextView) findViewById(R.id.school_messages_button);
		schoolMessagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MessageHistoryActivity.class));
			}
		});

		// Profile button
		profileButton = (AppCompatTextView) findViewById(R.id.profile_button);
		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ProfileActivity.class));
			}
		});

		// Contacts button
		contactsButton = (AppCompatTextView) findViewById(R.id.contacts_button);
		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ContactsActivity.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.action_logout:
				// Logout needs confirmation; `LogoutTask` starts only from the "Yes" button.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Confirm!");
				builder.setMessage("Are you sure want to logout?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
				builder.setNegativeButton("No", null);
				builder.create().show();
				return true;
			case R.id.action_settings:
				startActivity(new Intent(context, SettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * AsyncTask to log user out. Does the following
	 * 1. Delete FCM token on application server
	 * 2. Delete FCM token on local store (SharedPreferences)
	 * 3. Send logout request to application server
	 * 4. Redirect to Login Activity
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created in `onPreExecute` and dismissed in `onPostExecute`.
		 */
		public ProgressDialog progressDialog;
		/**
		 * Set when the server token deletion fails or the logout reply cannot be parsed. It stays
		 * null if the reply parses but is not a success.
		 */
		public String errorMessage = null;

		@Override
		public Boolean doInBackground(Void... params) {
			// Stays false unless every step succeeds.
			Boolean result = false;

			// Same per-user preferences file that `onCreate` reads to decide on FCM registration.
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).getString("username", ""),
					Context.MODE_PRIVATE);

			// 1. Delete the Token on the server
			String response = KidsSecureApi.deleteFcmToken(ParentsMainActivity.this.context);
			// Only the exact string "SUCCESS" lets logout continue; any other reply sets the retry
			// message.
			if (response.equals("SUCCESS")){
				// 2. Delete the token in storage
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("fcm_token_registered", false);
				editor.putString("fcm_token", null);
				editor.apply();
				// 3. Send actual logout request
				JSONObject jsonResult = KidsSecureApi.sendRequest(
						ParentsMainActivity.this.context, "https://api.schoolbus.example",
						"/json/logout/", "GET", null
				);
				try {
					// Requires HTTP 200 and a content type containing "json". The body in
					// "response" is then parsed, and its "result" must equal "SUCCESS".
					if(jsonResult.getInt("response_code") == 200 && jsonResult.getString("content_type").contains("json")){
						jsonResult = new JSONObject(jsonResult.getString("response"));
						if(jsonResult.getString("result").equals("SUCCESS")){
							result = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorMessage = "User cannot be logged out! " + e.getMessage();
				}
			} else {
				errorMessage = "User could not be logged out. Please try again";
			}
			return result;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Logging out");
			// Not cancelable, so the user cannot dismiss it while the requests run.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// `doInBackground` always returns a non-null `Boolean`, so unboxing here cannot fail.
			if(result){
				// The next user's data is fetched into a new store
				AttendanceStore.instance = null;
				// Redirect to Login Activity
				startActivity(new Intent(context, LoginActivity.class));
				// Finishing removes the dashboard, so Back from the login screen does not return
				// to it.
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Error");
				builder.setMessage(errorMessage);
				// The listener gets this task instance.
				builder.setPositiveButton("OK", new ParentsMainDialogListener(this));
				builder.create().show();
			}
		}
	}

	/**
	 * Updates the displayed student name after the selected student changes
	 */
	public final void refreshStudentName(){
		// Same positive-id rule as `onCreate`; an id of 0 or below leaves the label unchanged.
		if(students.currentStudentId > 0){
			studentName.setText(students.getStudent(students.currentStudentId).name);
		}
	}
}
