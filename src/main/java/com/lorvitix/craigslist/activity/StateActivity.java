/*
 * Lists the regions of the selected country or continent from a local MetroDatabase and opens a
 * tapped one in CityActivity. The chosen area is kept in the default SharedPreferences under
 * SELECTED_REGION and is changed through a list dialog reached from the action bar or the menu.
 * When the list is empty, on the first run, or on a manual refresh, a PageLoadTask downloads the
 * site list; onPageLoaded replaces the stored table with the parsed result and reloads the list.
 * The loading flag and the task field keep one download in flight at a time and let onDestroy
 * cancel it.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.database.MetroDatabase;
import com.lorvitix.craigslist.model.Option;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoadTask;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.http.SiteListPage;
import com.lorvitix.craigslistfree.R;

import greendroid.app.GDListActivity;

import java.util.ArrayList;

/**
 * presents the list of states
 * 
 */
public class StateActivity extends GDListActivity implements PageListener {

	/**
	 * member variables
	 */
	StateAdapter adapter;

	/**
	 * Region options shown by the adapter; loadRegions clears and refills this same list in place.
	 */
	ArrayList<Option> items;

	/**
	 * True while a site-list download runs; fetchStates ignores calls while it is set, and
	 * onPageLoaded clears it.
	 */
	boolean loading;

	PageLoadTask task = null;

	ProgressDialog progressDialog = null;

	/**
	 * The same label array is handed to StateChoiceListener along with the clicks.
	 */
	private void showCountryDialog() {

		final CharSequence[] countryList = { "US", "Canada", "Europe", "Asia, Pacific and Middle East",
				"Oceania", "Latin America and Caribbean", "Africa" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Country/Continent");
		builder.setItems(countryList, new StateChoiceListener(this, countryList));
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Reads the selected area (default "US"), asks the database for its regions and replaces the
	 * list contents, then scrolls to the top and redraws. With no stored rows for the area, the
	 * list ends up empty.
	 */
	private void loadRegions() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String selectedRegion = sharedPref.getString("SELECTED_REGION", "US");

		MetroDatabase database = new MetroDatabase(this);

		items.clear();

		ArrayList regions = database.getRegions(selectedRegion);
		items.addAll(regions);
		getListView().setSelectionAfterHeaderView();
		adapter.notifyDataSetChanged();

	}

	private void updateTitle(String region) {

		setTitle("Choose Locations" + " - " + region);

	}

	/**
	 * Guarded by loading, so repeated refresh taps do not start parallel downloads.
	 */
	private void fetchStates() {

		if (!loading) {

			loading = true;

			progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);

			// The loader is passed to the task, which hands it back to onPageLoaded carrying its
			// success flag and content.
			SiteListPage loader = new SiteListPage("http://www.craigslist.org/about/sites");

			task = new PageLoadTask();
			task.setListener(this);
			task.execute(new PageLoader[] { loader });

		}

	}

	/**
	 * Passes the tapped option's label as the "state" extra. The request code is never checked on
	 * return, because onActivityResult looks only at the result code.
	 */
	final void openState(Option option) {

		Intent intent = new Intent(this, CityActivity.class);
		Bundle bunble = new Bundle();
		bunble.putString("state", option.label);
		intent.putExtras(bunble);

		startActivityForResult(intent, 100);

	}

	/**
	 * loading and task are cleared first, so a later refresh can start even when the rest of this
	 * method is skipped.
	 */
	@Override
	public final void onPageLoaded(PageLoader loader) {

		loading = false;
		task = null;

		// All UI and database work is skipped once the activity is finishing.
		if (!this.isFinishing()) {

			if (loader instanceof SiteListPage) {

				progressDialog.dismiss();

				// On failure, the stored table is left as it was and the alert reports the
				// connection problem.
				if (!loader.isSuccess()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setMessage("Cannot connect to the server, please check network connection.")
							.setCancelable(true).setPositiveButton("OK", new StateDialogListener(this));
					AlertDialog alert = builder.create();
					alert.show();
				} else {

					// parse the state and city data
					ArrayList regions = ((SiteListPage) loader).loadContent();

					// save the data to database
					MetroDatabase database = new MetroDatabase(this);
					// The table is cleared before saving, so the new download fully replaces the
					// stored data rather than merging with it.
					database.clearTable();
					database.saveAll(regions);
					loadRegions();

				}

			}

		}

	}

	/**
	 * Stores the chosen area, updates the title and reloads from the database without downloading;
	 * an area with no stored rows shows an empty list until a refresh.
	 */
	final void saveRegion(String region) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("SELECTED_REGION", region);
		editor.commit();

		updateTitle(region);

		loadRegions();

	}

	@Override
	public final boolean onHandleActionBarItemClick(greendroid.widget.ActionBarItem action, int position) {

		boolean result = true;
		// Position 0 is the single item added in onCreate and opens the area chooser; any other
		// position goes to the base class.
		switch (position) {

		case 0:
			this.showCountryDialog();
			break;
		default:
			result = super.onHandleActionBarItemClick(action, position);
		}

		return result;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_CANCELED closes this screen as well; the returned data is
		// not read or passed on.
		if (resultCode != RESULT_CANCELED) {
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		items = new ArrayList();
		adapter = new StateAdapter(this, this, items);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new StateItemClickListener(this));

		loading = false;

		loadRegions();

		// style listview
		ListView listView = super.getListView();

		Drawable dividerDrawable = new ColorDrawable(0xFF999999);
		listView.setDivider(dividerDrawable);
		listView.setDividerHeight(0);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		String selectedRegion = sharedPref.getString("SELECTED_REGION", "US");
		// STATE_VER works as a one-time marker. When it is 0 or missing, it is set to 1 and a
		// download is forced even if regions are stored; for example, version 0 with 40 stored
		// rows still fetches.
		int stateVersion = sharedPref.getInt("STATE_VER", 0);
		if (stateVersion <= 0) {

			SharedPreferences.Editor e = sharedPref.edit();
			e.putInt("STATE_VER", 1);
			e.commit();
		}

		// items.size() reflects the loadRegions call above, so an empty database for the selected
		// area also triggers a download.
		if (items.size() == 0 || stateVersion <= 0) {

			this.fetchStates();

		}

		updateTitle(selectedRegion);
		// The home button's icon is swapped for a world image, and the added List item becomes
		// action bar position 0.
		ImageButton button = (ImageButton) this.getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
		button.setImageResource(R.drawable.the_world);
		addActionBarItem(greendroid.widget.ActionBarItem.Type.List);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.state_list_menu, menu);

		return true;
	}

	/**
	 * Asks any download still in flight to cancel, passing false, and then drops the reference.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		if (task != null) {
			task.cancel(false);
			task = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false for unrecognised items so they fall through to default handling.
		boolean processed = true;

		if (item.getItemId() == R.id.menu_change_country) {
			this.showCountryDialog();
		} else if (item.getItemId() == R.id.menu_refresh) {
			this.fetchStates();
		} else {
			processed = false;
		}

		return processed;

	}

}
