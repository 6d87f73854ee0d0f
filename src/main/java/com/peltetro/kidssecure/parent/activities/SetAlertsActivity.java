/*
 * Lets the user choose, for each route, which alert kinds are on. FetchAlertSettingsTask loads the
 * kinds and the routes, fills the alertState matrix, and lists the routes with a touch listener
 * that leads to showAlertDialog. The dialog edits a copy of one row, and
 * SetAlertsMultiChoiceApplyListener receives that copy when OK is pressed. The save menu item runs
 * SaveAlertsTask, which turns alertState into [{route, alerts:[type…]}] and sends it through
 * KidsSecureApi.saveAlertSettings. kinds, routes and alertState are shared by both tasks and the
 * dialog, and stay null until a fetch succeeds.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.KidsSecureApi;
import app.common.touch.RecyclerTouchListener;
import app.ui.adapters.RouteListAdapter;
import app.ui.listeners.AlertKindsCancelListener;
import app.ui.listeners.SaveAlertsResultOkListener;
import app.ui.listeners.SetAlertsItemClickListener;
import app.ui.listeners.SetAlertsMultiChoiceApplyListener;
import app.ui.listeners.SetAlertsMultiChoiceListener;

import com.peltetro.kidssecure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user choose, per route, which bus alerts are received, and saves the choice to the
 * server.
 */
public class SetAlertsActivity extends AppCompatActivity {

	public Context context;

	public RecyclerView routesList;
	public RouteListAdapter adapter;
	// Alert kinds ({type, label}) and routes ({id, number, alerts}) as the server sent them
	public JSONArray kinds;
	/**
	 * Row i of alertState belongs to routes[i], and column j belongs to kinds[j].
	 */
	public JSONArray routes;
	// alertState[route][kind] is whether that kind of alert is on for that route
	public boolean[][] alertState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alerts);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;
		routesList = (RecyclerView) findViewById(R.id.set_alerts_list);

		// The fetch starts once, here. Until it succeeds, the save menu item does nothing.
		new FetchAlertSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_set_alerts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_alerts_save:
				// Nothing to save until the settings have been loaded.
				if(alertState != null) {
					new SaveAlertsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the alert kinds of one route with their current state. The ticks are kept in a copy
	 * and written to alertState only when the user presses OK.
	 */
	public static void showAlertDialog(SetAlertsActivity activity, int position) throws JSONException {
		// Each row of alertState was sized to kinds.length() at fetch time, so indexing it with i
		// below stays in range.
		int count = activity.kinds.length();
		CharSequence[] labels = new CharSequence[count];
		boolean[] checked = new boolean[count];
		// columns maps dialog item i to alertState column i one to one.
		int[] columns = new int[count];
		for(int i = 0; i < count; i++) {
			labels[i] = activity.kinds.getJSONObject(i).getString("label");
			// position is used both as the row of alertState and as the index into routes.
			checked[i] = activity.alertState[position][i];
			columns[i] = i;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog's title is the route's "number" string from the server.
		builder.setTitle(activity.routes.getJSONObject(position).getString("number"));
		// The same checked array goes to both listeners, so the ticks recorded while the dialog is
		// open are what OK applies.
		builder.setMultiChoiceItems(labels, checked, new SetAlertsMultiChoiceListener(activity, checked));
		builder.setPositiveButton("OK", new SetAlertsMultiChoiceApplyListener(activity, checked, position, columns));
		// Cancel runs no code, so alertState keeps its previous values and the copy is simply
		// dropped.
		builder.setNegativeButton("Cancel", new AlertKindsCancelListener(activity));
		builder.create().show();
	}

	public class FetchAlertSettingsTask extends AsyncTask<Void, Void, JSONObject> {

		public ProgressDialog progressDialog;

		@Override
		public JSONObject doInBackground(Void... params) {
			// The result must carry a boolean "error" key. If it is missing, getBoolean throws,
			// the exception is caught below, and nothing is listed.
			return KidsSecureApi.getAlertSettings(context);
		}

		@Override
		public void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				if(!result.getBoolean("error")) {
					kinds = result.getJSONArray("kinds");
					routes = result.getJSONArray("routes");
					// For example, 2 routes and 3 kinds give a 2×3 matrix, which starts with every
					// entry false.
					alertState = new boolean[routes.length()][kinds.length()];
					for(int i = 0; i < routes.length(); i++) {
						JSONArray alerts = routes.getJSONObject(i).getJSONArray("alerts");
						for(int j = 0; j < kinds.length(); j++) {
							// optBoolean gives false past the end of the array. For example,
							// alerts [true] with 3 kinds gives the row [true, false, false].
							alertState[i][j] = alerts.optBoolean(j);
						}
					}
					adapter = new RouteListAdapter(routes);
					// Tapping a row reaches showAlertDialog through SetAlertsItemClickListener,
					// which holds this activity.
					routesList.addOnItemTouchListener(new RecyclerTouchListener(context, new SetAlertsItemClickListener(SetAlertsActivity.this)));
					routesList.setLayoutManager(new LinearLayoutManager(context));
					routesList.setAdapter(adapter);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Error!");
					builder.setMessage(result.getString("error_msg"));
					// The error dialog has no buttons, and kinds, routes and alertState stay null.
					builder.create().show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The spinner is closed after either branch, including after a caught JSONException.
			progressDialog.cancel();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Fetching alert settings");
			progressDialog.show();
		}
	}

	/**
	 * Sends, per route, the types of the alerts that are on.
	 */
	public class SaveAlertsTask extends AsyncTask<Void, Void, JSONObject> {

		public ProgressDialog progressDialog;

		@Override
		public JSONObject doInBackground(Void... params) {
			// The payload is built from the fields the fetch filled in. If a JSONException occurs,
			// the loop stops and the routes gathered so far are still sent.
			JSONArray settings = new JSONArray();
			try {
				for(int i = 0; i < routes.length(); i++) {
					JSONArray types = new JSONArray();
					for(int j = 0; j < kinds.length(); j++) {
						if(alertState[i][j]) {
							// For example, kinds [{type:4},{type:7}] with the row [false, true]
							// for route id 12 gives {"route":12,"alerts":[7]}.
							types.put(kinds.getJSONObject(j).getInt("type"));
						}
					}
					settings.put(new JSONObject()
							.put("route", routes.getJSONObject(i).getInt("id"))
							.put("alerts", types));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return KidsSecureApi.saveAlertSettings(context, settings);
		}

		@Override
		public void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Both outcomes end in a dialog with OK, whose listener does nothing beyond
				// closing it.
				if(!result.getBoolean("error")) {
					builder.setTitle("Success!");
					builder.setMessage("Alert settings saved");
				} else {
					builder.setTitle("Error!");
					builder.setMessage(result.getString("error_msg"));
				}
				builder.setPositiveButton("OK", new SaveAlertsResultOkListener(this));
				builder.create().show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			progressDialog.cancel();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Saving alert settings");
			// The spinner cannot be dismissed, so the user cannot act on the screen until the save
			// returns.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
