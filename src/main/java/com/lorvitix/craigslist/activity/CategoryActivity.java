/*
 * Lists the categories of the selected section from a local database and refreshes that database
 * from the network when needed. onCreate loads stored rows first, then refreshCategories decides
 * whether to fetch: when the stored category version is below the current one, when the list is
 * empty, or when the saved location differs. A PageLoadTask fetch reports back through
 * onPageLoaded, which rewrites the database only for large results and then reloads the list. A
 * quick-action grid of sections opens from the action-bar item or the options menu, and its clicks
 * go to CategoryGridListener.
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.database.CategoryDatabase;
import com.lorvitix.craigslist.http.CategoryPage;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoadTask;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.model.Category;
import com.lorvitix.craigslistfree.R;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;
import greendroid.widget.QuickActionWidget.OnQuickActionClickListener;

import java.util.ArrayList;

public class CategoryActivity extends GDListActivity implements PageListener
{

	/**
	 * Backing list shared with the adapter; loadCategoriesFromStore refills it in place so the
	 * adapter keeps the same reference.
	 */
	ArrayList<Category> categoryList;
	CategoryListAdapter adapter;

	/**
	 * Grid entries in display order; updateTitle also scans them to pick the action-bar icon, so
	 * this must be set before updateTitle runs.
	 */
	CategoryMenuAdapter[] sectionActions;

	ProgressDialog progressDialog = null;

	/**
	 * True while a fetch is in flight; it blocks refreshCategories from starting a second one
	 * until onPageLoaded resets it.
	 */
	boolean loadingCategories;
	/**
	 * Held so onDestroy can cancel the fetch; null when none is running.
	 */
	PageLoadTask fetchTask = null;

	ActionBarItem gridItem;

	private QuickActionWidget sectionGrid;

	private void setupGridMenu()
	{
		sectionGrid = new QuickActionGrid(this);
		for (CategoryMenuAdapter action : sectionActions) {
			sectionGrid.addQuickAction(action);
		}
		sectionGrid.setOnQuickActionClickListener(this.gridListener);
	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener already exists
	 * when setupGridMenu attaches it.
	 */
	private OnQuickActionClickListener gridListener = new CategoryGridListener(this);

	private void refreshCategories(boolean forceRefreh)
	{
		// A refresh already under way wins and this call is dropped, even when forced.
		if (loadingCategories)
			return;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// reload the category table when the stored category version is outdated
		int currCategoryVersion = 5;
		// A missing version reads as 0, so a first run always forces a reload, and the new version
		// is saved before any fetch starts. Example: stored 4, current 5, so forceRefreh becomes
		// true.
		int oldCategoryVersion = prefs.getInt("CATEGORY_VERSION", 0);
		boolean resetCategoryVersion = false;
		if (oldCategoryVersion < currCategoryVersion) {
			resetCategoryVersion = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("CATEGORY_VERSION", currCategoryVersion);
			editor.commit();
		}
		
		if (resetCategoryVersion) {
			forceRefreh = true;
		}
				
		// An empty list means the store had nothing for the selected section, which also forces a
		// fetch.
		if (categoryList.size() == 0) {
			forceRefreh = true;
		}
		
			
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String currLocation = null;
		String storedLocation = null;
		
		currLocation = preferences.getString("LOCATION_URL", "http://sfbay.craigslist.org/");
		storedLocation = preferences.getString("STORED_CATAGORY_LOCATION_URL", null);
		
		if (currLocation != null) {
			// The location last fetched for is compared as an exact string; none stored yet, or
			// any difference, forces a fetch.
			if (storedLocation == null || storedLocation.compareTo(currLocation) != 0) {
				forceRefreh = true;
			}
				
			if (forceRefreh) {
				// Set before the task starts so a call made while loading is rejected by the check
				// at the top.
				loadingCategories = true;

				progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
				PageLoader categoryPage = new CategoryPage(currLocation);

				fetchTask = new PageLoadTask();
				fetchTask.setListener(this);
				fetchTask.execute(categoryPage);

				// The location is recorded when the fetch starts, not when it succeeds, so after a
				// failure the same location refreshes again only if forced or if the list is
				// empty.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("STORED_CATAGORY_LOCATION_URL", currLocation);
				editor.commit();
			}
		}
	}

	private void loadCategoriesFromStore()
	{
		CategoryDatabase database = new CategoryDatabase(this);
		
		// "All" is passed to the database as null; any other stored name is passed as is, and a
		// missing one defaults to For Sale.
		String selectedSection = PreferenceManager.getDefaultSharedPreferences(this).getString("SELECTED_SECTION", "For Sale");
		if (selectedSection.compareTo("All") == 0) {
			selectedSection = null;
		}
		
		// Cleared and refilled in place because the adapter holds this same list object.
		categoryList.clear();
		
		ArrayList all = database.getBySection(selectedSection);
		categoryList.addAll(all);

		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onPageLoaded(PageLoader page)
	{
		// The flags reset before the finishing check, so a later refresh is not blocked even when
		// this result is ignored.
		loadingCategories = false;
		fetchTask = null;

		if (isFinishing())
			return;

		if (page instanceof CategoryPage) {
			// Category fetches in this class start only after refreshCategories has shown this
			// dialog.
			progressDialog.dismiss();

			if (!page.isSuccess()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"Cannot connect to the server, please check network connection.")
						.setCancelable(true).setPositiveButton("OK",
								new CategoryDialogListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				ArrayList list = ((CategoryPage) page).loadContent();
				// Short results are treated as partial: with 80 entries the database is left
				// untouched, with 150 it is cleared and rewritten. Either way the list is then
				// reloaded from the store.
				if (list.size() > 100) {
					// only update local database if can load a reasonable
					// complete list
					CategoryDatabase database = new CategoryDatabase(this);
					database.clearTable();
					database.saveAll(list);
				}

				loadCategoriesFromStore();
			}
		}
	}

	final void selectSection(String section)
	{
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString("SELECTED_SECTION", section);
		editor.commit();
		updateTitle(section);

		loadCategoriesFromStore();
		// Moves the selection to the first item after the header, so the new section starts at the
		// top.
		getListView().setSelectionAfterHeaderView();
	}

	/**
	 * Only saves the chosen category under three preference keys; opening anything for it is left
	 * to the caller.
	 */
	void selectCategory(Category category)
	{
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString("CATEGORY_NAME", category.name);
		editor.putString("CATEGORY_URL", category.url);
		editor.putString("SECTION_NAME", category.section);
		editor.commit();
	}

	/**
	 * Uses the folders icon unless a section action's label equals the title exactly; needs
	 * sectionActions and gridItem already set.
	 */
	private void updateTitle(String newTitle)
	{
		setTitle("Choose Categories - " + newTitle);

		Drawable drawable = getResources().getDrawable(R.drawable.folders); // default
																			// for
																			// ALL
		for (CategoryMenuAdapter action : this.sectionActions) {
			// Example: "Housing" matches its entry and gets the home icon; a name with no matching
			// label keeps the folders icon.
			if (newTitle.compareTo((String) action.label) == 0) {
				drawable = action.icon;
				break;
			}
		}
		this.gridItem.setDrawable(drawable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_more_categories) {
			// Anchors the grid to the action-bar item's view, even though the menu triggered it.
			onShowGrid(this.gridItem.getItemView());
			return true;
		} else if (item.getItemId() == R.id.menu_category_refresh) {
			this.refreshCategories(true);
			return true;
		}
		return false;
	}

	public void onShowGrid(View view)
	{
		sectionGrid.show(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.category_list_menu, menu);

		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (fetchTask != null) {
			// If a result still reaches onPageLoaded, its isFinishing check stops it from touching
			// the UI.
			fetchTask.cancel(false);
			fetchTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result from a child activity finishes this screen, whatever the request or result
		// code.
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The list and adapter must exist before loadCategoriesFromStore and refreshCategories
		// run, since both use them.
		categoryList = new ArrayList();
		adapter = new CategoryListAdapter(this, this, categoryList);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new CategoryItemClickListener(this));

		loadingCategories = false;

		// Loading stored rows first lets refreshCategories skip the network when the store already
		// has this section's categories.
		loadCategoriesFromStore();
		refreshCategories(false);

		ListView listView = this.getListView();
		listView.setDivider(new ColorDrawable(0xffe2e4ec));
		listView.setDividerHeight(0);

		// Built after the refresh calls but before setupGridMenu and updateTitle, which both read
		// it.
		sectionActions = new CategoryMenuAdapter[] {
				new CategoryMenuAdapter(this, R.drawable.supermarket, "For Sale"),
				new CategoryMenuAdapter(this, R.drawable.workoffice, "Services"),
				new CategoryMenuAdapter(this, R.drawable.home, "Housing"),
				new CategoryMenuAdapter(this, R.drawable.rental, "Gigs"),
				new CategoryMenuAdapter(this, R.drawable.smallcity, "Community"),
				new CategoryMenuAdapter(this, R.drawable.findajob, "Resumes"),
				new CategoryMenuAdapter(this, R.drawable.personal, "Personals"),
				new CategoryMenuAdapter(this, R.drawable.findajob, "Jobs"),
				new CategoryMenuAdapter(this, R.drawable.folders, "All") };

		this.setupGridMenu();

		// Create the "grid icon"
		gridItem = getGDActionBar().newActionBarItem(NormalActionBarItem.class);
		// Placeholder icon; updateTitle below swaps in the selected section's icon.
		gridItem.setDrawable(R.drawable.supermarket);
		addActionBarItem(gridItem);

		// Must run after gridItem and sectionActions are set, since updateTitle reads both.
		updateTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("SELECTED_SECTION", "For Sale"));

		ImageButton homeButton = (ImageButton)getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
		homeButton.setImageDrawable(getResources().getDrawable(R.drawable.folders));
	}

	@Override
	public final boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		boolean ret = true;
		// gridItem is the only item this class adds, so it sits at position 0; any other position
		// goes to the superclass.
		switch (position) {
		case 0:
			onShowGrid(item.getItemView());
			break;
		default:
			ret = super.onHandleActionBarItemClick(item, position);
			break;
		}
		return ret;
	}
}
