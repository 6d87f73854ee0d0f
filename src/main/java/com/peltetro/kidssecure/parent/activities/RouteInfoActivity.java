/*
 * Shows the route of the current student. It looks the student up in the AttendanceStore
 * singleton, fills the header text views from student.details, and then starts FetchRouteTask. The
 * task asks KidsSecureApi.getRouteStops for the stops of student.details.routeId. On success it
 * turns the returned MapMarker array into a JSONArray of {name} objects, keeping the array's
 * order, and gives it to StopListAdapter. On failure it shows result.message in a dialog whose OK
 * goes to RouteInfoDialogListener. The task and the header both read the student field, which is
 * set once in onCreate.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;
import app.common.model.MapMarker;
import app.common.model.Result;
import app.common.model.Student;
import app.ui.adapters.StopListAdapter;
import app.ui.listeners.RouteInfoDialogListener;

import com.peltetro.kidssecure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the route of the current student: number, pickup and drop windows, bus and the stops in
 * route order. The stops are fetched in the background.
 */
public class RouteInfoActivity extends AppCompatActivity {

	public Context context;

	public AttendanceStore students;
	public Student student;

	public RecyclerView stopsList;
	public StopListAdapter adapter;
	public JSONArray stops;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_info);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;

		students = AttendanceStore.getInstance(context);
		// The student is looked up by the store's currentStudentId. A null result ends onCreate
		// below, before any view is filled or any task is started.
		student = students.getStudent(students.currentStudentId);
		// Without a current student nothing is shown or fetched.
		if(student == null) {
			return;
		}

		((TextView) findViewById(R.id.route_info_number)).setText(student.details.routeNumber);
		((TextView) findViewById(R.id.route_info_pickup)).setText(student.details.pickupStart + " - " + student.details.pickupEnd);
		((TextView) findViewById(R.id.route_info_drop)).setText(student.details.dropStart + " - " + student.details.dropEnd);
		// The vehicle is only known while the route is running.
		((TextView) findViewById(R.id.route_info_bus)).setText(student.details.vehicle != null ? student.details.vehicle.name : null);

		// The list is found here, but its layout manager and adapter are set only once the stops
		// arrive.
		stopsList = (RecyclerView) findViewById(R.id.route_info_stops);

		// The task reads the student field when it runs, so it must start only after the null
		// check above.
		new FetchRouteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

	public class FetchRouteTask extends AsyncTask<Void, Void, Result> {

		public ProgressDialog progressDialog;

		@Override
		public Result doInBackground(Void... params) {
			// This runs off the main thread and only reads routeId from the student's details.
			return KidsSecureApi.getRouteStops(context, student.details.routeId);
		}

		@Override
		public void onPostExecute(Result result) {
			super.onPostExecute(result);
			// On success, result.data is cast to a MapMarker array, so a successful Result must
			// carry that type.
			if(!result.error) {
				// Null slots are skipped. For example, markers [A, null, B] become
				// [{"name":"A"},{"name":"B"}], so the list shows two rows.
				stops = new JSONArray();
				try {
					// Slots for stops the server did not list stay null and are skipped.
					for(MapMarker marker : (MapMarker[]) result.data) {
						if(marker != null) {
							stops.put(new JSONObject().put("name", marker.name));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The layout manager is set just before the adapter, so the RecyclerView can lay
				// out the rows as soon as it has data.
				stopsList.setLayoutManager(new LinearLayoutManager(context));
				adapter = new StopListAdapter(stops);
				stopsList.setAdapter(adapter);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Error!");
				builder.setMessage(result.message);
				builder.setPositiveButton("OK", new RouteInfoDialogListener(this));
				builder.create().show();
			}
			// The spinner is closed in both branches, after the list or the error dialog is in
			// place.
			progressDialog.cancel();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// This progress dialog does not call setCancelable(false), unlike the dialogs on the
			// save screens.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Fetching route");
			progressDialog.show();
		}
	}
}
