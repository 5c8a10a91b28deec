/*
 * Lets the user pick, level by level, where a new classified post goes, starting one instance of
 * itself for each level of choice. An instance started with no saved page builds its own PostPage,
 * loads it from the stored location URL, and logs in at the same time, either with the stored
 * credentials or through the login screen. A nested instance instead takes the page its parent
 * loaded from Session. onPageLoaded routes each loaded page by its type: sections fill the list,
 * category and area pages open a nested instance, and compose pages open the compose screen.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslistfree.R;

import com.lorvitix.craigslist.http.LoginListener;
import com.lorvitix.craigslist.http.LoginPage;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.http.PostPage;
import com.lorvitix.craigslist.http.PostPageType;
import com.lorvitix.craigslist.model.KeyValue;
import com.lorvitix.craigslist.model.Section;
import com.lorvitix.craigslist.model.Session;

import greendroid.app.GDListActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class PostSelectionActivity extends GDListActivity implements PageListener, LoginListener {
	String postType;
	ArrayList<Section> posts;
	PostSelectionAdapter adapter;
	public final int modeOne = 1;
	public final int modeTwo = 2;
	public final int modeThree = 3;
	/**
	 * Section names that refreshList drops; matching is exact and case-sensitive through
	 * compareTo.
	 */
	static String[] excludedCategories = {"Job Offered","Gig Offered", "Personal / Romance", "Housing Offered", "Housing Wanted", "Event"};
	/**
	 * Guards onLoggedIn so the Export action bar item is added once, even when login succeeds more
	 * than once.
	 */
	boolean loginPrompted = false;
	/**
	 * Page whose sections are listed and whose form action and hidden field onPostSelected
	 * submits; set in onCreate before any use.
	 */
	PostPage postRequest = null;
	ProgressDialog loadingDialog = null;
	/**
	 * True only for an instance that created its own PostPage; onActivityResult uses it to choose
	 * between reloading this screen and passing a child's result up to the parent.
	 */
	boolean fetching = false;

	private void showLoading()
	{
		loadingDialog = ProgressDialog.show(this, "", 
                "Loading. Please wait...", true,true);
	}
	private void hideLoading()
	{
		if (loadingDialog!=null)
		{
			// The exception from cancel is swallowed so hiding the spinner never aborts the
			// caller.
			try {
			loadingDialog.cancel();
			} catch (IllegalArgumentException ex)
			{
				
			}			
		}
		// Cleared in every case so a second hideLoading does nothing.
		loadingDialog = null;
	}
	private void requestLocation()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String locationUrl = prefs.getString("LOCATION_URL", null);
        // With no stored location nothing loads and no spinner appears, so the list stays empty.
        if (locationUrl != null) {
            postRequest.load(locationUrl, this);
            showLoading();
        }
    }
	/**
	 * Rebuilds posts in place, because the adapter holds this same list object. Excluded names are
	 * skipped and "For Sale" is moved to the front; for example, [Services, For Sale, Job Offered]
	 * becomes [For Sale, Services].
	 */
	private void refreshList() 
	{
		ArrayList<Section> list = postRequest.loadContent();
		posts.clear();
		for (Section item: list)
		{
			boolean shouldAdd = true;
			for (String exclude : excludedCategories)
			{
				if (item.name.compareTo(exclude) == 0)
				{
					shouldAdd = false;
					break;
				}
			}
			if (shouldAdd)
			{
				if (item.name.compareTo("For Sale") == 0)
					posts.add(0, item);
				else
					posts.add(item);
			}	
		}
		
		adapter.notifyDataSetChanged();
	}
	/**
	 * Builds the form parameters from the chosen section's code and URL, the page's hidden field
	 * if there is one, and go=Continue. It loads them against the page's form action with a fresh
	 * PostPage, and the result comes back through onPageLoaded. The index must be a valid position
	 * in posts.
	 */
	final void onPostSelected(int index){
		String postRedirectUrl = postRequest.getFormAction();
		Section post = posts.get(index);
		ArrayList<KeyValue> postParams = new ArrayList<KeyValue>();
		postParams.add(new KeyValue(post.code, post.url));
		KeyValue hidden = postRequest.getHiddenField();
		if (hidden!=null)
			postParams.add(hidden);
		postParams.add(new KeyValue("go","Continue"));
		PostPage postTask = new PostPage();
		
		postTask.setParams(postParams);
		
		postTask.load(postRedirectUrl, this);
		showLoading();
	}
	/**
	 * Results that carry no data are ignored, including a cancelled login. Code 8891 comes from
	 * startLogin. Code 8892 comes from a nested instance or the compose screen: the top instance
	 * reloads the location page, and any other instance forwards the result and finishes, so the
	 * chain unwinds.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // See which child activity is calling us back.
	    if (data != null)
	    {
		    if (requestCode == 8891) 
		    {
		    	onLoggedIn();
		    	return;
		    } 
		    else if (requestCode == 8892) 
		    {
		    	if (fetching)
		    		requestLocation();
		    	else
		    	{
		    		setResult(resultCode,data);
		    		finish();
		    	}
		    	return;
		    } 
		    else if (requestCode == 8892)
		    {
		    	if (fetching)
		    		requestLocation();
		    	else
		    	{
		    		setResult(resultCode,data);
		    		finish();
		    	}
		    	return;
		    }
	    }
	}
	
	@SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Expects the starting intent to carry extras with a "type" string, which is used only in
    	// the title.
    	Bundle extras = getIntent().getExtras();
    	postType = extras.getString("type");
    	// A parent stores its loaded page under this key just before starting a nested instance;
    	// null means this instance is the first screen.
    	postRequest = (PostPage)Session.takeAttribute("POST_PAGE");
    	posts = new ArrayList<Section>();
    	adapter = new PostSelectionAdapter(this, this, posts);
    	setListAdapter(adapter);
    	this.getListView().setOnItemClickListener(new PostSelectionItemClickListener(this));
    	
    	
    	ListView listView = this.getListView();
    	listView.setDivider(new ColorDrawable(Color.parseColor("#999999")));
    	listView.setDividerHeight(0);
    	
    	
    	this.setTitle("New Post - Choose "+ postType);
    	
    	// The first screen starts the page load and the login together, so either may finish
    	// first.
    	if (postRequest == null)
    	{
    		fetching = true;
    		postRequest = new PostPage();
    		requestLocation();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	    String login = prefs.getString("LOGIN_NAME", null);
    	    String password = prefs.getString("LOGIN_PASS", null);
    	    // Missing or empty credentials send the user to the login screen; its result arrives
    	    // as code 8891 and calls onLoggedIn.
    	    if (login == null || login.length() == 0 || password == null || password.length() == 0)
    	    {
    	    	startLogin();
    	    }
    	    else
            {
                // A valid session skips the network login. Otherwise the cookies are reset and the
                // stored credentials are sent, and onLoginResult receives the outcome.
                if (!Session.isSessionValid()) {
                    Session.resetCookies();
                    LoginPage loginPage = new LoginPage();
                    SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(this);
                    String loginname = prefs1.getString("LOGIN_NAME", null);
                    String loginpass = prefs1.getString("LOGIN_PASS", null);
                    if ((loginname != null) && (loginpass != null)) {
                        loginPage.login(loginname, loginpass, this);
                    }
                }
                else
                {
                    onLoggedIn();
                }
            }
    	}
    	else
    	{
	    	// A nested instance lists the sections exactly as parsed, without the exclusion and
	    	// reordering that refreshList applies.
	    	ArrayList<Section> list = postRequest.loadContent();
			posts.clear();
			posts.addAll(list);
			adapter.notifyDataSetChanged();
    	}
    	
    	ImageButton button = (ImageButton)getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
	    button.setImageDrawable(getResources().getDrawable(R.drawable.gd_action_bar_compose));
	    
	    CookieSyncManager.createInstance(this.getApplicationContext());
    }
    private void startLogin()
    {
    	Intent next = new Intent(PostSelectionActivity.this, LoginActivity.class);
    	Bundle bundle = new Bundle();
    	next.putExtras(bundle);
    	startActivityForResult(next, 8891);
    }
    /**
     * The Export item added here is the only item this activity adds, so it is position 0 in
     * onHandleActionBarItemClick.
     */
    private void onLoggedIn()
    {
    	if (!loginPrompted)
    	{
    		loginPrompted = true;
    		addActionBarItem(greendroid.widget.ActionBarItem.Type.Export);
    	}
    }
    @Override
	public final boolean onHandleActionBarItemClick(greendroid.widget.ActionBarItem item, int position) {
		switch (position) {
		case 0:
			openMyPosts();
			return true;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
	}

	private void openMyPosts() 
	{
		Intent next = new Intent(PostSelectionActivity.this, BrowserActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("url", "https://accounts.craigslist.org/");
    	next.putExtras(bundle);
    	startActivity(next);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.post_menu, menu);
		
		return true;
    }
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	if (item.getItemId() == R.id.post_menu_my_post)
    	{
    		openMyPosts();
    		
    	}
    	else if (item.getItemId() == R.id.post_menu_login)
    	{
    		startLogin();
    	}
    	else
    		return false;

    	return true;
     
    }
    
    @Override
	public final void onPageLoaded(PageLoader taskReq) {
    	// Drops results that arrive after the activity has begun closing.
    	if (this.isFinishing())
    		return;
    	PostPage req = (PostPage) taskReq;

		if (!taskReq.isSuccess()) {
			hideLoading();
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Cannot connect to the server, please check network connection.")
			       .setCancelable(true)
			       .setPositiveButton("OK", new PostSelectionDialogListener(this));
				
			builder.create().show();
    	}
		else
		{
			// A post-to-classifieds link is followed first, using the same request object, so this
			// method runs again for the page it leads to before any routing by type.
			String url = req.getPostToClassifiedsLink();
			
			
			
			PostPageType type = req.getPageType();
			//request post to classified 
			if (url!=null)
			{
				req.load(url, this);
				return;
			}
			else if (type == PostPageType.POST_PAGE_SECTION)
			{
				hideLoading();
				refreshList();
			}
			else if (type == PostPageType.POST_PAGE_CATEGORY)
			{
				hideLoading();
				Intent next = new Intent(PostSelectionActivity.this, PostSelectionActivity.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putString("type", "Category");
		    	Session.putAttribute("POST_PAGE", req);
		    	next.putExtras(bundle);
		    	// The nested instance picks req up from Session, and its result returns here as
		    	// code 8892.
		    	startActivityForResult(next, 8892);
			}
			else if (type == PostPageType.POST_PAGE_SUBURB)
			{
				hideLoading();
				Intent next = new Intent(PostSelectionActivity.this, PostSelectionActivity.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putString("type", "Area");
		    	Session.putAttribute("POST_PAGE", req);
		    	next.putExtras(bundle);
		    	startActivityForResult(next, 8892);
			}
			else if (type == PostPageType.POST_PAGE_AREA)
			{
				hideLoading();
				Intent next = new Intent(PostSelectionActivity.this, PostSelectionActivity.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putString("type", "Area");
		    	Session.putAttribute("POST_PAGE", req);
		    	next.putExtras(bundle);
		    	startActivityForResult(next, 8892);
			}
			else if (type == PostPageType.POST_PAGE_COMPOSE)
			{
				hideLoading();
				Intent next = new Intent(PostSelectionActivity.this, PostComposeActivity.class);
		    	Bundle bundle = new Bundle();
		    	Session.putAttribute("POST_PAGE", req);
		    	next.putExtras(bundle);
		    	startActivityForResult(next, 8892);
			}
			else
			{
				// An unrecognised page type only closes the spinner.
				hideLoading();
				String error = "unknown type " + type;
			}
		}
	}
	@Override
	public final void onLoginResult(boolean success, String message,
			LoginPage taskReq) {
		// On success, the HTTP session's cookies are copied into the WebView cookie store, each
		// set against the accounts URL with its own domain and path. On failure, the stored
		// password is removed, so a later onCreate sends the user straight to the login screen.
		if (this.isFinishing())
    		return;
		
		if (success)
		{
			
			//sync cookies
			List<Cookie> cookies = Session.getCookieStore().getCookies();
	        CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(this.getApplicationContext());
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.setAcceptCookie(true);
	        
	        
	        cookieManager.removeSessionCookie();
	        // Blocks the calling thread for 900 ms between clearing the session cookies and
	        // setting the new ones.
	        SystemClock.sleep(900);
	        for (Cookie cookie : cookies)
	        {
	        	String cookiestr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
	        	cookieManager.setCookie("https://accounts.craigslist.org/", cookiestr);
	        	cookiestr = "Cookies " + cookie.getDomain() + "||||" + cookiestr;
	        }
	        
	        cookieSyncMgr.sync();
			onLoggedIn();
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    final SharedPreferences.Editor editor = prefs.edit();
	    editor.remove("LOGIN_PASS");
	    editor.commit();
		startLogin();
	}
	@Override
	public final void onRecaptchaRequired(LoginPage page) {
		startLogin();
	}

}
