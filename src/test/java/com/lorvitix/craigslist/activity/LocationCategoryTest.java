/*
 * Robolectric tests of choosing a location and a category from the search screen. Child screens
 * are started for a result, built from the peeked intent, and their results are then fed back to
 * the parent by hand, so the chain of results runs as it would on a device. Choices are checked
 * through saved preferences, the recent-locations store and the search screen's labels.
 */
package com.lorvitix.craigslist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitix.craigslist.ServerTest;
import com.lorvitix.craigslist.database.CategoryDatabase;
import com.lorvitix.craigslist.database.MetroDatabase;
import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.model.RecentMetros;
import com.lorvitix.craigslistfree.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3-6: location, sub-areas, recent locations and category, from the search screen. */
public class LocationCategoryTest extends ServerTest {
	/** The search screen, with the upgrade check already done today. */
	static SearchActivity search() {
		// Search screens built here use the saved preference under the empty key.
		prefs().edit().putLong("", System.currentTimeMillis()).commit();
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	static <T extends Activity> T next(Activity parent, Class<T> cls) {
		// Peeking leaves the intent in the queue, so returnTo can take it later to deliver the
		// child's result.
		Intent intent = shadowOf(parent).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void returnTo(Activity parent, Activity child) {
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		// This passes the child's result code and data to the parent's onActivityResult, under the
		// request the parent started it with.
		shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static List<String> labels(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	static void click(ListView list, String label, int id) {
		int i = labels(list, id).indexOf(label);
		assertTrue(label, i >= 0);
		// A null row view is enough here, because only the position is used to pick the item.
		list.performItemClick(null, i, i);
	}

	static void pick(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The index counts from the dialog's item array, so the label must match exactly.
		int i = List.of(shadowOf(d).getItems()).indexOf(item);
		assertTrue(item, i >= 0);
		shadowOf(d).clickOnItem(i);
	}

	/** Saves a US city to the recent locations, as choosing it does. */
	static void recent(String name, String url, String state) {
		Metro metro = new Metro();
		// region is set to US, so the city is stored like one picked under the US country.
		metro.name = name; metro.url = url; metro.state = state; metro.region = "US";
		RecentMetros.saveRecentMetro(RuntimeEnvironment.getApplication(), metro);
	}

	/** Taps a section in the category screen's section grid, which is open. */
	static void section(int position) {
		((GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
	}

	@Test
	public void cityIsChosenAndSaved() {
		SearchActivity search = search();
		tap(search.getWindow().getDecorView(), "Choose location");
		StateActivity states = next(search, StateActivity.class);
		// The states load in the background; the list is ready once it is not empty.
		waitFor(() -> states.items.size() > 0);
		// The load stores Canadian locations too, although only US states are listed.
		assertTrue(new MetroDatabase(states).getByState("Ontario").size() > 0);
		assertEquals(List.of("California", "Massachusetts", "New York"), labels(states.getListView(), R.id.state_row_name));
		// Bar child 2 opens the country dialog.
		states.getGDActionBar().getChildAt(2).performClick();
		pick("Canada");
		assertEquals(List.of("Ontario"), labels(states.getListView(), R.id.state_row_name));
		assertEquals("Choose Locations - Canada", states.getTitle().toString());
		// Clearing the table first shows that refresh fetches the locations again.
		new MetroDatabase(states).clearTable();
		states.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> !states.loading);
		assertTrue(new MetroDatabase(states).getByState("Ontario").size() > 0);
		states.onOptionsItemSelected(new RoboMenuItem(R.id.menu_change_country));
		pick("US");
		click(states.getListView(), "Massachusetts", R.id.state_row_name);
		CityActivity cities = next(states, CityActivity.class);
		assertEquals(List.of("Boston", "Worcester"), labels(cities.getListView(), R.id.state_row_name));
		click(cities.getListView(), "Worcester", R.id.state_row_name);
		// Picking a city saves it and finishes the city screen without waiting for the parent.
		assertTrue(cities.isFinishing());
		assertEquals("http://worcester.craigslist.org", prefs().getString("LOCATION_URL", null));
		assertEquals("Worcester", ((Metro) RecentMetros.loadRecentMetros(search).get(0)).name);
		// Results travel back through each parent in turn: cities to states, then states to
		// search.
		returnTo(states, cities);
		assertTrue(states.isFinishing());
		returnTo(search, states);
		assertEquals("Worcester", ((TextView) search.findViewById(R.id.search_city)).getText().toString());
		assertEquals("Massachusetts", ((TextView) search.findViewById(R.id.search_state)).getText().toString());
	}

	@Test
	public void metroSubAreaIsChosen() {
		recent("Fresno", "http://fresno.craigslist.org", "California");
		prefs().edit().putString("LOCATION_NAME", "Fresno").putString("LOCATION_URL", "http://fresno.craigslist.org").commit();
		SearchActivity search = search();
		tap(search, "Choose category");
		CategoryActivity categories = next(search, CategoryActivity.class);
		waitFor(() -> !categories.loadingCategories);
		// Bar child 2 opens the section grid; position 2 is Housing.
		categories.getGDActionBar().getChildAt(2).performClick();
		section(2); // Housing
		click(categories.getListView(), "Apts / Housing", R.id.category_row_name);
		returnTo(search, categories);
		search.findViewById(R.id.search_city).performClick();
		StateActivity states = next(search, StateActivity.class);
		waitFor(() -> states.items.size() > 0);
		click(states.getListView(), "New York", R.id.state_row_name);
		CityActivity cities = next(states, CityActivity.class);
		List<String> names = labels(cities.getListView(), R.id.state_row_name);
		assertEquals(2, names.size());
		// The order is not fixed, so the other city is at 1 - nyc.
		int nyc = names.indexOf("New York City"); // the metro shows the arrow, Albany does not
		assertEquals(View.VISIBLE, cities.getListView().getAdapter().getView(nyc, null, null).findViewById(R.id.state_row_image).getVisibility());
		assertEquals(View.INVISIBLE, cities.getListView().getAdapter().getView(1 - nyc, null, null).findViewById(R.id.state_row_image).getVisibility());
		click(cities.getListView(), "New York City", R.id.state_row_name);
		CityActivity areas = next(cities, CityActivity.class);
		// Choosing a metro opens a second city screen, which loads its sub-areas in the
		// background.
		waitFor(() -> !areas.loading);
		assertEquals("Locations - New York City", areas.getTitle().toString());
		// The metro itself comes first, followed by its sub-areas in server order.
		assertEquals(List.of("New York City", "manhattan", "brooklyn", "queens", "bronx", "staten island", "new jersey", "long island", "westchester", "fairfield"),
				labels(areas.getListView(), R.id.state_row_name));
		click(areas.getListView(), "brooklyn", R.id.state_row_name);
		// A sub-area is saved as the city address plus its sub-area path.
		assertEquals("http://newyork.craigslist.org/brk", prefs().getString("LOCATION_URL", null));
		// In this split city the housing category is saved as aap and shown as All Apartments.
		assertEquals("aap", prefs().getString("CATEGORY_URL", null));
		returnTo(cities, areas);
		returnTo(states, cities);
		returnTo(search, states);
		assertTrue(cities.isFinishing() && states.isFinishing());
		assertEquals("brooklyn", ((TextView) search.findViewById(R.id.search_city)).getText().toString());
		assertEquals("All Apartments", ((TextView) search.findViewById(R.id.search_category)).getText().toString());
		search.findViewById(R.id.search_city).performClick();
		pick("Fresno"); // outside the split cities "aap" goes back to "apa"
		assertEquals("apa", prefs().getString("CATEGORY_URL", null));
		assertEquals("Apts / Housing", ((TextView) search.findViewById(R.id.search_category)).getText().toString());
	}

	@Test
	public void recentLocationIsPicked() {
		SearchActivity search = search();
		recent("Boston", "http://boston.craigslist.org", "Massachusetts");
		recent("Fresno", "http://fresno.craigslist.org", "California");
		tap(search.getWindow().getDecorView(), "Choose location");
		// Recent locations are listed newest first, below the entry for choosing a new one.
		assertEquals(List.of("<Select New Location...>", "Fresno", "Boston"), List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		pick("Boston");
		assertEquals("Boston", ((TextView) search.findViewById(R.id.search_city)).getText().toString());
		assertEquals("Massachusetts", ((TextView) search.findViewById(R.id.search_state)).getText().toString());
		assertEquals("http://boston.craigslist.org", prefs().getString("LOCATION_URL", null));
		// Picking a recent location moves it to the front of the list.
		assertEquals("Boston", ((Metro) RecentMetros.loadRecentMetros(search).get(0)).name);
		search.findViewById(R.id.search_city).performClick();
		pick("<Select New Location...>");
		// The new-location entry starts the state screen.
		next(search, StateActivity.class);
	}

	@Test
	public void categoryIsChosen() {
		prefs().edit().putString("LOCATION_URL", "http://fresno.craigslist.org").commit();
		SearchActivity search = search();
		tap(search.getWindow().getDecorView(), "Choose category");
		CategoryActivity categories = next(search, CategoryActivity.class);
		waitFor(() -> !categories.loadingCategories);
		// More than 100 rows show that categories for all sections are stored, not only the one
		// shown.
		assertTrue(new CategoryDatabase(categories).getBySection(null).size() > 100);
		ListView list = categories.getListView();
		List<String> rows = labels(list, R.id.category_row_name);
		// The list opens on For Sale, with an ALL row first and a row for more categories last.
		assertEquals("ALL For Sale", rows.get(0));
		assertTrue(rows.contains("Bikes - By Owner"));
		assertEquals("More Categories ...", rows.get(rows.size() - 1));
		assertEquals("Choose Categories - For Sale", categories.getTitle().toString());
		// The last row opens the section grid.
		list.performItemClick(null, rows.size() - 1, 0);
		section(2); // Housing
		assertEquals("Choose Categories - Housing", categories.getTitle().toString());
		// Switching sections saves its ALL category and the section name straight away.
		assertEquals("ALL Housing", prefs().getString("CATEGORY_NAME", null));
		assertEquals("Housing", prefs().getString("SECTION_NAME", null));
		categories.getGDActionBar().getChildAt(2).performClick();
		section(7); // Jobs
		assertEquals("Jobs", categories.categoryList.get(0).section);
		// Clearing the table first shows that refresh fetches the categories again.
		new CategoryDatabase(categories).clearTable();
		categories.onOptionsItemSelected(new RoboMenuItem(R.id.menu_category_refresh));
		waitFor(() -> !categories.loadingCategories);
		assertTrue(new CategoryDatabase(categories).getBySection(null).size() > 100);
		click(list, "Software / Qa / Dba", R.id.category_row_name);
		assertTrue(categories.isFinishing());
		// Picking a category saves its code and finishes the screen.
		assertEquals("sof", prefs().getString("CATEGORY_URL", null));
		returnTo(search, categories);
		assertEquals("Software / Qa / Dba", ((TextView) search.findViewById(R.id.search_category)).getText().toString());
		assertEquals("Jobs", ((TextView) search.findViewById(R.id.search_section)).getText().toString());
	}
}
