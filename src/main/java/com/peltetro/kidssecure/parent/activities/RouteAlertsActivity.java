/*
 * Shows route alerts for the selected student. Route activity history and boarding history are
 * fetched together in the background, then formatted into title/message/timestamp objects. When
 * both succeed they are merged into one timestamp-ordered list. If only one request succeeds, that
 * list is shown alone; if both fail, an error dialog appears. The selected student comes from the
 * shared `AttendanceStore`, and without a selection the screen loads nothing.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.model.AttendanceStore;
import app.common.model.KidsSecureApi;

import app.ui.adapters.MessageListAdapter;

import com.peltetro.kidssecure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays route alerts information to the user.
 * Route activity alerts and boarding history are merged by timestamp.
 */
public class RouteAlertsActivity extends AppCompatActivity {

	public Context context;

	public AttendanceStore students;

	public RecyclerView alertsList;
	public MessageListAdapter adapter;
	public JSONArray alerts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_alerts);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;

		students = AttendanceStore.getInstance(context);
		// With no selected student, the method returns before the list is looked up or the task is
		// started, so the screen stays empty.
		if(students.currentStudentId < 0){
			return;
		}
		alertsList = (RecyclerView) findViewById(R.id.route_alerts_list);

		// Fetch and display messages
		new FetchAlertsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_alerts_set:
				// Opens the alert settings screen from the menu inflated in `onCreateOptionsMenu`.
				startActivity(new Intent(context, SetAlertsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_route_alerts, menu);
		return true;
	}

	public class FetchAlertsTask extends AsyncTask<Void, Void, JSONObject>{

		public ProgressDialog progressDialog;

		@Override
		public JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				// Both requests run one after the other on the background thread; the history
				// request uses the selected student's route id.
				JSONObject alerts = KidsSecureApi.getHistory(context, 1, students.getStudent(students.currentStudentId).details.routeId);
				JSONObject boardingHistory = KidsSecureApi.getBoardingHistory(context, students.currentStudentId);
				// Both replies go into one object so that `onPostExecute` receives them together.
				result = new JSONObject()
						.put("alerts", alerts)
						.put("bd_history", boardingHistory);
			} catch (JSONException e) {
				// On a JSON error `result` stays null, and `onPostExecute` only cancels the
				// dialog.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result != null){
				try{
					JSONObject alerts = result.getJSONObject("alerts");
					JSONObject boardingHistory = result.getJSONObject("bd_history");
					JSONArray displayAlerts = null;
					// Four cases: both OK (merge), only boarding OK, only alerts OK, or neither
					// (error dialog).
					if(alerts.getString("response_code").equals("OK") && boardingHistory.getString("response_code").equals("OK")){
						JSONArray currentAlerts = formatActivityAlerts(alerts.getJSONArray("messages"), 1);
						JSONArray boardingHist = formatActivityAlerts(boardingHistory.getJSONArray("data"), 2);
						displayAlerts = mergeByTimestamp(currentAlerts, boardingHist);
					} else if(!alerts.getString("response_code").equals("OK") && boardingHistory.getString("response_code").equals("OK")){
						displayAlerts = formatActivityAlerts(boardingHistory.getJSONArray("data"), 2);
					} else if(alerts.getString("response_code").equals("OK") && !boardingHistory.getString("response_code").equals("OK")){
						displayAlerts = formatActivityAlerts(alerts.getJSONArray("messages"), 1);
					} else {
						AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
						confirmBuilder.setTitle("Error!");
						confirmBuilder.setMessage("Error while getting data");
						confirmBuilder.create().show();
					}
					// Populate the list here
					if(displayAlerts != null){
						RouteAlertsActivity.this.alerts = displayAlerts;
						alertsList.setLayoutManager(new LinearLayoutManager(context));
						adapter = new MessageListAdapter(RouteAlertsActivity.this.alerts);
						alertsList.setAdapter(adapter);
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			// Runs whether or not data was shown; the dialog comes from `onPreExecute`.
			progressDialog.cancel();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Fetching data");
			progressDialog.show();
		}
	}

	/**
	 * Format the JSONArray of alerts to display to inform the user
	 * @param data input list of data
	 * @param what what data is to be displayed. Supported values are 1 for Route Activity, 2 for Boarding History
	 * @return formatted JSONArray data
	 * @throws JSONException
	 */
	public final JSONArray formatActivityAlerts(JSONArray data, int what) throws JSONException{
		// Each input item becomes an object with "title" (the route), "message" and "timestamp".
		// For a `what` other than 1 or 2, only title and timestamp are set.
		JSONArray formattedData = new JSONArray();
		for(int i = 0; i < data.length(); i++){
			JSONObject item = data.getJSONObject(i);
			JSONObject formattedItem = new JSONObject();
			// Boarding timestamps are kept as given, while route activity timestamps are
			// multiplied by 1000 below, so both lists share one unit before merging. For example,
			// 1500 becomes 1500000.
			long timestamp = item.getLong("timestamp");
			formattedItem.put("title", item.getString("route"));
			if(what == 2){
				// Boarding History
				String type = "";
				// `<<` binds tighter than `&`, so this tests bit 14 (16384). A type of 16384 gives
				// "pickup" and 32768 gives "drop", matching the values `ParentsMainActivity`
				// passes.
				if((item.getLong("type") & 1 << 14) > 0){
					type = "pickup";
				} else {
					type = "drop";
				}
				// The low bit of "subtype" chooses the verb: subtype 3 gives "Boarded from <stop>
				// while pickup", and subtype 2 gives "Deboarded at ...".
				formattedItem.put("message", (((item.getLong("subtype") & 0x01) > 0)?"Boarded from ":"Deboarded at ") + item.getString("stop") + " while " + type);
			} else if (what == 1) {
				// Route Activity
				timestamp *= 1000;	// Seconds to milliseconds
				// 4096 is "Reached near stop" and 8192 is "Left from stop"; any other alert type
				// gets no "message".
				if(item.getInt("alert_type") == 1 << 12){
					formattedItem.put("message", new StringBuilder()
							.append("Reached near stop '")
							.append(item.getJSONObject("extra").getString("fence_name"))
							.append("'").toString()
					);
				} else if(item.getInt("alert_type") == 1 << 13){
					formattedItem.put("message", new StringBuilder()
							.append("Left from stop '")
							.append(item.getJSONObject("extra").getString("fence_name"))
							.append("'").toString()
					);
				}
			}
			formattedItem.put("timestamp", timestamp);
			formattedData.put(formattedItem);
		}
		return formattedData;
	}

	/**
	 * Merge the two supplied lists into one
	 * The supplied lists should be sorted on timestamp
	 * @param listOne
	 * @param listTwo
	 * @return sorted merged list
	 * @throws JSONException
	 */
	public final JSONArray mergeByTimestamp(JSONArray listOne, JSONArray listTwo) throws JSONException{
		// The larger timestamp is taken first, so the result is newest-first only when both inputs
		// are already in descending order. On equal timestamps the item from `listOne` goes first.
		// For example, one = [30, 10] and two = [20] gives [30, 20, 10].
		JSONArray mergedArray = new JSONArray();
		int pTwo = 0;
		int pOne = 0;
		while(pOne < listOne.length() && pTwo < listTwo.length()){
			// Insert whichever is greater
			long oneTimestamp = listOne.getJSONObject(pOne).getLong("timestamp");
			long twoTimestamp = listTwo.getJSONObject(pTwo).getLong("timestamp");
			if(twoTimestamp > oneTimestamp){
				mergedArray.put(listTwo.getJSONObject(pTwo));
				pTwo++;
			} else {
				mergedArray.put(listOne.getJSONObject(pOne));
				pOne++;
			}
		}
		// Once either list runs out, the remainder of the other is appended in its order; at most
		// one of these two loops adds anything.
		while(pOne < listOne.length()){
			mergedArray.put(listOne.getJSONObject(pOne));
			pOne++;
		}
		while(pTwo < listTwo.length()){
			mergedArray.put(listTwo.getJSONObject(pTwo));
			pTwo++;
		}
		return mergedArray;
	}
}
