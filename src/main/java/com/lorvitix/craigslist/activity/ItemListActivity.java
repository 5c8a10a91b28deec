/*
 * Shows a list of listings: either favorites loaded once from the favorites database, or search
 * results fetched page by page from a URL built out of the SearchInfo handed over through Session.
 * loadListing starts a PageLoadTask for one search page. onPageLoaded merges the parsed Listings
 * into items, dropping duplicates and capping the list size. startItemTasks then spreads the new
 * postings over three more loaders, whose PostingPage results fill each Listing in place. The
 * loading flag keeps only one search request in flight, and opening an item passes the whole list
 * through Session and expects a row back.
 */
package com.lorvitix.craigslist.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslistfree.R;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;

import greendroid.app.GDListActivity;

import com.lorvitix.craigslist.database.FavoriteDatabase;
import com.lorvitix.craigslist.database.ItemDatabase;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoadTask;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.http.PostingPage;
import com.lorvitix.craigslist.http.SearchPage;
import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslist.model.SearchInfo;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.DeviceInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("NewApi")
public class ItemListActivity extends GDListActivity implements PageListener {
	/**
	 * Static, so the hotspot prompt state is shared by every instance in the process;
	 * startItemTasks shows the prompt only while it is true.
	 */
	static boolean showWifiWarning = true;
	ItemListMode listMode;
	SearchInfo searchInfo;
	String searchUrl;
	String listingUrl;
	/**
	 * Set from the last successful search page and reported by isMorePagesAvailable.
	 */
	boolean hasMorePages = false;
	/**
	 * After each search page this is two less than the list size kept before new items are added,
	 * never below zero; for example, 40 kept items give 38.
	 */
	int loadedCount = 0;
	ProgressDialog progressDialog = null;
	PageLoadTask listTask = null;
	/**
	 * Holds the three posting loaders made by startItemTasks so onDestroy can cancel them.
	 */
	PageLoadTask[] itemTasks = null;
	/**
	 * Counts the search pages requested: 0 before the first, raised before each request and
	 * lowered again when one fails.
	 */
	int pageIndex;
	/**
	 * True while a search page request is in flight; loadListing ignores calls until onPageLoaded
	 * clears it.
	 */
	boolean loading;
	/**
	 * False makes the next page replace the list; true appends it.
	 */
	boolean keepPosition;
	ArrayList items;
	ItemListAdapter adapter;
	Handler handler;

	/**
	 * Both are kept from the last search page only for the debug report mail.
	 */
	String errorMessage = null;
	String pageContent = null;
	
