/*
 * Robolectric tests of the result list. They build the search screen from saved preferences, tap
 * Browse or Search, and open the ItemListActivity it starts, waiting until the first page has
 * loaded. The tests then read rows built fresh from the list adapter. They cover paging, keyword
 * settings, empty results, favorites, the bug-report mail, the hotspot warning, fast scrolling and
 * network errors.
 */
package com.lorvitix.craigslist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitix.craigslist.CraigslistStartup;
import com.lorvitix.craigslist.ServerTest;
import com.lorvitix.craigslist.database.FavoriteDatabase;
import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.CustomFastScrollView;
import com.lorvitix.craigslistfree.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 10, 23, 24, 25, 26: the result list, reached from the search screen. */
public class BrowseTest extends ServerTest {

	/** The search screen with a saved location and category (the upgrade check just done). */
	static SearchActivity searchScreen(String locationUrl, String category) {
		// SearchActivity reads these preferences when it is created, so they are committed before
		// the activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("LOCATION_NAME", "new york city").putString("LOCATION_URL", locationUrl)
				.putString("STATE_NAME", "New York").putString("CATEGORY_NAME", "furniture")
				.putString("CATEGORY_URL", category).putString("SECTION_NAME", "for sale")
				.putLong("", System.currentTimeMillis()).commit();
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	/** Taps "Browse" or "Search" and opens the result list it starts; waits for its first page. */
	static ItemListActivity results(SearchActivity search, String button) {
		tap(search, button);
		// The intent is taken off the queue, so a later call returns the next activity started,
		// not this one.
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
		ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, next).setup().get();
		// The list's progressDialog is cleared once the first page has arrived, so its rows can be
		// read straight after this returns.
		waitFor(() -> list.progressDialog == null);
		return list;
	}

	static ItemListActivity browse(String category) {
		// Every browse runs against the http base address of the same city.
		return results(searchScreen("http://newyork.craigslist.org", category), "Browse");
	}

