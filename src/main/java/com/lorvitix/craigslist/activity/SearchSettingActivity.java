/*
 * Edits the saved search filters (price range, image-only flag, search scope and sort order) shown
 * as a list of fixed cells. onCreate queues six cell layouts and loads the stored values into
 * fields; setupViews takes a cell's root view, pushes those fields into whichever widgets it finds
 * and attaches watchers and listeners that write edits back. Saving validates the prices, writes
 * the fields to the default SharedPreferences and closes; Back after a change asks whether to
 * save, and reset removes the stored keys and reloads. hasDefaultSettings lets callers with only a
 * Context tell whether any filter departs from its default.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvitix.craigslistfree.R;

import greendroid.app.GDListActivity;

import java.util.ArrayList;

public class SearchSettingActivity extends GDListActivity {

	/**
	 * member variables
	 */
	SearchSettingAdapter adapter;
	/**
	 * Layout resource ids, one per cell, passed to the adapter in onCreate; the adapter then
	 * receives six ids in display order.
	 */
	ArrayList<Integer> items;
	/**
	 * Price bounds as typed text; null means no bound was stored or entered.
	 */
	String maxPrice = null;
	String minPrice = null;
	/**
	 * Image-only flag stored as an int: 0 is off, and any other value counts as on in both
	 * setupViews and hasDefaultSettings.
	 */
	int hasImage = 0;
	/**
	 * Scope and sort order hold the spinner option text itself, matched against the resource
	 * arrays by exact string comparison.
	 */
	String scope = null;
	String sortOrder = null;
	/**
	 * Raised by resetSettings(View); once true, the Back key shows the save prompt instead of
	 * closing.
	 */
	boolean settingsChanged = false;

	/**
	 * check for price validation
	 */
	private boolean validatePrices() {

		// Missing or unparsable bounds fall back to the widest int range, so they can never trip
		// the check. For example, min "50" with max "abc" compares 50 against Integer.MAX_VALUE
		// and passes.
		boolean result = true;
		int maxP = Integer.MAX_VALUE;
		int minP = Integer.MIN_VALUE;

		if (maxPrice != null) {

			// Cuts everything from the first dot, so "12.99" becomes "12" before parsing; this
			// also rewrites the field that saveSettings later stores.
			maxPrice = maxPrice.replaceFirst("\\..*", "");

			try {
				// A NumberFormatException (empty text, letters, or a value beyond int range) is
				// swallowed, leaving maxP at its default.
				maxP = Integer.parseInt(maxPrice);
			} catch (Exception e) {

			}

		}
		if (minPrice != null) {

			minPrice = minPrice.replaceFirst("\\..*", "");

			try {
				minP = Integer.parseInt(minPrice);
			} catch (Exception e) {
			}

		}

		// Only a strictly larger minimum fails, so equal bounds such as 100 and 100 pass. For min
		// 200 and max 100, the alert is shown and false stops saveSettings before anything is
		// written.
		if (minP > maxP) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("The minimum price should be less than maximum price.").setCancelable(false)
					.setPositiveButton("OK", new SearchSettingDialogListener(this));
			AlertDialog alert = builder.create();
			alert.show();

			result = false;
		}

		return result;

	}

	/**
	 * Returns true only when every stored filter is at its default: no key, an empty price, image
	 * flag 0, sort order "Recent" and scope "Entire Post". Each check runs, and any single
	 * difference makes the result false.
	 */
	public static boolean hasDefaultSettings(Context context) {

		boolean result = true;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String maxPrice = sharedPref.getString("SEARCH_PRICE_MAX", null);
		// An empty stored price counts as default, the same as an absent key.
		if (maxPrice != null && maxPrice.length() > 0) {
			result = false;
		}

		String minPrice = sharedPref.getString("SEARCH_PRICE_MIN", null);
		if (minPrice != null && minPrice.length() > 0) {
			result = false;
		}

		int hasImage = sharedPref.getInt("SEARCH_HAS_IMAGE", 0);
		if (hasImage != 0) {
			result = false;
		}

		String sortOrder = sharedPref.getString("SEARCH_SORT_ORDER", null);
		// compareTo is case-sensitive, so a stored "recent" would count as a changed setting.
		if (sortOrder != null && sortOrder.compareTo("Recent") != 0) {

			result = false;

		}
		String scope = sharedPref.getString("SEARCH_SCOPE", null);
		if (scope != null && scope.compareTo("Entire Post") != 0) {

			result = false;

		}

		return result;
	}

	/**
	 * load search settings from preferences
	 */
	private void loadSettings() {
		// Missing keys give null, or 0 for the image flag; setupViews then leaves spinners and
		// price fields unset and the checkbox unchecked.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		maxPrice = sharedPref.getString("SEARCH_PRICE_MAX", null);
		minPrice = sharedPref.getString("SEARCH_PRICE_MIN", null);
		hasImage = sharedPref.getInt("SEARCH_HAS_IMAGE", 0);
		sortOrder = sharedPref.getString("SEARCH_SORT_ORDER", null);
		scope = sharedPref.getString("SEARCH_SCOPE", null);
	}

	/**
	 * Removes the keys rather than writing defaults, so hasDefaultSettings sees them as absent. It
	 * then reloads the now-null fields and notifies the adapter so the cells are redrawn.
	 */
	void resetSettings() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.remove("SEARCH_PRICE_MAX");
		editor.remove("SEARCH_PRICE_MIN");
		editor.remove("SEARCH_HAS_IMAGE");
		editor.remove("SEARCH_SCOPE");
		editor.remove("SEARCH_SORT_ORDER");

		// commit writes synchronously, so the following loadSettings reads the cleared values.
		editor.commit();

		loadSettings();

		adapter.notifyDataSetChanged();

	}

	/**
	 * Every lookup is null-checked, so a root view that holds only some of these widgets gets only
	 * those filled and wired.
	 */
	final void setupViews(View root) {

		// max price field
		EditText priceMax = (EditText) root.findViewById(R.id.search_setting_max_price);
		if (priceMax != null) {

			if (maxPrice != null) {
				priceMax.setText(maxPrice);
			}

			// The stored text is set before the watcher is attached, so filling in the saved value
			// does not itself count as an edit.
			priceMax.addTextChangedListener(new SearchSettingNameWatcher(this));

		}

		// min price field
		EditText priceMin = (EditText) root.findViewById(R.id.search_setting_min_price);
		if (priceMin != null) {

			if (minPrice != null) {
				priceMin.setText(minPrice);
			}

			priceMin.addTextChangedListener(new SearchSettingKeywordWatcher(this));

		}

		// has image checkbox
		CheckBox cb = (CheckBox) root.findViewById(R.id.search_setting_has_image);
		if (cb != null) {

			if (hasImage == 0) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}

			cb.setOnClickListener(new SearchSettingCheckBoxListener(this));

		}

		// search scope spinner
		Spinner spinner = (Spinner) root.findViewById(R.id.search_setting_scope);
		if (spinner != null) {

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.search_scope_array,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			if (scope != null) {

				// Linear search over the resource array's labels; with no match, the spinner keeps
				// its initial item. The loop does not break, so if labels are duplicated the last
				// match wins.
				for (int i = 0; i < adapter.getCount(); i++) {

					String option = adapter.getItem(i).toString();
					if (scope.compareTo(option) == 0) {

						spinner.setSelection(i);
					}
				}

			}

			spinner.setOnItemSelectedListener(new SearchSettingFirstSpinnerListener(this));

		}

		// sort order spinner
		spinner = (Spinner) root.findViewById(R.id.search_setting_sort);
		if (spinner != null) {

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.search_sort_array,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			if (sortOrder != null) {

				for (int i = 0; i < adapter.getCount(); i++) {

					String option = adapter.getItem(i).toString();
					if (sortOrder.compareTo(option) == 0) {

						spinner.setSelection(i);
					}
				}

			}

			spinner.setOnItemSelectedListener(new SearchSettingSecondSpinnerListener(this));

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		items = new ArrayList();
		adapter = new SearchSettingAdapter(this, this, items);
		setListAdapter(adapter);

		// Cells appear in this add order: min price, max price, image checkbox, scope, sort, then
		// the buttons row.
		adapter.add(R.layout.search_setting_min_price_cell);
		adapter.add(R.layout.search_setting_max_price_cell);
		adapter.add(R.layout.search_setting_has_image_cell);
		adapter.add(R.layout.search_setting_search_scope_cell);
		adapter.add(R.layout.search_setting_sort_result_cell);
		adapter.add(R.layout.search_setting_buttons_cell);

		// style listview
		ListView listView = super.getListView();

		Drawable dividerDrawable = new ColorDrawable(0xFFFFFFFF);
		listView.setDivider(dividerDrawable);
		listView.setDividerHeight(1);
		listView.setBackgroundResource(R.drawable.list_bg_odd);

		// Fills the fields from preferences so setupViews has stored values to push into the
		// widgets.
		loadSettings();

		setTitle("Search Settings");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once the prompt is shown, the key is consumed; the answer closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && settingsChanged) {

			// prompt to ask whether save settings or not
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The dialog is not cancelable, so the user has to pick Yes or No, each handled by its
			// own listener.
			builder.setMessage("Do you want to save the new search settings?").setCancelable(false)
					.setPositiveButton("Yes", new SearchSettingSaveListener(this))
					.setNegativeButton("No", new SearchSettingCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		// Other keys, and Back with no pending change, get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Button handler for the reset cell; it marks the settings changed so leaving with Back
	 * prompts to save.
	 */
	public void resetSettings(View v) {

		resetSettings();
		settingsChanged = true;

	}

	/**
	 * Button handler that closes the screen only when the save succeeded; a price error leaves the
	 * screen open with its alert showing.
	 */
	public void saveSettings(View v) {

		if (saveSettings()) {
			// close the activity
			finish();
		}

	}

	/**
	 * Returns false without writing anything when validation fails. Null fields are skipped rather
	 * than removed, so keys with no value stay as they are; hasImage is always written.
	 */
	boolean saveSettings() {

		if (!this.validatePrices()) {
			return false;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		if (maxPrice != null) {
			editor.putString("SEARCH_PRICE_MAX", maxPrice);
		}
		if (minPrice != null) {
			editor.putString("SEARCH_PRICE_MIN", minPrice);
		}
		editor.putInt("SEARCH_HAS_IMAGE", hasImage);
		if (scope != null) {
			editor.putString("SEARCH_SCOPE", scope);
		}
		if (sortOrder != null) {
			editor.putString("SEARCH_SORT_ORDER", sortOrder);
		}
		// commit applies all the puts together and blocks until they are written.
		editor.commit();

		return true;

	}

}
