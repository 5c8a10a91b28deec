/*
 * Checks the search screen, its settings list and the upgrade offer at launch, under Robolectric.
 * The search screen reads saved choices from shared preferences when built, so tests write
 * preferences and then rebuild it. The settings screen writes preferences back on Save, and the
 * search screen re-marks its settings button after receiving the result.
 */
package com.lorvitix.craigslist.activity;

import static com.lorvitix.craigslist.activity.LocationCategoryTest.next;
import static com.lorvitix.craigslist.activity.LocationCategoryTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvitix.craigslist.ServerTest;
import com.lorvitix.craigslistfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 7 and 21: the search screen, its settings screen and the upgrade check. */
public class SearchSettingsTest extends ServerTest {
	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return message(dialog());
	}

	@Test
	public void searchScreenShowsSavedChoices() {
		SearchActivity search = search();
		// Before a location is saved, Choose category and Browse only show a dialog.
		tap(search.getWindow().getDecorView(), "Choose category");
		assertEquals("Please choose your location first", message());
		tap(search.getWindow().getDecorView(), "Browse");
		assertEquals("Please choose your location", message());
		Button settings = (Button) search.findViewById(R.id.search_settings);
		assertEquals("Search Settings", text(settings));
		assertEquals(R.drawable.grey_button, shadowOf(settings.getBackground()).getCreatedFromResId());
		// Any non-default setting, here has-image, adds an asterisk to the settings button and
		// gives it the red background.
		prefs().edit().putString("LOCATION_NAME", "fresno").putString("STATE_NAME", "California").putString("CATEGORY_NAME", "Bikes")
				.putString("SECTION_NAME", "For Sale").putInt("SEARCH_HAS_IMAGE", 1).commit();
		search = search();
		assertEquals("fresno", text(search.findViewById(R.id.search_city)));
		assertEquals("California", text(search.findViewById(R.id.search_state)));
		assertEquals("Bikes", text(search.findViewById(R.id.search_category)));
		assertEquals("For Sale", text(search.findViewById(R.id.search_section)));
		settings = (Button) search.findViewById(R.id.search_settings);
		assertEquals("Search Settings*", text(settings));
		assertEquals(R.drawable.red_button, shadowOf(settings.getBackground()).getCreatedFromResId());
	}

	@Test
	public void searchSettingsAreSaved() {
		SearchActivity search = search();
		search.findViewById(R.id.search_settings).performClick();
		SearchSettingActivity s = next(search, SearchSettingActivity.class);
		ListView list = s.getListView();
		idle();
		// Only after idling is the list laid out with its six rows. Rows 0 to 4 hold min price,
		// max price, has image, scope and sort.
		assertEquals(6, list.getChildCount());
		((EditText) list.getChildAt(0).findViewById(R.id.search_setting_min_price)).setText("500");
		((EditText) list.getChildAt(1).findViewById(R.id.search_setting_max_price)).setText("100");
		list.getChildAt(2).findViewById(R.id.search_setting_has_image).performClick();
		((Spinner) list.getChildAt(3).findViewById(R.id.search_setting_scope)).setSelection(1);
		((Spinner) list.getChildAt(4).findViewById(R.id.search_setting_sort)).setSelection(2);
		idle();
		// Save refuses a minimum above the maximum and writes nothing. Once accepted, spinner
		// positions 1 and 2 are stored as their labels, Title Only and Low Price.
		tap(list, "Save");
		assertEquals("The minimum price should be less than maximum price.", message());
		assertFalse(s.isFinishing());
		assertNull(prefs().getString("SEARCH_PRICE_MIN", null));
		((EditText) list.getChildAt(1).findViewById(R.id.search_setting_max_price)).setText("900");
		tap(list, "Save");
		assertTrue(s.isFinishing());
		assertEquals("500", prefs().getString("SEARCH_PRICE_MIN", null));
		assertEquals("900", prefs().getString("SEARCH_PRICE_MAX", null));
		assertEquals(1, prefs().getInt("SEARCH_HAS_IMAGE", 0));
		assertEquals("Title Only", prefs().getString("SEARCH_SCOPE", null));
		assertEquals("Low Price", prefs().getString("SEARCH_SORT_ORDER", null));
		// Handing back any result makes the search screen redraw the button from the new
		// preferences.
		shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, 0, null);
		assertEquals("Search Settings*", text(search.findViewById(R.id.search_settings)));

		// A fresh settings screen reads the saved values back, so has image starts checked.
		s = Robolectric.buildActivity(SearchSettingActivity.class).setup().get();
		list = s.getListView();
		idle();
		assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.search_setting_has_image)).isChecked());
		tap(list, "Reset");
		// After Reset, back asks whether to save, and the negative button still finishes the
		// screen.
		assertTrue(SearchSettingActivity.hasDefaultSettings(s));
		LoginPostTest.back(s);
		assertFalse(s.isFinishing());
		assertEquals("Do you want to save the new search settings?", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
	}

	@Test
	public void newerVersionIsOffered() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// The upgrade offer comes up on launch without any tap.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Newer version 9.9 is available. Do you want to upgrade?", message());
		Button upgrade = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Upgrade", upgrade.getText().toString());
		// Upgrade starts ACTION_VIEW on the store page and stores a positive check time.
		upgrade.performClick();
		idle();
		Intent store = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.lorvitix.craigslistfree", store.getDataString());
		long checked = prefs().getLong("", 0);
		assertTrue(checked > 0);
		ShadowAlertDialog.reset();
		// A second launch leaves the stored time unchanged and shows no dialog, so the check does
		// not run again right after one.
		Robolectric.buildActivity(SearchActivity.class).setup();
		idle();
		assertEquals(checked, prefs().getLong("", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