	static View row(ItemListActivity list, int position) {
		ListView lv = list.getListView();
		// Passing null as convertView makes the adapter inflate a new row, so each call shows the
		// current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Lets the next frame lay the screen out. */
	static void frame() {
		// The looper clock moves on by 50 ms, enough for posted layout work to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static int indexOf(ArrayList items, String title) {
		for (int i = 0; i < items.size(); i++)
			if (title.equals(((Listing) items.get(i)).title)) return i;
		// The result is -1 when no listing has this title.
		return -1;
	}

	@Test
	public void browseListsRowsFillsDetailsAndLoadsMore() {
		ItemListActivity list = browse("fuo");
		assertEquals("new york city", list.getGDActionBar().getTitle().toString());
		// 100 listings and one footer row give the 101 rows of the list view; the footer is at
		// position 100.
		assertEquals(100, list.items.size());
		assertEquals(101, list.getListView().getCount());
		assertEquals("Load More Items ...", text(row(list, 100), R.id.footer_view_item));

		int i = indexOf(list.items, "Mid-century walnut dresser");
		Listing dresser = (Listing) list.items.get(i);
		// Row details load in the background, so the row is read only once the body has arrived.
		waitFor(() -> dresser.body != null);
		View row = row(list, i);
		assertEquals("$150", text(row, R.id.row_price));
		assertTrue(text(row, R.id.row_subtitle1).startsWith("manhattan  \u2727  "));
		assertEquals("1 hours", text(row, R.id.row_subtitle2));
		assertTrue(text(row, R.id.row_description).contains("Six drawers, light scratches on top."));
		android.widget.ImageView image = row.findViewById(R.id.row_web_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		waitFor(() -> image.getDrawable() != null);

		String base = list.searchInfo.baseUrl;
		// Pointing baseUrl at a host that cannot be reached makes the footer's next-page load
		// fail, so the error dialog shows.
		list.searchInfo.baseUrl = "http://nowhere.craigslist.org"; // the network is lost for a moment
		list.getListView().performItemClick(row(list, 100), 100, 100);
		waitFor(() -> list.progressDialog == null);
		assertEquals("Cannot connect to the server, please check network connection.", message(dialog()));
		// Once the address is restored, the same footer tap loads the next page.
		list.searchInfo.baseUrl = base;
		list.getListView().performItemClick(row(list, 100), 100, 100);
		waitFor(() -> list.progressDialog == null);
		// The offset s=100 equals the number of items already loaded.
		assertEquals("http://newyork.craigslist.org/search/fuo?s=100", list.listingUrl);
		assertEquals(113, list.items.size());
		// The row count now equals the item count, so no footer row is shown after this page.
		assertEquals(113, list.getListView().getCount());
	}

	@Test
	public void keywordSearchSendsTheSettings() {
		SearchActivity search = searchScreen("http://newyork.craigslist.org", "fuo");
		// These settings are saved after the screen is built but before Search is tapped, and they
		// still reach the request URL, so they are read at tap time.
		PreferenceManager.getDefaultSharedPreferences(search).edit().putString("SEARCH_PRICE_MIN", "100")
				.putString("SEARCH_PRICE_MAX", "400").putInt("SEARCH_HAS_IMAGE", 1).putString("SEARCH_SCOPE", "Title Only")
				.putString("SEARCH_SORT_ORDER", "Low Price").commit();
		((EditText) search.findViewById(R.id.search_key)).setText("Blümchen");
		ItemListActivity list = results(search, "Search");
		assertEquals("\"Blümchen\" in new york city", list.getGDActionBar().getTitle().toString());
		// The query is percent-encoded as Latin-1 (ü becomes %FC). Title Only maps to srchType=T
		// and Low Price maps to sort=priceasc.
		assertEquals("http://newyork.craigslist.org/search/fuo?query=Bl%FCmchen&srchType=T&minAsk=100&maxAsk=400&hasPic=1&sort=priceasc",
				list.listingUrl);
		assertEquals(2, list.items.size());
		int last = 0;
		for (Object o : list.items) {
			Listing l = (Listing) o;
			// substring(1) drops the leading dollar sign before parsing.
			int price = Integer.parseInt(l.price.substring(1));
			// Math.max(100, last) checks the lower bound and the ascending order together: the
			// first price must be at least 100, and each later one at least the one before.
			assertTrue(l.title, l.title.startsWith("Blümchen") && price >= Math.max(100, last) && price <= 400);
			last = price;
		}
	}

	@Test
	public void searchWithNoMatchSaysNothingFound() {
		SearchActivity search = searchScreen("http://newyork.craigslist.org", "fuo");
		// With no saved section, the search still runs and reaches the no-results dialog.
		prefs().edit().remove("SECTION_NAME").commit(); // a category saved with no section
		((EditText) search.findViewById(R.id.search_key)).setText("zebra");
		ItemListActivity list = results(search, "Search");
		assertEquals("Nothing found for this search ( All words must match ).",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// An empty result shows no footer row either.
		assertEquals(0, list.getListView().getAdapter().getCount());
	}

	@Test
	public void favoritesListAndClearAll() {
		FavoriteDatabase db = new FavoriteDatabase(RuntimeEnvironment.getApplication());
		// Favorites are written straight to the database, so the list is built only from stored
		// rows.
		for (String id : new String[] {"3799000101", "3799000105"}) {
			Listing l = new Listing();
			l.title = "Listing " + id;
			l.url = "http://newyork.craigslist.org/mnh/fuo/" + id + ".html";
			l.images = new ArrayList();
			db.saveItem(l);
		}
		SearchActivity search = searchScreen("http://newyork.craigslist.org", "fuo");
		shadowOf(search).clickMenuItem(R.id.menu_favorites);
		ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("Favorites", list.getGDActionBar().getTitle().toString());
		// Row 0 holds the second item saved, so favorites are listed newest first.
		assertEquals("Listing 3799000105", text(row(list, 0), R.id.row_title));
		// Two favorites put the clear-all footer at position 2.
		assertEquals("Clear All Favorites", text(row(list, 2), R.id.footer_view_item));

		list.getListView().performItemClick(row(list, 2), 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want remove all favorite items?", shadowOf(dialog).getMessage().toString());
		// The positive button empties both the adapter and the database.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertTrue(db.loadAll().isEmpty());
	}

	@Test
	public void bugReportMailsDeviceInfoAndFirstRows() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile network and Wi-Fi disconnected, the report's network line reads Unknown.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi only tablet, off the Wi-Fi
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		ItemListActivity list = browse("fuo");
		shadowOf(list).clickMenuItem(R.id.item_list_debug);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bugreport@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Craigslist Mobile Bug Report - Listing", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The report names the device model and the request URL, counts all 100 items and includes
		// the title of item 19, the twentieth row.
		assertTrue(body, body.contains(android.os.Build.MODEL) && body.contains("\nUnknown\n") && body.contains("URL2: ( http://newyork.craigslist.org/search/fuo )")
				&& body.contains("100 items") && body.contains("[" + ((Listing) list.items.get(19)).title + "]"));
	}

	@Test
	public void hotspotWarningOnceAndNoStopsIt() {
		// The static flag is forced on, so the warning may show no matter what state earlier tests
		// left.
		ItemListActivity.showWifiWarning = true;
		ItemListActivity list = browse("laf");
		assertEquals("Found: grey tabby cat", ((Listing) list.items.get(0)).title);
		// rows 0 and 1 link with a space, in two loaders: each is skipped, none fails, row 2 fills
		Listing keys = (Listing) list.items.get(2);
		// The test waits for every item loader to finish, not only for row 2, so a late loader
		// cannot show a second warning after the count.
		waitFor(() -> keys.body != null && Arrays.stream(list.itemTasks).allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
		// Rows whose link holds a space are skipped by the loaders, which still finish normally
		// rather than being cancelled.
		assertTrue(Arrays.stream(list.itemTasks).noneMatch(AsyncTask::isCancelled));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("Are you using a public Wifi hotspot?"));
		assertEquals(1, warnings());
		press(warning, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(warning.isShowing());

		// Browsing again after No shows no new warning, so the count stays at 1.
		browse("laf");
		assertEquals(1, warnings());
	}

	static long warnings() {
		// Concatenating with "" turns a null message into the text "null", so dialogs without a
		// message are filtered out rather than throwing.
		return ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& ("" + shadowOf((AlertDialog) d).getMessage()).startsWith("Are you using a public Wifi hotspot?")).count();
	}

	@Test
	public void fastScrollThumbDragsTheList() {
		ItemListActivity list = browse("fuo");
		ListView lv = list.getListView();
		CustomFastScrollView scroller = (CustomFastScrollView) lv.getParent();
		// The list is moved away and back, with a frame after each, so it has laid out and
		// scrolled before the drag starts.
		lv.setSelection(1);
		frame();
		lv.setSelection(0);
		frame();
		// The touch lands 5 pixels inside the right edge and 5 from the top, where the thumb sits
		// while the list is at its start.
		int x = scroller.getWidth() - 5;
		long t = SystemClock.uptimeMillis();
		assertTrue(scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0)));
		// Dragging to 90% of the height should move the list most of the way down its 101 rows.
		int y = scroller.getHeight() * 9 / 10;
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		frame();
		// A first visible position beyond 80 shows the drag scrolled the list and did not just
		// move the thumb.
		assertTrue(lv.getFirstVisiblePosition() > 80);
	}

	@Test
	public void networkErrorToastOncePerFailingTask() {
		// Clearing the session context and building the startup activity again gives this test a
		// freshly initialised session.
		Session.setContext(null);
		Robolectric.buildActivity(CraigslistStartup.class).setup();
		ItemListActivity list = results(searchScreen("http://nowhere.craigslist.org", "fuo"), "Search");
		// Exactly one toast shows, although the search fails, and the failure also shows a dialog.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
		assertEquals("Cannot connect to the server, please check network connection.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(list.items.isEmpty());
	}
}
