/*
 * Displays one post from a list handed over through Session as generated HTML in a WebView, with
 * previous/next navigation, a favorite toggle, a switch to the live page, sharing, flagging and
 * replying. Replying is a small state machine driven by the action field: reply() loads a
 * ReplyPage, onPageLoaded then opens VerificationActivity for a code, onActivityResult submits
 * that code, a phone link may trigger a PhonePage load, and finally showReplyOptions offers call,
 * email or text. Every background load reports back through onPageLoaded, which uses action to
 * decide what the finished load means. Pressing back returns the current index as "ROW".
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorvitix.craigslist.database.FavoriteDatabase;
import com.lorvitix.craigslist.http.PageListener;
import com.lorvitix.craigslist.http.PageLoadTask;
import com.lorvitix.craigslist.http.PageLoader;
import com.lorvitix.craigslist.http.PhonePage;
import com.lorvitix.craigslist.http.ReplyPage;
import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslist.utils.HtmlFilter;
import com.lorvitix.craigslist.utils.RegexMatcher;
import com.lorvitix.craigslistfree.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class ItemActivity extends GDActivity implements PageListener {
	/**
	 * Set once by the static block below, by reflection, and read in onCreate before zoom settings
	 * are touched.
	 */
	private static boolean hasZoomControls = false;
	/**
	 * index is the shown position in posts. action tells onPageLoaded what just finished: 1 is the
	 * reply page, 2 the submitted code, 3 a flag and 4 a phone page; after a flag it is reset to
	 * 0.
	 */
	int index, action;
	/**
	 * Initial WebView scale, used by showPost to turn screen pixels into CSS pixels.
	 */
	float scale;
	
	boolean favorite;
	/**
	 * True while the WebView shows the post's live URL instead of the generated HTML;
	 * toggleWebview switches between them.
	 */
	boolean showingOriginal;		
	/**
	 * Every tracker use is guarded by this flag, because tracker is only assigned when the flag is
	 * true.
	 */
	boolean analyticsEnabled = false;
	
	PhonePage contactRequest;
	ReplyPage replyRequest;
	ProgressDialog progressDialog = null;
	ArrayList posts = null;

	GoogleAnalyticsTracker tracker;
	
	/**
	 * Placed in the body cell when a post has no body.
	 */
	String placeholderHtml = "Loading ... <a href=\"http://www.zzzzz.com\">Refresh</a>";
	/**
	 * Start of the script block that buildPostHtml cuts from the end of a post body.
	 */
	String imageListMarker = "<!--\nimgList =";
	
	// setDisplayZoomControls is not available on older API levels
	static {
		try {
			WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
			hasZoomControls = true;
		} catch (NoSuchMethodException e) {
			hasZoomControls = false;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.item_view);
		
		MMAdView adView = (MMAdView) findViewById(R.id.adView);
		// Ads are requested only when the package name contains "free"; otherwise the ad view is
		// hidden. The options menu uses the same test.
		if (getPackageName().contains("free")) {
			MMRequest request = new MMRequest();
			adView.setMMRequest(request);
			adView.getAd();
    	} else {
    		adView.setVisibility(View.GONE);
    	}
		
		Bundle extras = getIntent().getExtras();
		index = extras.getInt("currentIndex");
		
		posts = (ArrayList) Session.takeAttribute("ItemListFromItemListActivity");
		// Without a handed-over list there is nothing to show, so the screen closes before any
		// view is set up.
		if (posts == null) {
			finish();
			return;
		}

		// The order in which items are added sets their positions: flag is 0 and share is 1,
		// matching the switch in onHandleActionBarItemClick.
		ActionBarItem flagItem = getGDActionBar().newActionBarItem(greendroid.widget.NormalActionBarItem.class);
		flagItem.setDrawable(R.drawable.flag);
		addActionBarItem(flagItem);
		
		ActionBarItem shareItem = getGDActionBar().newActionBarItem(greendroid.widget.NormalActionBarItem.class);
		shareItem.setDrawable(R.drawable.share);
		addActionBarItem(shareItem);
				
		WebView webview = (WebView) findViewById(R.id.item_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Read before any content is loaded, so it reflects the WebView's starting scale.
		scale =  webview.getScale();
		if (hasZoomControls) {
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setDisplayZoomControls(false);
		}
		webview.setWebViewClient(new ItemWebViewClient(this));
		
		showPost();

		if (analyticsEnabled) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-XXXXXXXX-X", 120, this);
		}
	}	
	
	@Override
	public void onBackPressed() {
		Intent parameters = new Intent();
		Bundle bundle = new Bundle(); 
		bundle.putInt("ROW", index);
		parameters.putExtras(bundle);
		// Result code 1 with the current index lets the caller scroll to the last post viewed.
		setResult(1, parameters);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		
		if (getPackageName().contains("free")) {
			menu.add(0, 888888, Menu.NONE, "Remove Ads Banner").setIcon(R.drawable.pro);
    	}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 888888: {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvitix.craigslistpro"));
				startActivity(intent);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final boolean onHandleActionBarItemClick(ActionBarItem item, int pos) {
		boolean ret = true;
		switch (pos) {
		case 0: {				
			CharSequence[] items = { "miscategorized", "prohibited", "spam/overpost", "best of craigslist" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Please flag with care:");
			builder.setItems(items, new FlagDialogListener(this));
			builder.create().show();
			break;
		}	
		case 1: {
			CharSequence[] items = { "Share by Email", "Share by SMS" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Share this post");
			builder.setItems(items, new ItemSecondaryActionListener(this));
			builder.create().show();
			break;
		}		
		default: {
			ret = super.onHandleActionBarItemClick(item, pos);
		}		
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    if (analyticsEnabled) tracker.stopSession();
	}
	
	/**
	 * Builds a full page whose CSS caps media widths to the screen. For example, screenWidth 360
	 * gives images, embeds and iframes a 340px cap, tables 360px and cells 350px. Header fields
	 * are HTML-escaped, while the body is inserted as HTML after passing through
	 * HtmlFilter.formatHtml.
	 */
	private String buildPostHtml(Listing item, int screenWidth) {
		StringBuffer html = new StringBuffer(10000);
		
		html.append("<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /></head>");
		
		int sideMargin = 20;
		int innerScreenWidth = screenWidth - sideMargin;
		html.append("<style type=\"text/css\">");
		html.append("body {font-size:15px; line-height: 1.5; margin:0px; padding:0px; background-color:#FFFFFF}");
		html.append("body {font-family: helvetica, sans-serif}");
		html.append("body {word-wrap: break-word}");
		html.append("table {padding-left:5px; padding-right:5px}");
		html.append("h1 {font-size:18px}");
		html.append("object {max-width:" +  innerScreenWidth + "px}");
		html.append("embed {max-width:" +  innerScreenWidth + "px}");
		html.append("img {max-width:" + innerScreenWidth + "px; height:auto}");
		html.append("iframe {max-width:" + innerScreenWidth + "px}");
		html.append("table {max-width:" + (innerScreenWidth + sideMargin) + "px; margin:0px}");
		html.append("td {max-width:" + (innerScreenWidth + sideMargin - 10) + "px}");
		html.append("a {word-wrap:word-break; work-break: break-all}");
		
		html.append("p.title {color: black; font-size:17px; font-weight:bold}");
		html.append("p.time {color: grey; font-size:13px}");
		html.append("p.price {color: red; font-size:15px; font-weight:bold; font-style:italic}");
		html.append("p.location {color:rgb(90, 112, 137); font-size:15px; font-weight:bold}");
		
		html.append("hr.thin {width: 100%;height: 1px; border: 0; margin-top: 5px; margin-bottom: 10px; background:rgb(100, 160, 230);} ");
		
		html.append("</style>");
		
		html.append("<body id=content>");

		html.append("<table border=\"0\">");
		html.append("<tr><td>" );
		html.append("<p class=\"title\">" + (item.title != null ? TextUtils.htmlEncode(item.title) : null) + "</p>" );
		html.append("</td></tr>" );
		
		if (item.price != null && item.price.length() > 0) {
			html.append("<tr><td>" );
			html.append("<p class=\"price\">" + TextUtils.htmlEncode(item.price) + "</p>" );
			html.append("</td></tr>" );
		}
		
		if (item.location != null && item.location.length() > 0) {
			String location = item.location;
			// Attributes are shown only alongside a location, e.g. "Downtown - 2br".
			if (item.attributes != null && item.attributes.length() > 0) location += " - " + item.attributes;
			
			html.append("<tr><td>" );
			html.append("<p class=\"location\">" + TextUtils.htmlEncode(location) + "</p>" );
			html.append("</td></tr>" );
		}
		
		html.append("<tr><td>" );
		String date = item.postedAt != null ? item.postedAt : "";
		html.append("<p class=\"time\">" + TextUtils.htmlEncode(date) + "</p>");
		html.append("</td></tr>" );
		
		html.append("</table>" );
		
		html.append("<hr class=\"thin\" />" );
		
		// the image list script at the end of the body is cut off
		String body = item.body; 
		if (body != null) {
			// Only a marker found after position 0 cuts the body; a marker at the very start
			// leaves the body whole.
			int pos = body.indexOf(imageListMarker);
			body = HtmlFilter.formatHtml(pos > 0 ? body.substring(0, pos) : body);
		}		
		html.append("<table style=\"word-wrap:word-break\">" );
		html.append("<tr><td>" + (body != null ? body : placeholderHtml) + "</td></tr>");		
		
		if (item.images != null) {
			// Each image entry is turned into text with String.valueOf and escaped for use inside
			// the src attribute.
			for (Object im : item.images) {
				html.append("<tr><td><center><img src=\"" + TextUtils.htmlEncode(String.valueOf(im)) + "\"></center><br/><br/></td></tr>");
			}
		}
		html.append("</table>" );

		html.append("<br/>");
		
		html.append("</body></html>");
		
		return html.toString();
	}
	
	private void updateFavoriteButton() {
		ImageButton star = (ImageButton) findViewById(R.id.itemview_favorite_button);
		if (favorite) {
			star.setImageResource(R.drawable.staron32);
		} else {
			star.setImageResource(R.drawable.staroff32);
		}
	}
	
	private void showReplyOptions() {
		Listing item = (Listing) posts.get(index);
		// The three entries keep fixed positions (call, email, text) whether or not the data
		// exists, and fall back to placeholder labels when it does not.
		CharSequence[] items = { 
				item.phone != null && item.phone.length() > 0 ? "Call " + item.phone : "(No phone number)", 
				item.replyAddress != null && item.replyAddress.length() > 0 ? "Reply with Email" : "(No email)", 
				item.phone != null && item.phone.length() > 0 ? "Text " + item.phone : "(No text messaging number)" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reply to this post");
		builder.setItems(items, new ItemActionListener(this));
		builder.create().show();
	}
	
	final void callPoster() {
		Listing item = (Listing) posts.get(index);
		// Does nothing when the post has no phone number.
		if (item == null || item.phone == null) return;
		String uri = "tel:" + item.phone;
		if (Uri.parse(uri) != null) {
		    Intent intent = new Intent(Intent.ACTION_CALL,  Uri.parse(uri));
		    startActivity(intent);
		}
	}
	
	final void sendSms() {
		Listing item = (Listing) posts.get(index);
		if (item == null || item.phone == null) return;
		String uri = "sms:" + item.phone;
		if (Uri.parse(uri) != null) {
		    Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(uri));
			// The message is prefilled with the post title in quotes.
			intent.putExtra("sms_body", "\"" + item.title + "\"  ");
		    startActivity(intent);
		}
	}
	
	final void emailPoster() {
		Listing item = (Listing) posts.get(index);
		if (item.replyAddress == null) return;
		// The reply quotes the post URL; Html.fromHtml turns this markup into styled text for
		// EXTRA_TEXT.
		String reply = "<html><body>" + 
				"<br/>" +
				"Your craigslist post:<br/>" +
				item.url + 
				"</body></html>";
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/html");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ item.replyAddress });
	    intent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + item.title);
	    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(reply));
	    startActivity(Intent.createChooser(intent, "Send mail..."));
	}
	
	final void flagPost(String flagUrl) {
		// Setting action to 3 makes onPageLoaded show a thank-you toast; flagging shows no
		// progress dialog.
		action = 3;
		PageLoader loader = new PageLoader(flagUrl);
		PageLoadTask task = new PageLoadTask();
		task.setListener(this);
		task.execute(loader);
	}
	
	final void showPost() {	
		int current = index;
		// Guards against a missing list or a negative index.
		if (posts == null || current < 0 || current > posts.size()) return;
		showingOriginal = false;
		setTitle((current + 1) + " of " + posts.size());
		Listing item = (Listing) posts.get(current);
		// The captured scheme and host become the base URL, so relative links and images in the
		// body resolve against the post's site.
		String baseUrl = RegexMatcher.findGroup(item.url, "(http://[^/]*)");
		
		WebView webview = (WebView) findViewById(R.id.item_webview);
		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		int width = d.getWidth();
		// Example: a 1080-pixel screen at scale 3.0 gives 360 CSS pixels to buildPostHtml; a scale
		// of 0.5 or less leaves the raw pixel width.
		if (scale > 0.5) width = (int)(width / scale);
		String html = buildPostHtml(item, width);
		webview.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Favorite state is looked up again for every post so the star matches the one shown.
		FavoriteDatabase db = new FavoriteDatabase(this);
		favorite = db.isSaved(item);
		updateFavoriteButton();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onPageLoaded(PageLoader loader) {
		// Results that arrive while the screen is closing are ignored.
		if (isFinishing()) return;
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}

		if (action == 1) {		
			String url = replyRequest.loadContent();
			// A null result means no verification URL was found; otherwise VerificationActivity is
			// started under request code 98768, which onActivityResult checks.
			if (url == null) {
				Listing item = (Listing) posts.get(index);
				String errorMessage = "reply: " + item.url + " " + item.replyAddress;
				if (analyticsEnabled) tracker.trackPageView(errorMessage);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Cannot get the verification code, please try again. This post may have been removed.")
					   .setCancelable(true)
					   .setNegativeButton("OK", new ItemCancelListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(this, VerificationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("VerificationUrl", url);
				intent.putExtras(bundle);
				startActivityForResult(intent, 98768);
			}
		} else if (action == 2) {
			Listing item = (Listing) posts.get(index);
			item.replyAddress = replyRequest.getEmail();
			String phone = replyRequest.getPhone();
			// A phone number from the reply page replaces the stored one only when it is present.
			if (phone != null) item.phone = phone;
			
			// A phone value containing "://" is a link to a page, so one more load under action 4
			// fetches the actual number before the options are shown.
			if (item.phone != null && item.phone.indexOf("://") >= 0) {
				contactRequest = new PhonePage(item.phone);
				action = 4;
				progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
				PageLoadTask task = new PageLoadTask();
				task.setListener(this);
				task.execute(contactRequest);
			} else {
				showReplyOptions();
			}
		} else if (action == 4) {
			Listing item = (Listing) posts.get(index);
			// Overwritten even when the load returns null, in which case the options show "(No
			// phone number)".
			item.phone = contactRequest.loadContent();
			showReplyOptions();
		} else if (action == 3) {
			action = 0;
			Toast toast = Toast.makeText(this, "Thanks for flagging.", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the verification result with data goes on; any other result ends the reply flow
		// here.
		if (requestCode != 98768 || data == null) return;

		String code = data.getExtras().getString("verificationCode");

		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
		action = 2;
		// Reuses the ReplyPage created in reply(), so it must still be set when this result
		// arrives.
		replyRequest.submitCaptchaChallenge(code);
		PageLoadTask task = new PageLoadTask();
		task.setListener(this);
		task.execute(replyRequest);
	}
		
	public void reply(View view) {
		Listing item = (Listing) posts.get(index);
		// A reply address containing "://" is a page that must be loaded and verified first; a
		// plain address goes straight to the options.
		if (item.replyAddress != null && item.replyAddress.indexOf("://") >= 0) {
			replyRequest = new ReplyPage(item.replyAddress);
			action = 1;
			progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
			PageLoadTask task = new PageLoadTask();
			task.setListener(this);
			task.execute(replyRequest);
		} else {
			showReplyOptions();
		}
	}
	
	final void shareViaSms() {
		Listing item = (Listing) posts.get(index);
		if (item == null) return;
		// No number is given, so the user chooses the recipient in the messaging app.
		String uri = "sms:";
		if (Uri.parse(uri) != null) {
		    Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(uri));
			String inviation = "Craigslist: " + item.title + " " + item.url;
			intent.putExtra("sms_body", inviation);
		    startActivity(intent);
		}
	}
	
	final void shareViaEmail() {
		Listing item = (Listing) posts.get(index);
		Intent intent = new Intent(Intent.ACTION_SEND);
		String invitation = "<html><body>" +
				"<br/>" +
				"Check out this item on Craigslist:" +
				"<br/><br/>" + 
				item.url + 
				"<br/><br/>" + 
				"-- Sent from <a href=\"https://market.android.com/details?id=com.lorvitix.craigslistfree\">Craigslist Mobile</a> for Android" +  
				"</body></html>";
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Craigslist - " + item.title);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(invitation));
		startActivity(Intent.createChooser(intent, "Send mail..."));
	}
	
	public void toggleFavorite(View view) {
		// The flag is flipped first, and the post is then saved or deleted to match the new state.
		favorite = !favorite;
		
		FavoriteDatabase db = new FavoriteDatabase(this);
		Listing item = (Listing) posts.get(index);
		String msg;
		if (favorite) {
			db.saveItem(item);
			msg = "Item added to favorites";
		} else {
			db.deleteItem(item);
			msg = "Item removed from favorites";
		}
		    
		updateFavoriteButton();
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void toggleWebview(View view) {
		String msg;
		if (!showingOriginal) {
			int current = index;
			// If the index is out of range the page is not changed, but the toast below still
			// appears.
			if (posts != null && current >= 0 && current <= posts.size()) {
				showingOriginal = true;
				Listing item = (Listing) posts.get(current);
				WebView webview = (WebView) findViewById(R.id.item_webview);
				webview.loadUrl(item.url);
			}
			msg = "Showing in original web format"; 
		} else {
			// showPost also sets showingOriginal back to false.
			showPost();
			msg = "Showing in optimized format";
		}

		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void gotoPrev(View view) {
		// Stays on the first post rather than wrapping around.
		if (index > 0) {
			index--;
			showPost();
		} else {
			Toast toast = Toast.makeText(this, "This is the first post", Toast.LENGTH_SHORT);
			toast.show();
		}
	}	
	
	public void gotoNext(View view) {
		// Stops at the last post; gotoPrev and gotoNext together keep index within 0..size-1.
		if (index < posts.size() - 1) {
			index++;
			showPost();
		} else {
			Toast toast = Toast.makeText(this, "This is the last post", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
