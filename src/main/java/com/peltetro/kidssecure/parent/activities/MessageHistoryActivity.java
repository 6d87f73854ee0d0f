/*
 * Fetches message history in the background and shows it in a RecyclerView. `onPreExecute` opens a
 * progress dialog, `doInBackground` calls `KidsSecureApi.getHistory`, and `onPostExecute` does one
 * of two things: it hands the "messages" array to `populateMessages`, or it shows an error dialog.
 * It then closes the progress dialog. `populateMessages` reshapes bus alerts when `messageSource`
 * matches `R.id.bus_alert_messages`, and otherwise passes the array straight to a new
 * `MessageListAdapter`.
 */
package com.peltetro.kidssecure.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.common.model.KidsSecureApi;

import app.ui.adapters.MessageListAdapter;

import com.peltetro.kidssecure.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the message history to the user
 * The messages are fetched in the background
 * and displayed in a RecyclerView.
 */
public class MessageHistoryActivity extends AppCompatActivity {
	public Context context;
	// Selected message source; bus alerts are reformatted before display
	public int messageSource;

	public RecyclerView messageList;
	public MessageListAdapter adapter;
	/**
	 * Holds the array last given to the adapter and is replaced on every `populateMessages` call.
	 */
	public JSONArray messages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_history);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;
		messageList = (RecyclerView) findViewById(R.id.message_history_list);

		// Fetch and display messages
		new FetchMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
	 * Displays the list of messages in the JSONArray supplied
	 * @param items data list to display
	 * @throws JSONException
	 */
	public void populateMessages(JSONArray items) throws JSONException {
		// Bus alerts are rebuilt as new objects holding only "route", "timestamp" and a readable
		// "message".
		if(this.messageSource == R.id.bus_alert_messages){
			this.messages = new JSONArray();
			for(int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				JSONObject data = new JSONObject();
				data.put("route", item.getString("route"));
				data.put("timestamp", item.getLong("timestamp"));
				// 1 << 12 is 4096 ("Reached near stop") and 1 << 13 is 8192 ("Left from stop"). An
				// alert of any other type is still added, but without a "message" key.
				if(item.getInt("alert_type") == 1 << 12){
					data.put("message", new StringBuilder()
							.append("Reached near stop '")
							.append(item.getJSONObject("extra").getString("fence_name"))
							.append("'").toString()
					);
				} else if(item.getInt("alert_type") == 1 << 13){
					data.put("message", new StringBuilder()
							.append("Left from stop '")
							.append(item.getJSONObject("extra").getString("fence_name"))
							.append("'").toString()
					);
				}
				this.messages.put(data);
			}
		} else {
			this.messages = items;
		}
		// A fresh layout manager and adapter are set on each call, so the list shows only the
		// latest array.
		messageList.setLayoutManager(new LinearLayoutManager(this.context));
		adapter = new MessageListAdapter(this.messages);
		messageList.setAdapter(adapter);
	}

	public class FetchMessagesTask extends AsyncTask<Void, Void, JSONObject> {
		public ProgressDialog progressDialog;

		@Override
		public JSONObject doInBackground(Void... params) {
			JSONObject result;
			// The arguments here are 2 and -1, whereas `RouteAlertsActivity` passes 1 and a route
			// id. This runs on the thread pool executor, off the UI thread.
			result = KidsSecureApi.getHistory(context, 2, -1);
			return result;
		}

		@Override
		public void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			// A null result skips all handling and goes straight to cancelling the progress
			// dialog.
			if (jsonObject != null){
				try {
					// "OK" fills the list, "AUTH" shows a fixed re-open hint, and any other code
					// shows the server's "error_msg" text.
					switch(jsonObject.getString("response_code")) {
						case "OK":
							JSONArray messages = jsonObject.getJSONArray("messages");
							populateMessages(messages);
							break;
						case "AUTH":
							AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MessageHistoryActivity.this.context);
							confirmBuilder.setTitle("Authentication Failed!");
							confirmBuilder.setMessage("Please try closing and re-opening the app");
							confirmBuilder.create().show();
							break;
						default:
							confirmBuilder = new AlertDialog.Builder(MessageHistoryActivity.this.context);
							confirmBuilder.setTitle("Error!");
							confirmBuilder.setMessage(jsonObject.getString("error_msg"));
							confirmBuilder.create().show();
							break;
					}
				} catch (JSONException e) {
					// A parse failure is only logged, and the progress dialog below is still
					// cancelled.
					e.printStackTrace();
				}
			}
			// Depends on `onPreExecute` having created the dialog before this callback runs.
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
}
