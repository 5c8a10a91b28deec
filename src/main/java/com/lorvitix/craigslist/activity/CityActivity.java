/*
 * Shows a pickable list of craigslist locations in one of two modes. If the intent carries
 * "state", the list comes from MetroDatabase. If it carries a complete metro instead, that metro's
 * sub-area page is loaded in the background through SublinkParser and PageLoadTask, and
 * onPageLoaded fills the list. Picking a metro marked isDefault opens another CityActivity for its
 * sub-areas, and each child's result is passed back up through onActivityResult. Picking any other
 * entry stores it as the location in shared preferences, adjusts the housing category, records it
 * as recent and finishes with RESULT_OK.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.database.MetroDatabase;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoadTask;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.http.SublinkParser;
import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.model.RecentMetros;
import com.lorvitix.craigslistfree.R;

import greendroid.app.GDListActivity;

import java.util.ArrayList;

public class CityActivity extends GDListActivity implements PageListener {

	String state;
	Metro metroItem;
	ArrayList<Metro> cities;
	CityAdapter adapter;
	
	/**
	 * Keeps a second sub-area request from starting while one is pending; onPageLoaded clears it.
	 */
	boolean loading;
	ProgressDialog progressDialog = null;
	/**
	 * Held so onDestroy can cancel a load that is still pending.
	 */
	PageLoadTask task = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		state = extras.getString("state");
		Metro metroTmp = new Metro();
		metroTmp.name = extras.getString("MetroItem.name");
		metroTmp.url = extras.getString("MetroItem.url");
		metroTmp.state = extras.getString("MetroItem.state");
		metroTmp.region = extras.getString("MetroItem.region");
		// All four extras must be present; otherwise metroItem stays null, and without "state"
		// nothing is loaded and the title is just "Locations".
		if (metroTmp.name == null || metroTmp.url == null || metroTmp.state == null || metroTmp.region == null)
			metroItem = null;
		else
			metroItem = metroTmp;

		// The adapter wraps this same list instance, so every later load must clear and refill it
		// in place and then notify the adapter, never replace it.
		cities = new ArrayList();
		adapter = new CityAdapter(this, this, cities);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new CityItemClickListener(this));
		loading = false;

		// Runs after the adapter is attached because the state branch fills the list and notifies
		// the adapter synchronously.
		loadCities();

		ListView list = getListView();
		list.setDivider(new ColorDrawable(0xff999999));
		list.setDividerHeight(0);

		if (state != null) {
			setTitle("Locations - " + state);
		} else if (metroItem != null) {
			setTitle("Locations - " + metroItem.name);
		} else {
			setTitle("Locations");
		}
		ImageButton home = (ImageButton) getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
		home.setImageResource(R.drawable.map);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// cancel(false) does not interrupt a load already running, and the reference is
			// dropped so nothing else touches it.
			task.cancel(false);
			task = null;
		}
	}

	private void loadCities() {
		if (state != null) {
			MetroDatabase db = new MetroDatabase(this);
			cities.clear();
			ArrayList items = db.getByState(state);
			for (Metro m : (ArrayList<Metro>) items) {
				// metros that are split into sub-areas
				String urls[] = new String[] { 
						"http://phoenix.craigslist.org", "http://losangeles.craigslist.org",
						"http://sandiego.craigslist.org", "http://sfbay.craigslist.org",
						"http://washingtondc.craigslist.org",
						"http://fortlauderdale.craigslist.org", "http://fortmyers.craigslist.org",
						"http://miami.craigslist.org", "http://tampa.craigslist.org",
						"http://westpalmbeach.craigslist.org", "http://atlanta.craigslist.org",
						"http://honolulu.craigslist.org", "http://chicago.craigslist.org",
						"http://boston.craigslist.org", "http://detroit.craigslist.org",
						"http://minneapolis.craigslist.org", "http://newyork.craigslist.org",
						"http://portland.craigslist.org", "http://dallas.craigslist.org",
						"http://seattle.craigslist.org", "http://vancouver.craigslist.ca",
						"http://toronto.craigslist.ca" 
				};
				// A metro is marked isDefault only when its url equals one of these entries
				// exactly; a trailing slash or a different case would not match, and such a metro
				// is selected directly instead of drilled into.
				boolean contains = false;
				for (String s : urls) {
					if (m.url.compareTo(s) == 0) {
						contains = true;
						break;
					}
				}
				if (contains) m.isDefault = true;
			}
			
			cities.addAll(items);
			adapter.notifyDataSetChanged();
		} else if (metroItem != null && !loading) {
			loading = true;
			// The final true makes the dialog cancelable, so the user can dismiss it while the
			// load keeps running.
			progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);

			PageLoader request = new SublinkParser(metroItem.url);
			task = new PageLoadTask();
			task.setListener(this);
			task.execute(request);
		}
	}

	/**
	 * Returns true at the first entry equal to value ignoring case, and false for an empty list.
	 */
	private static boolean containsIgnoreCase(String value, String[] list) {
		boolean ret = false;
		for (String s : list) {
			if (value.compareToIgnoreCase(s) == 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// switches the saved housing category between "apa" and the split categories used by Boston and New York
	private void fixCategoryPrefs() {
		String boston[] = new String[] { "boston", "boston/camb/brook", "northwest/merrimack", "metro west",
				"north shore", "south shore" };
		String newYork[] = new String[] { "new york city", "manhattan", "brooklyn", "queens", "bronx", "staten island",
				"new jersey", "long island", "westchester", "fairfield" };
		String newApartments[] = new String[] { "aap", "abo", "nfb", "fee", "nfa", "aiv" };

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		String location = preferences.getString("LOCATION_NAME", "");
		String category = preferences.getString("CATEGORY_URL", "");
		// Example: category "apa" with location "Brooklyn" becomes "aap"/"All Apartments";
		// category "abo" with location "Seattle" falls back to "apa"/"Apts / Housing"; other
		// categories are left untouched.
		if (category.compareTo("apa") == 0) {
			if (containsIgnoreCase(location, boston) || containsIgnoreCase(location, newYork)) {
				editor.putString("CATEGORY_URL", "aap");
				editor.putString("CATEGORY_NAME", "All Apartments");
				editor.commit();
			}
		} else if (containsIgnoreCase(category, newApartments)) {
			if (!containsIgnoreCase(location, boston) && !containsIgnoreCase(location, newYork)) {
				editor.putString("CATEGORY_URL", "apa");
				editor.putString("CATEGORY_NAME", "Apts / Housing");
				editor.commit();
			}
		}
	}

	final void selectItem(Metro metro) {
		// Metros with sub-areas open a nested CityActivity under request code 100 instead of being
		// chosen.
		if (metro.isDefault) {
			Intent intent = new Intent(this, CityActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("MetroItem.name", metro.name);
			bundle.putString("MetroItem.url", metro.url);
			bundle.putString("MetroItem.state", metro.state);
			bundle.putString("MetroItem.region", metro.region);
			intent.putExtras(bundle);
			startActivityForResult(intent, 100);
		} else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("LOCATION_NAME", metro.name);
			editor.putString("LOCATION_URL", metro.url);
			editor.putString("STATE_NAME", metro.state);
			editor.commit();
			// Must run after the commit above, because it reads the newly stored LOCATION_NAME
			// from preferences.
			fixCategoryPrefs();
			
			RecentMetros.saveRecentMetro(this, metro);
			
			setResult(RESULT_OK, null);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Relays the child's result unchanged. A cancel keeps this screen open so another entry
		// can be picked; any other result finishes it too, so a pick deep in the chain unwinds
		// every nested screen.
		setResult(resultCode, data);
		if (resultCode != RESULT_CANCELED) finish();
	}
	
	@Override
	public final void onPageLoaded(PageLoader request) {
		// Reset before the isFinishing check so a new load can start later even when this result
		// is ignored.
		loading = false;
		task = null;
		if (isFinishing()) return;

		if (request instanceof SublinkParser) {
			// The dialog is only created on the sub-area path, which is the only caller that ends
			// in a SublinkParser result.
			progressDialog.dismiss();
			SublinkParser sublink = (SublinkParser) request;
			if (request.isSuccess()) {
				ArrayList items = sublink.getSublinks(metroItem);
				// Clearing and refilling the list in place keeps the adapter's reference valid.
				cities.clear();
				cities.addAll(items);
				adapter.notifyDataSetChanged();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Cannot connect to the server, please check network connection.").setCancelable(true)
						.setPositiveButton("OK", new CityDialogListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
