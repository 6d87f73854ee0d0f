package com.peltetro.kidssecure.parent.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.ui.listeners.AppCompatPreferenceActivity;

import com.peltetro.kidssecure.R;

/**
 * Shows the notification settings of the logged-in user.
 * The values live in the per-user preferences file, named after the username stored in
 * "RURKidsSecure", which DataFetcherActivity fills with defaults and RURMessagingService reads.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String username = getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).getString("username", "");
		getPreferenceManager().setSharedPreferencesName(username);
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.pref_notification);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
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
}
