/*
 * Robolectric tests of the listing screen. They open an ItemActivity from a loaded result list
 * through the intent its row tap starts for a result, then check the rendered page, paging with
 * Prev and Next, the web view toggle, favorites, flagging, sharing, replying with contacts, the ad
 * banner menu and a favorite saved before its details loaded. Helpers read the shown listing from
 * the screen's posts and index fields.
 */
package com.lorvitix.craigslist.activity;

import static com.lorvitix.craigslist.activity.BrowseTest.browse;
import static com.lorvitix.craigslist.activity.BrowseTest.indexOf;
import static com.lorvitix.craigslist.activity.BrowseTest.results;
import static com.lorvitix.craigslist.activity.BrowseTest.row;
import static com.lorvitix.craigslist.activity.BrowseTest.searchScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvitix.craigslist.ServerTest;
import com.lorvitix.craigslist.database.FavoriteDatabase;
import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslist.utils.HtmlFilter;
import com.lorvitix.craigslistfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 11-15 and 22: the listing screen, opened from the result list. */
public class ItemTest extends ServerTest {

	/** Taps row position of the list (its details loaded first) and opens the listing screen. */
	static ItemActivity open(ItemListActivity list, int position) {
		Listing listing = (Listing) list.items.get(position);
		// Details load in the background, so the tap waits for the body; the test on row 0 of
		// "laf" opens a row without this wait.
		waitFor(() -> listing.body != null);
		list.getListView().performItemClick(row(list, position), position, position);
		// The row starts the listing screen for a result, so it sits in the for-result queue, and
		// currentIndex carries the tapped position.
		Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(position, next.getIntExtra("currentIndex", -1));
		return Robolectric.buildActivity(ItemActivity.class, next).setup().get();
	}

	static Listing shown(ItemActivity item) {
		// The screen pages through posts by index, so this is the listing it currently shows.
		return (Listing) item.posts.get(item.index);
	}

	static String page(ItemActivity item) {
		ShadowWebView web = shadowOf((WebView) item.findViewById(R.id.item_webview));
		// The optimized view is given as data with a base URL, so the last such call holds the
		// page shown.
		return web.getLastLoadDataWithBaseURL().data;
	}

	/** Taps the action bar item at position (0 flag, 1 share): its button follows the home button and title. */
	static AlertDialog barItem(ItemActivity item, int position) {
		// Index 0 is the home button and 1 the title, so bar items start at child 2.
		item.getGDActionBar().getChildAt(2 + position).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		// The looper is idled so the work the choice posts has run before the test checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listingPagePrevNextAndOriginalFormat() {
		ItemListActivity list = browse("fuo");
		ItemActivity item = open(list, 0);
		assertEquals("1 of 100", item.getGDActionBar().getTitle().toString());
		assertTrue(page(item).contains("<p class=\"title\">" + shown(item).title + "</p>"));
		assertTrue(page(item).contains(shown(item).getBody().trim()));
		// At the first post, Prev stays put and only shows a toast.
		tap(item, "Prev");
		assertEquals("This is the first post", ShadowToast.getTextOfLatestToast());

		tap(item, "Next");
		assertEquals("2 of 100", item.getGDActionBar().getTitle().toString());
		assertTrue(page(item).contains(((Listing) list.items.get(1)).title));
		// 98 more taps go from post 2 to post 100.
		for (int i = 2; i < 100; i++) tap(item, "Next");
		assertEquals("100 of 100", item.getGDActionBar().getTitle().toString());
		tap(item, "Next");
		assertEquals("This is the last post", ShadowToast.getTextOfLatestToast());

		// The first Web tap loads the listing's own URL; the second goes back to the optimized
		// page.
		tap(item, "Web");
		assertEquals(shown(item).url, shadowOf((WebView) item.findViewById(R.id.item_webview)).getLastLoadedUrl());
		assertEquals("Showing in original web format", ShadowToast.getTextOfLatestToast());
		tap(item, "Web");
		assertEquals("Showing in optimized format", ShadowToast.getTextOfLatestToast());

		item.onBackPressed();
		// The result hands back the index of the last post shown, 99, as ROW.
		assertEquals(99, shadowOf(item).getResultIntent().getIntExtra("ROW", -1));

		// a body's markup: paragraphs break lines, only whole img, a and b tags stay
		assertEquals("<br />Two chairs.<br /><b>Firm</b>  Buy  <img src=\"x.png\">",
				HtmlFilter.formatHtml("<p>Two chairs.</p><b>Firm</b> <button>Buy</button> <img src=\"x.png\">"));
	}

	@Test
	public void starAddsAndRemovesFavorite() {
		ItemActivity item = open(browse("fuo"), 3);
		FavoriteDatabase db = new FavoriteDatabase(item);
		// The same button adds the listing and, tapped again, removes it, with the icon and toast
		// following.
		item.findViewById(R.id.itemview_favorite_button).performClick();
		assertEquals("Item added to favorites", ShadowToast.getTextOfLatestToast());
		assertTrue(db.isSaved(shown(item)));
		assertEquals(shown(item).title, ((Listing) db.loadAll().get(0)).title);
		assertEquals(R.drawable.staron32, shadowOf(((android.widget.ImageButton) item.findViewById(R.id.itemview_favorite_button)).getDrawable()).getCreatedFromResId());

		item.findViewById(R.id.itemview_favorite_button).performClick();
		assertEquals("Item removed from favorites", ShadowToast.getTextOfLatestToast());
		assertFalse(db.isSaved(shown(item)));
	}

