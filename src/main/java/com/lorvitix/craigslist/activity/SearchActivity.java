/*
 * Main search screen: it shows the location and category stored in default SharedPreferences and
 * turns them, together with the search settings, into a SearchInfo that ItemListActivity receives
 * through Session. Screens started for a result use request code 100, and every return re-reads
 * the stored fields into the views. Recent locations come from RecentMetros; picking one rewrites
 * the stored location and can swap the housing category to suit that city. onCreate also starts a
 * version check at most once every five days, and onPageLoaded offers an upgrade when the fetched
 * version is newer.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitix.craigslistfree.R;

import com.lorvitix.craigslist.http.AppVersionPage;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoadTask;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.model.Metro;
import com.lorvitix.craigslist.model.RecentMetros;
import com.lorvitix.craigslist.model.SearchInfo;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.RegexMatcher;
import com.lorvitix.craigslist.utils.Version;

import greendroid.app.GDActivity;

import java.util.ArrayList;

public class SearchActivity extends GDActivity implements PageListener {
	
	
	/**
	 * A key that is absent leaves its view's text unchanged. The settings button turns red and
	 * gains an asterisk when SearchSettingActivity reports non-default settings.
	 */
	private void refreshFields() 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		TextView categoryView = (TextView)findViewById(R.id.search_category);
		TextView sectionView = (TextView)findViewById(R.id.search_section);
		
		TextView cityView = (TextView)findViewById(R.id.search_city);
		TextView stateView = (TextView)findViewById(R.id.search_state);
		Button settingsButton = (Button)findViewById(R.id.search_settings);
		
		//show current city
		String savedName = prefs.getString("LOCATION_NAME", null);
		if (savedName != null)
		{
			cityView.setText(savedName);
		}
		//show current state
		savedName = prefs.getString("STATE_NAME", null);
		if (savedName != null)
		{
			stateView.setText(savedName);
		}
		//show current category
		savedName = prefs.getString("CATEGORY_NAME", null);
		if (savedName != null)
		{
			categoryView.setText(savedName);
		}
		//show current section/area
		savedName = prefs.getString("SECTION_NAME", null);
		if (savedName != null)
		{
			sectionView.setText(savedName);
		}
		
		if (settingsButton != null)
    	{
			if (SearchSettingActivity.hasDefaultSettings(this)) {
				settingsButton.setText("Search Settings");
				settingsButton.setBackgroundResource(R.drawable.grey_button);
			} else {
				settingsButton.setText("Search Settings*");
				settingsButton.setBackgroundResource(R.drawable.red_button);
			}
    	}
	}
	
	
	private void showError(String message)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setCancelable(true)
		       .setPositiveButton("OK", new SearchCancelListener(this));
			
		builder.create().show();
    }
	/**
	 * Needs both a location URL and a category URL; without either it shows an error and starts
	 * nothing.
	 */
	private void runSearch(boolean isSearch)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SearchInfo info = new SearchInfo();
		info.location = prefs.getString("LOCATION_NAME", null);
		info.baseUrl = prefs.getString("LOCATION_URL", null);
		info.categoryName = prefs.getString("CATEGORY_NAME", null);
		info.category = prefs.getString("CATEGORY_URL", null);
		
		if (info.baseUrl == null)
        {
        	showError("Please choose your location");
        	return;
        }
		if (info.category == null)
        {
        	showError("Please choose your category");
        	return;
        }
		
		// Assumes a non-empty category URL, since charAt(0) is read before any length check.
		if (info.category.charAt(0) == '/')
		{
			info.category = info.category.substring(1);
		}
		// Removes everything from "search" through the last slash; for example, "search/sss"
		// becomes "sss".
		String category = info.category.replaceAll("search.*/", "");
		String location = RegexMatcher.findGroup(info.baseUrl, "(http://[^/]*)");
		String areaPart = RegexMatcher.findGroup(info.baseUrl, "http://.*(/[^\\.]*)");
		if (areaPart != null)
		{
			info.baseUrl = location;
			info.category = "search" + areaPart + "/" + category;
		}
		else
			info.category = "search/" + category;
		
		if (isSearch)
		{
			info.isSearch = true;
			EditText keyword = (EditText) findViewById(R.id.search_key);
			if (keyword!=null) {
				info.query = keyword.getText().toString();
			}
			String sectionName = prefs.getString("SECTION_NAME", null);
			// The price range applies only to the sections listed in isSearchableSection.
			if (isSearchableSection(sectionName)) {
				info.maxAsk = prefs.getString("SEARCH_PRICE_MAX", null);
				info.minAsk = prefs.getString("SEARCH_PRICE_MIN", null);
			}
			// Stored as an int; any non-zero value limits results to posts with pictures.
			int hasImage = prefs.getInt("SEARCH_HAS_IMAGE", 0);
			if (hasImage != 0)
				info.hasPic = true;
			else
				info.hasPic = false;
			// "Title Only" maps to "T"; any other value, or none, leaves the search type null.
			info.searchType = prefs.getString("SEARCH_SCOPE", null);
			if (info.searchType != null && info.searchType.compareTo("Title Only") == 0) {
				info.searchType = "T";
			} else {
				info.searchType = null;
			}
			// Each known order maps to its own sort suffix, and any other stored value falls back
			// to date order. No stored value gives an empty suffix.
			info.suffix = prefs.getString("SEARCH_SORT_ORDER", null);
			if (info.suffix != null) {
				if (info.suffix.compareTo("Best Match") == 0) {
					info.suffix = "&sort=rel";
				} else if (info.suffix.compareTo("Low Price") == 0) {
					info.suffix = "&sort=priceasc";
				} else if (info.suffix.compareTo("High Price") == 0) {
					info.suffix = "&sort=pricedsc";
				} else {
					info.suffix = "&sort=date";
				}
			} else {
				info.suffix = "";
			}
		}
		
		// A parenthesised part of the category name, for example "Cars (sedan)" giving "sedan", is
		// put before the query and turns even a browse into a search.
		String categoryKeyword = RegexMatcher.findGroup(info.categoryName, "\\((.*)\\)");
		if (categoryKeyword != null && categoryKeyword.length() > 0) {
			if (info.query != null) {
				info.query = categoryKeyword + " " + info.query;
			} else {
				info.query = categoryKeyword;
			}
			info.isSearch = true;
		}
		
		Intent next = new Intent(SearchActivity.this, ItemListActivity.class);
		Bundle bundle = new Bundle();
		// The SearchInfo travels through Session; the bundle put on the intent is empty.
		Session.putAttribute("ListInfoFromSearchActivity", info);
		next.putExtra("bundle", bundle);
		next.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Craigslist");
		startActivity(next);
	}
	
	/**
	 * Tests whole-string equality ignoring case, not containment; needle must be non-null.
	 */
	private static boolean containsIgnoreCase(String needle, String[] haystack)
    {
    	boolean contains = false;
    	for (String hay: haystack)
    	{
    		if (needle.compareToIgnoreCase(hay) == 0)
    		{
    			contains = true;
    			break;
    		}
    	}
    	return contains;
    }
    private void openFavorites()
    {
    	Intent next = new Intent(SearchActivity.this, ItemListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "favorite");
		next.putExtras(bundle);
		next.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Craigslist");
		startActivity(next);
    }
    // sections for which the price range applies
    private static boolean isSearchableSection(String sectionName)
	{
		boolean searchable = false;
		String[] searchables = {"for sale", "personals", "housing"};
		for (String section: searchables)
		{
			if (section.equalsIgnoreCase(sectionName))
			{
				searchable = true;
				break;
			}
		}
		return searchable;
	}
    private void openNewPost()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String loc = prefs.getString("LOCATION_URL", null);
		if (loc == null)
		{
			showError("Please choose your location");
		}
		else
		{
			Intent next = new Intent(SearchActivity.this, PostSelectionActivity.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putString("type", "Category");
	    	next.putExtras(bundle);
	    	startActivity(next);
		}	
    }
	/**
	 * Position 0 is the new-location entry, so the recent metro at list index i sits at dialog
	 * position i+1; onLocationPicked undoes this offset.
	 */
	private void showRecentLocations()
    {
    	ArrayList<Metro> recents = RecentMetros.loadRecentMetros(this);
    	String[] items = new String[recents.size()+1];
    	items[0] = "<Select New Location...>";
    	int i = 1;
    	for (Metro m:recents)
    	{
    		items[i] = m.name;
    		i++;
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Recent Locations");
    	builder.setItems(items, new SearchChoiceListener(this));
    	builder.create().show();
    	
    }
	/**
	 * type is the dialog position. Position 0 opens the state picker. Any other position writes
	 * the picked metro's name, URL and state to the preferences, adjusts the housing category, and
	 * records the metro with RecentMetros.
	 */
	final void onLocationPicked(int type)
    {
    	if (type == 0)
    		chooseNewLocation(null);
    	else
    	{
    		ArrayList<Metro> recents = RecentMetros.loadRecentMetros(this);
    		Metro picked = recents.get(type-1);
    		
    		
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = prefs.edit();
		
		    String locationName = picked.name;
				editor.putString("LOCATION_NAME", locationName);
		    String locationUrl = picked.url;
				editor.putString("LOCATION_URL", locationUrl);
		    String stateName = picked.state;
				editor.putString("STATE_NAME", stateName);
		    editor.commit();
		    
		    String[] cities = {"boston", "boston/camb/brook", "northwest/merrimack", "metro west", "north shore", "south shore", 
		        		"new york city", "manhattan", "brooklyn", "queens", "bronx", "staten island", "new jersey", "long island", "westchester", "fairfield"};
		    String[] possibleCategories = {"aap", "abo", "nfb", "fee", "nfa", "aiv"};
		    
		    SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor1 = prefs2.edit();
			// Read after the commit above, so location is the name just picked; the "" defaults
			// keep containsIgnoreCase from getting null.
			String location = prefs2.getString("LOCATION_NAME", "");
			String category = prefs2.getString("CATEGORY_URL", "");
			// In the listed cities "apa" switches to "aap". Outside them, any of
			// possibleCategories switches back to "apa". Each change is committed with its
			// matching display name.
			if (category.compareTo("apa") == 0)
			{
				// For example, picking "brooklyn" while the category is "apa" stores "aap";
				// picking a city not in the list while the category is "nfb" stores "apa".
				if (containsIgnoreCase(location, cities))
				{
					editor1.putString("CATEGORY_URL", "aap");
					editor1.putString("CATEGORY_NAME", "All Apartments");
					editor1.commit();
				}
			}
			else if (containsIgnoreCase(category, possibleCategories))
			{
				if (!containsIgnoreCase(location, cities))
				{
					editor1.putString("CATEGORY_URL", "apa");
					editor1.putString("CATEGORY_NAME", "Apts / Housing");
					editor1.commit();
				}
			}
			
		    RecentMetros.saveRecentMetro(this, picked);
		    refreshFields();
		    return ;
    	}
    }
    
	/**
	 * Positions follow the order of addActionBarItem in onCreate: Compose is 0 and Star is 1.
	 */
	@Override
	public final boolean onHandleActionBarItemClick(greendroid.widget.ActionBarItem item, int position) {
		switch (position) {
		case 0:
			openNewPost();
			return true;
		case 1:
			openFavorites();
			return true;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
	}
    public void browse(View v)
    {
    	runSearch(false);
    }
	public void chooseNewLocation(View v)
	{
	     Intent next = new Intent(SearchActivity.this, StateActivity.class);
		startActivityForResult(next, 100);

	}
    
	/**
	 * Every screen started for a result here uses code 100, and the fields are re-read whatever
	 * the code or result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // See which child activity is calling us back.
	        refreshFields();    
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.search);
        addActionBarItem(greendroid.widget.ActionBarItem.Type.Compose);
        addActionBarItem(greendroid.widget.ActionBarItem.Type.Star);
        refreshFields();
        
       
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context)this);
        long recentCheck = prefs.getLong("", 0);
        long current = System.currentTimeMillis();
        // 1000*60*60*24*5 is 432,000,000 ms, or five days, which still fits in an int before the
        // addition. The stored time defaults to 0, so the first launch always checks. The time is
        // saved before the check runs, so a failed check waits for the next interval.
        if (current >= recentCheck+1000*60*60*24*5)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor .putLong("", current);
    		editor.commit();
    		//upgrade
    		AppVersionPage version = new AppVersionPage(getPackageName());
    		PageLoadTask task = new PageLoadTask();
    			
    		task.setListener(this);
    		// The outcome arrives in onPageLoaded on this activity.
    		task.execute(version);	
        	
        }
        
        
        final EditText searchEdit = (EditText) findViewById(R.id.search_key);
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        
    }
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);
		
		return true;
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	if (item.getItemId() == R.id.menu_recent_location)
    	{
    		showRecentLocations();
    	}
    	else if (item.getItemId() == R.id.menu_new_post)
    	{
    		openNewPost();
    	}
    	else if (item.getItemId() == R.id.menu_favorites)
    	{
    		openFavorites();	
    	}
    	else
    		return false;
    	return true; 
    }
    public void search(View v)
    {
    	 EditText searchEdit = (EditText) findViewById(R.id.search_key);
         InputMethodManager imm = (InputMethodManager)getSystemService(
               Context.INPUT_METHOD_SERVICE);
         // Hides the soft keyboard before the results screen opens.
         imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
         
    	 runSearch(true);
    }
	public void searchSettings(View v)
	{
		Intent next = new Intent(SearchActivity.this, SearchSettingActivity.class);
		startActivityForResult(next, 100);
	}
	public void selectCategory(View v)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String loc = prefs.getString("LOCATION_URL", null);
        if (loc == null)
        {
        	showError("Please choose your location first");
        }
        else
        {
        	Intent next = new Intent(SearchActivity.this, CategoryActivity.class);
    		startActivityForResult(next, 100);
        }
	}
	public void selectLocation(View v)
	{
		ArrayList<Metro> recent = RecentMetros.loadRecentMetros(this);
		
		// The recent-locations dialog appears only with more than one recent metro; with zero or
		// one, the state picker opens directly.
		if (recent.size() > 1)
    	{
	    	showRecentLocations();
    	}
		else
			chooseNewLocation(v);
	}
	@Override
	public final void onPageLoaded(PageLoader task) {
		// Ignores failed loads and any page other than AppVersionPage. It prompts only when the
		// fetched version is newer than the installed versionName.
		if (this.isFinishing())
    		return;
		if (task.isSuccess()) {
			if (task instanceof AppVersionPage)
			{
				Version version = ((AppVersionPage)task).loadContent();
				
				if (version != null)
				{
					String versionName = null;
					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
						versionName = pInfo.versionName;
						}
					catch (Exception ex){}
					Version current = Version.parse(versionName);
					
					if (version.isNewerThan(current))
					{
						//alert
						final String message1="Newer version " + version + " is available. Do you want to upgrade?";
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setNeutralButton("Upgrade", new UpgradeListener(this));
						alert.setMessage(message1);
						alert.setCancelable(true);
						alert.setPositiveButton("Cancel", new SearchDismissListener(this));
						alert.create().show();
					}
				}
			}
		}
	}    
}