	com.google.android.apps.analytics.GoogleAnalyticsTracker analyticsTracker;
	boolean analyticsEnabled = false;
	
	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setTitle(null)
			.setCancelable(true)
			   .setPositiveButton("OK", new ItemListNoOpListener(this));
			AlertDialog alert = builder.create();
			alert.show();
	}
	
	/**
	 * Builds three PostingPage batches from listingItems, loader j taking items j, j+3, j+6 and so
	 * on, each stored at index i / 3, and runs them in parallel on the thread-pool executor. For
	 * example, with 7 items loader 0 gets 0, 3 and 6, loader 1 gets 1 and 4, and loader 2 gets 2
	 * and 5.
	 */
	private void startItemTasks(ArrayList listingItems) {
		boolean warned = false;

		// Postings are spread over three loaders, each taking every third item
		for (int j = 0; j < 3; ++j) {
			PageLoadTask itemTask = new PageLoadTask();
			this.itemTasks[j] = itemTask;
			itemTask.setListener(this);
			// n / 3 + 1 slots cover the most any loader can get: with 7 items loader 0 needs 3
			// slots, and 7 / 3 + 1 is 3.
			PostingPage[] pages = new PostingPage[listingItems.size() / 3 + 1];
			PostingPage page = null;
			for (int i = j; i < listingItems.size(); i += 3) {
				String url = ((Listing)listingItems.get(i)).url;
				// A URL with an inner space stops this loader's scan, but the pages already built
				// still load. The prompt appears at most once per call because warned is shared by
				// all three loaders, and only while showWifiWarning is set.
				if (url.trim().contains(" ")) {
					String logMessage = "List: " + url;
					if (analyticsEnabled) {
						analyticsTracker.trackPageView(logMessage);
					}
					if (showWifiWarning && !warned) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Are you using a public Wifi hotspot? If so, please login using a web browser first. Otherwise click No.")
							   .setCancelable(false)
							   .setPositiveButton("Login", new HotspotLoginListener(this))
							   .setNegativeButton("No", new ItemListClearFlagListener(this));
							AlertDialog alert = builder.create();
							alert.show();						
					}
					warned = true;
					break;
				}
				page = new PostingPage(url);
				// Only pages marked contactShown make onPageLoaded refresh the adapter: here the
				// first five items, every eighth item (0, 8, 16 and so on) and each loader's last
				// page. The list therefore redraws in batches rather than after every posting.
				if (i < 5) {
					page.contactShown = true;
				}
				if (i % 8 == 0) {
					page.contactShown = true;
				}
				page.posting = (Listing)listingItems.get(i);
				pages[i / 3] = page;
			}

			// page is the last one this loader built, so the final posting of each batch always
			// triggers a refresh.
			if (page != null) {
				page.contactShown = true;
			}

			itemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pages);
		}
	}

	final void confirmRemoveFavorites() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want remove all favorite items?")
			   .setCancelable(false)
			   .setPositiveButton("Yes", new ItemListReloadListener(this))
			   .setNegativeButton("No", new ItemListCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
	}

	/**
	 * The list goes through Session rather than the Intent, and the request code 23334 is what
	 * onActivityResult checks before restoring the row.
	 */
	final void openItem(int position) {
		Intent myIntent = new Intent(this, ItemActivity.class);
		Bundle b = new Bundle();
		b.putInt("currentIndex", position);
		Session.putAttribute("ItemListFromItemListActivity", items);
		myIntent.putExtras(b);
		this.startActivityForResult(myIntent, 23334);
	}

	@Override
	public final void onPageLoaded(PageLoader page) {
		if (!isFinishing()) {
			if (page instanceof SearchPage) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
	
				errorMessage = page.getErrorMessage();
				pageContent = page.getContent();
				
				if (page.isSuccess()) {
					SearchPage searchPage = (SearchPage)page;
					hasMorePages = searchPage.hasNextPage();
					
					ArrayList newItems = searchPage.parseResults();
					if (newItems.size() == 0) {
						showMessage("Nothing found for this search ( All words must match ).");
					}
					if (!keepPosition) {
						getListView().setSelection(0);
						items.clear();
					}
	
					int removeSize = 0;
					// Keeps the list near 301 entries by dropping as many of the oldest items as
					// there are new ones, and at most all the old ones. For example, 250 kept plus
					// 100 new exceeds 301, so the first 100 go, leaving 150 before the new ones
					// are added.
					if (items.size() + newItems.size() > 301) {
						removeSize = Math.min(newItems.size(), items.size());
					}
					
					if (removeSize > 0) {
						items.subList(0, removeSize).clear();
					}
	
					loadedCount = items.size();
					loadedCount -= 2;
					if (loadedCount < 0) {
						loadedCount = 0;
					}

					String debugMsg = "start duplicate check old " + items.size() + " new " + newItems.size() + " @ " + System.currentTimeMillis();
					// Walks newItems backwards so that remove(i) never shifts entries not yet
					// checked; any new listing whose url equals one already in items is dropped,
					// using a linear scan for each new item.
					for (int i = newItems.size() - 1; i >= 0; --i) {
						Listing newListing = (Listing)newItems.get(i);
						String newItemUrl = newListing.url;
						boolean match = false;
						Listing oldListing = null;
						for (Iterator iterator = items.iterator(); iterator.hasNext();) { 
							oldListing = (Listing)iterator.next();
							if (newItemUrl.compareTo(oldListing.url) == 0) {
								match = true;
								break;
							}
						}
						if (match) {
							newItems.remove(i);
						}
					}
					debugMsg = "done  duplicate check old " + items.size() + " new " + newItems.size() + " @ " + System.currentTimeMillis();
					items.addAll(newItems);
					// Only the new, non-duplicate listings get posting loaders.
					startItemTasks(newItems);
					
					handler.post(new ItemListScrollRunnable(this));
					loading = false;
				} else {
					// the failed page can be asked for again
					loading = false;
					// For example, a failed page 3 leaves pageIndex at 2, so the next call asks
					// for offset 200 again.
					pageIndex -= 1;
					showMessage("Cannot connect to the server, please check network connection.");					
				}
			} else if (page instanceof PostingPage && page.isSuccess()) {
				PostingPage postingPage = (PostingPage)page;
				postingPage.fillPosting(postingPage.posting);
				if (postingPage.contactShown) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Requests the next search page; it does nothing in favorite mode, while a page is loading, or
	 * without SearchInfo.
	 */
	final void loadListing(boolean keepPosition) {
		if (this.listMode == ItemListMode.FAVORITE) {
			return;
		}
		if (this.loading) {
			return;
		}
		
		if (searchInfo == null) {
			return;
		}

		pageIndex += 1;

		String offset = "";
		// Pages step by 100 results: page 1 has no offset and page 3 gives offset 200.
		if (pageIndex > 1) {
			offset = "" + (pageIndex - 1) * 100;
		}

		String url = null;

		boolean basicSearch = false;

		// A plain category listing is used when query is null, whatever the other fields hold, or
		// when query is empty and no price bounds, suffix or picture filter is set.
		if (searchInfo.query == null
				|| (searchInfo.query.length() == 0
				&& (searchInfo.minAsk == null || searchInfo.minAsk.length() == 0)
				&& (searchInfo.maxAsk == null || searchInfo.maxAsk.length() == 0)
				&& searchInfo.suffix == null && !searchInfo.hasPic)) {
			basicSearch = true;
		}

		if (!basicSearch) {
			String categoryUrl = searchInfo.baseUrl + "/" + searchInfo.category + "?";
			
			String query = "";
			try {
				// An encoding failure leaves the query parameter out entirely.
				query = "query=" + URLEncoder.encode(searchInfo.query, "ISO-8859-1");
			} catch (Exception ex) {
			}
			String types = "";
			
			if (searchInfo.searchType != null) {
				types = "&srchType=" + searchInfo.searchType;
			}
			
			String priceRange = "";

			if (searchInfo.minAsk != null) {
				priceRange += (priceRange == null ? "" : "") + "&minAsk=" + (searchInfo.minAsk == null ? "" : searchInfo.minAsk);
			}

			if (searchInfo.maxAsk != null) {
				priceRange += (priceRange == null ? "" : "") + "&maxAsk=" + (searchInfo.maxAsk == null ? "" : searchInfo.maxAsk);
			}

			String hasPic = "";
			if (searchInfo.hasPic) {
				hasPic = "&hasPic=1";
			}
			
			String suffix = "";
			if (searchInfo.suffix != null) {
				suffix = searchInfo.suffix;
			}
			
			String offsetParam = "";
			if (pageIndex > 1) {
				offsetParam = "&s=" + offset;
			}
			
			// queryExtra and suffix are appended verbatim. For example, query "red bike" with
			// hasPic on page 2 gives baseUrl/category?query=red+bike&hasPic=1&s=100.
			url = categoryUrl
					+ query
					+ (searchInfo.queryExtra == null ? "" : (searchInfo.queryExtra)) + types
					+ priceRange
					+ hasPic
					+ suffix
					+ offsetParam;
		} else {
			if (pageIndex > 1) {
				url = searchInfo.baseUrl + "/" + searchInfo.category + "?s=" + offset;
			} else {
				url = searchInfo.baseUrl + "/" + searchInfo.category;
			}
		}

		listingUrl = url;
		String logMessage = "listing url " + url;
		
		loading = true;
		this.keepPosition = keepPosition;

		
		// Cancelable progress dialog; onPageLoaded dismisses it when the search page returns.
		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);

		SearchPage searchPage = new SearchPage(url);
		PageLoadTask task = new PageLoadTask();
		// Kept so onDestroy can cancel it; it uses the default execute, unlike the thread-pool
		// posting loaders.
		listTask = task;
		task.setListener(this);
		task.execute(searchPage);
	}

	/**
	 * Empties the favorites database as well as the shown list.
	 */
	final void clearFavorites() {		
		items.clear();
		new FavoriteDatabase(this).clearItems();
		adapter.notifyDataSetChanged();
	}

	final boolean isMorePagesAvailable() {
		return hasMorePages;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results started by openItem are handled, and a returned ROW past the current list
		// end is ignored.
		if (requestCode != 23334) {
			return;
		}
		if (data == null) {
			return;
		}
		Bundle extras = data.getExtras();
		int row = extras.getInt("ROW");
		if (row >= items.size()) {
			return;
		}
		getListView().setSelection(row);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_list_view);
		
		Bundle b = getIntent().getExtras();
		
		MMAdView ad = (MMAdView) findViewById(R.id.adView);
		// Builds whose package name contains "free" request an ad; all others hide the banner.
		if (getPackageName().contains("free")) {
			ad.setMMRequest(new MMRequest());
			ad.getAd();
		} else {
			ad.setVisibility(View.GONE);
		}
		
		
		pageIndex = 0;
		
		String type = b.getString("type");
		
		// The mode comes from the intent's type extra. Anything other than "favorite" is a search
		// and needs the SearchInfo left in Session, or the activity closes.
		if (type != null && type.compareTo("favorite") == 0) {
			listMode = ItemListMode.FAVORITE;
			setTitle("Favorites");
		} else {
			searchInfo = (SearchInfo)Session.takeAttribute("ListInfoFromSearchActivity");
			if (searchInfo == null) {
				finish();
				return;
			}
			searchUrl = searchInfo.baseUrl;
			listMode = ItemListMode.SEARCH;
			if (searchInfo.query != null) {
				setTitle("\"" + searchInfo.query + "\" in " + searchInfo.location);
			} else {
				setTitle(searchInfo.location);
			}
			
		}

		items = new ArrayList();
		adapter = new ItemListAdapter(this, this, items);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new ItemListItemClickListener(this));
		handler = new Handler();

		loading = false;
		keepPosition = false;

		ItemDatabase itemDatabase = null;
		
		// Only favorites come from a database; search mode starts empty and fills from the first
		// page.
		if (listMode == ItemListMode.FAVORITE) {
			itemDatabase = new FavoriteDatabase(this);
		}
		
		if (itemDatabase != null) {
			items.clear();
			ArrayList result = itemDatabase.loadAll();
			items.addAll(result);

			adapter.notifyDataSetChanged();
		}

		// Starts the first search page, returning at once in favorite mode.
		loadListing(false);
		
		ListView listView = getListView();
		listView.setDivider(new ColorDrawable(0xFF999999));
		listView.setDividerHeight(1);
		
		// itemTasks must exist before onPageLoaded reaches startItemTasks.
		itemTasks = new PageLoadTask[3];
		
		ImageButton homeBtn = (ImageButton) getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
		homeBtn.setImageDrawable(getResources().getDrawable(R.drawable.gd_action_bar_list));
		
		if (analyticsEnabled) {
			analyticsTracker = com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance();
			analyticsTracker.startNewSession("UA-00000000-0", 120, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.item_list_menu, menu);
		
		if (getPackageName().contains("free")) {
			// Item id 88888 is matched in onOptionsItemSelected to open the store page.
			MenuItem mi = menu.add(0, 88888, 0, "Remove Ads Banner");
			mi.setIcon(R.drawable.pro);      
		}
        
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels the search loader and the three posting loaders without interrupting work
		// already running.
		if (listTask != null) {
			listTask.cancel(false);
			listTask = null;
		}
		if (itemTasks != null) {
			for (int i = 0; i < itemTasks.length; ++i) {
				if (itemTasks[i] != null) {
					itemTasks[i].cancel(false);
					itemTasks[i] = null;
				}
			}
		}
		
		if (analyticsEnabled) {
			if (analyticsTracker != null) {
				analyticsTracker.stopSession();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			// Mails device details, both URLs, the last error, up to the first 20 listings and the
			// raw page content through a share chooser.
			case R.id.item_list_debug:
				Intent it = new Intent(android.content.Intent.ACTION_SEND);
				DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
				String mailBody = deviceInfo.getDeviceInfo();
				
				mailBody += "URL1: ( " + searchUrl + " )\n";
				mailBody += "URL2: ( " + listingUrl + " )\n";
				mailBody += "\n";
				mailBody += items.size() + " items\n";
				mailBody += errorMessage + "\n";
				
				for(int i = 0; i < 20; i++) {
					if (i >= items.size()) {
						break;
					}
					Listing listing = (Listing)items.get(i);
					String listTitle = listing.getTitle();
					String listDateline = listing.getDateLine();
					String listAge = listing.getAge();
					String listImageUrl = listing.getImageUrl();
					mailBody += "[" + listing.postedAt + "]\n";
					mailBody += "[" + listTitle + "]\n";
					mailBody += "[" + listDateline + "]\n";
					mailBody += "[" + listAge + "]\n";
					mailBody += "[" + listImageUrl + "]\n";
					mailBody += "\n";
					mailBody += "\n";
				}
				if (pageContent != null) {
					mailBody += pageContent;
				}
				it.setType("text/plain");
				it.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "bugreport@example.com" } );
				it.putExtra(android.content.Intent.EXTRA_SUBJECT, "Craigslist Mobile Bug Report - Listing");
				it.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
				startActivity(Intent.createChooser(it, "Send mail..."));
				return true;
			case 88888:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.lorvitix.craigslistpro")));
				return true;
			default:
				return false;
		}
	}
}