	@Test
	public void flagSendsChoiceAndThanks() {
		ItemActivity item = open(browse("fuo"), 0);
		AlertDialog flag = barItem(item, 0);
		assertEquals("Please flag with care:", shadowOf(flag).getTitle().toString());
		// Option 2 of the flag dialog sends a flag; the thanks toast comes only after the
		// background send returns.
		choose(flag, 2);
		waitFor(() -> "Thanks for flagging.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void shareByEmailAndSms() {
		ItemActivity item = open(browse("fuo"), 0);
		// Option 0 of the share dialog sends mail, wrapped in a chooser, so the mail intent is
		// read from EXTRA_INTENT.
		choose(barItem(item, 1), 0);
		Intent mail = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Craigslist - " + shown(item).title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(shown(item).url));

		choose(barItem(item, 1), 1);
		Intent sms = shadowOf(item).getNextStartedActivity();
		// The SMS intent has no number, only sms:, so the user picks a recipient.
		assertEquals("sms:", sms.getDataString());
		assertEquals("Craigslist: " + shown(item).title + " " + shown(item).url, sms.getStringExtra("sms_body"));
	}

	/** Taps Reply, types the words the reply page asks for, and returns the dialog of contacts. */
	static AlertDialog reply(ItemActivity item) {
		tap(item, "Reply");
		// The first wait covers loading the reply page and the second covers sending the words,
		// after which the contacts dialog is the latest one.
		waitFor(() -> item.progressDialog == null);
		LoginPostTest.passWords(item);
		waitFor(() -> item.progressDialog == null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void replyReadsContactsThenCallsMailsAndTexts() {
		// This list uses the https base, so the reply runs over TLS.
		ItemListActivity list = results(searchScreen("https://newyork.craigslist.org", "fuo"), "Browse");
		ItemActivity item = open(list, indexOf(list.items, "Mid-century walnut dresser"));
		AlertDialog reply = reply(item);
		assertEquals("Call (212) 555-0143", shadowOf(reply).getItems()[0].toString());
		choose(reply, 0);
		Intent call = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:(212) 555-0143", call.getDataString());
		choose(reply, 1);
		Intent mail = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("fuo-3799000101@sale.craigslist.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Re: Mid-century walnut dresser", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// a poster whose number sits behind the posting's "show contact info" link
		int c = 0;
		// The scan goes row by row from 0, waiting for each row's details, until it finds a phone
		// link holding /contactinfo/.
		while (true) {
			Listing l = (Listing) list.items.get(c);
			waitFor(() -> l.body != null);
			if (l.phone != null && l.phone.contains("/contactinfo/")) break;
			c++;
		}
		ItemActivity other = open(list, c);
		AlertDialog reply2 = reply(other);
		String phone = shown(other).phone;
		// After the reply, the phone field holds the fetched number in place of the link.
		assertTrue(phone, phone.matches("\\(\\d{3}\\) 555-\\d{4}"));
		assertEquals("Text " + phone, shadowOf(reply2).getItems()[2].toString());
		choose(reply2, 2);
		Intent sms = shadowOf(other).getNextStartedActivity();
		assertEquals("sms:" + phone, sms.getDataString());
		// The text body is the quoted title followed by two spaces.
		assertEquals("\"" + shown(other).title + "\"  ", sms.getStringExtra("sms_body"));
	}

	@Test
	public void adBannerAndRemoveAdsMenu() {
		ItemListActivity list = browse("fuo");
		ItemActivity item = open(list, 0);
		// Both the list and the listing screen show the banner and end their menu with the
		// remove-ads item.
		for (android.app.Activity screen : new android.app.Activity[] {list, item}) {
			assertEquals("Advertisement", ((TextView) screen.findViewById(R.id.adView)).getText().toString());
			org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
			screen.onCreateOptionsMenu(menu);
			android.view.MenuItem remove = menu.getItem(menu.size() - 1);
			assertEquals("Remove Ads Banner", remove.getTitle().toString());
			screen.onOptionsItemSelected(remove);
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// Unlike the other store links, which use the running package, this one points to the
			// fixed pro package.
			assertEquals("market://details?id=com.lorvitix.craigslistpro", store.getDataString());
		}
	}

	@Test
	public void favoriteStarredBeforeDetailsShowsNoImage() {
		ItemListActivity list = browse("laf");
		// Row 0 is opened without waiting for its details, so the favorite is saved before any
		// image is known.
		list.getListView().performItemClick(row(list, 0), 0, 0);
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		item.findViewById(R.id.itemview_favorite_button).performClick();
		ItemListActivity favorites = Robolectric.buildActivity(ItemListActivity.class,
				new Intent().putExtra("type", "favorite")).setup().get();
		assertEquals("Found: grey tabby cat", BrowseTest.text(row(favorites, 0), R.id.row_title));
		// A favorite with no images hides the image view rather than leaving an empty space.
		assertEquals(android.view.View.GONE, row(favorites, 0).findViewById(R.id.row_web_image).getVisibility());
	}
}
