/*
 * Launch activity that shows a waiting message and initializes MMSDK. It then stores the
 * application context in Session and at once starts SearchActivity with a title extra.
 */
package com.lorvitix.craigslist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lorvitix.craigslist.activity.SearchActivity;
import com.lorvitix.craigslist.model.Session;
import com.millennialmedia.android.MMSDK;

public class CraigslistStartup extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The text view is built in code, so no layout resource is needed; it shows while the next
		// activity starts.
		TextView textView = new TextView(this);
		textView.setTextSize(18.0f);
		textView.setText("Importing data, please be patient ...");
		setContentView(textView);

		/** Initializes the Millennial Media SDK. */
		MMSDK.initialize(this);
		// The application context, not this activity, is stored so that it outlives this screen
		// for later Session.getContext callers.
		Session.setContext(getApplicationContext());

		Intent intent = new Intent(this, SearchActivity.class);
		// The title depends on the package name: a package containing "free" gets the plain title,
		// any other gets the Pro one.
		intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", getPackageName().contains("free") ? "Craigslist" : "Craigslist Pro");
		startActivity(intent);
	}

	/**
	 * onStart and onStop only delegate to the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
