/*
 * Drives the login, words verification, browser, post selection and compose screens under
 * Robolectric, checking what they show, save in shared preferences and start next. Each test
 * builds an activity, fills its fields through the static helpers, waits for background work with
 * waitFor, then follows the chain of screens. It takes the next started intent from the parent's
 * shadow, builds the child from that intent (opened) and hands the child's result back with
 * returnTo. Preferences and session state are cleared before each test, so every test begins
 * logged out.
 */
package com.lorvitix.craigslist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitix.craigslist.ServerTest;
import com.lorvitix.craigslist.model.Session;
import com.lorvitix.craigslistfree.R;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 16-20: login, words verification, browser, new post and compose. */
public class LoginPostTest extends ServerTest {
	/**
	 * Runs before every test. Wiping preferences drops any saved login name, password and
	 * location, and resetting cookies and the session time to zero leaves Session invalid. Without
	 * this, a session left by an earlier test could skip the login screens these tests expect.
	 */
	@Before
	public void loggedOut() {
		prefs().edit().clear().commit();
		Session.resetCookies();
		Session.setSessionTime(0);
	}

	/**
	 * Casts to TextView, so it also reads EditText and Button ids; an id of another view type
	 * throws ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types name and password and taps Login. */
	static void login(LoginActivity login, String name, String pass) {
		type(login, R.id.login_name, name);
		type(login, R.id.login_pass, pass);
		tap(login, "Login");
	}

	/** The next activity a screen started, with or without asking a result. */
	static Intent started(Activity a, Class<?> cls) {
		// Pops the queued intent, so each call moves on to the next started activity. A null cls
		// skips the class check, as for the mail chooser and camera intents.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		if (cls != null) assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void loginTellsMissingFieldsFailureTermsAndSuccess() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The empty name is checked before the password, so the password message appears only once
		// a name is typed.
		login(login, "", "");
		assertEquals("Please Enter username", text(login, R.id.login_info));
		login(login, "tester@example.com", "");
		assertEquals("Please Enter password", text(login, R.id.login_info));

		// A wrong password gives a failure dialog. Its positive button shows the server page in
		// BrowserActivity, and its neutral button starts an intent wrapping a mail whose text
		// carries that page.
		login(login, "tester@example.com", "wrong");
		waitFor(() -> text(login, R.id.login_info).equals("Login failed"));
		AlertDialog failed = dialog();
		assertEquals("Login failed: \nShow message from the server?", message(failed));
		press(failed, DialogInterface.BUTTON_POSITIVE);
		Intent page = started(login, BrowserActivity.class);
		assertTrue(page.getStringExtra("htmlPage").contains("Your email address or password is incorrect"));
		press(failed, DialogInterface.BUTTON_NEUTRAL);
		Intent mail = started(login, null).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Craigslist Mobile Bug Report - Login", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Your email address or password is incorrect"));

		// A new account opens the terms page instead of finishing. The rows="10" check shows the
		// page markup reaches htmlPage as it came.
		login(login, "newbie@example.com", "welcome1");
		// Peeks rather than pops, so the intent stays queued for started to consume next.
		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		String terms = started(login, BrowserActivity.class).getStringExtra("htmlPage");
		assertTrue(terms.contains("CRAIGSLIST TERMS OF USE") && terms.contains("rows=\"10\""));

		// A correct login finishes with result code 1 and a loginStatue extra of true. It also
		// makes the session valid, puts the session cookie into the platform CookieManager for the
		// accounts host, and saves the name.
		login(login, "tester@example.com", "secret123");
		waitFor(login::isFinishing);
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("loginStatue", false));
		assertTrue(Session.isSessionValid());
		assertTrue(CookieManager.getInstance().getCookie("https://accounts.craigslist.org/").contains("cl_session="));
		assertEquals("tester@example.com", prefs().getString("LOGIN_NAME", null));
	}

	/** The activity a screen started for a result, once started, built from its intent. */
	static <T extends Activity> T opened(Activity parent, Class<T> cls) {
		// Peeks first so started can still pop the intent and check its class. The child is built
		// from that same intent, so extras the parent set reach it.
		waitFor(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
		return Robolectric.buildActivity(cls, started(parent, cls)).setup().get();
	}

	/** A whole back key press, down and up, as the back gesture sends it. */
	static void back(Activity a) {
		// The platform Activity calls onBackPressed only on the up event of a press whose down
		// event it tracked, so both events are needed. Idling then runs posted work, such as
		// showing a confirmation dialog.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the child's result back to the screen that started it. */
	static void returnTo(Activity parent, Activity child) {
		// Passes the child's own intent as the request, so the parent's shadow can match it to the
		// request code it started with. The code and intent the child set are handed on unchanged.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The words screen: shows the picture, then returns the code for the typed words. */
	static void answer(VerificationActivity words, String typed) {
		type(words, R.id.verification_words, typed);
		tap(words, "Verify");
	}

	/** Types the right words on the words screen parent opened, and hands the code back to parent. */
	static void passWords(Activity parent) {
		VerificationActivity words = opened(parent, VerificationActivity.class);
		// Waits for the picture, as the recaptcha test does, so the answer goes against a
		// challenge that has loaded.
		waitFor(() -> ((ImageView) words.findViewById(R.id.verification_image)).getDrawable() != null);
		answer(words, "morning seaside");
		waitFor(words::isFinishing);
		returnTo(parent, words);
	}

	@Test
	public void recaptchaLoginGoesThroughWordsVerification() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, "robot@example.com", "beepboop");
		VerificationActivity words = opened(login, VerificationActivity.class);
		assertEquals("Words Verification", words.getGDActionBar().getTitle().toString());
		ImageView image = words.findViewById(R.id.verification_image);
		waitFor(() -> image.getDrawable() != null);
		// Keeps the current challenge to prove that a wrong answer loads a new one: the field is
		// cleared, a fresh picture appears and the challenge value changes.
		String challenge = words.verificationRequest.getChallengeValue();
		answer(words, "wrong words");
		waitFor(() -> text(words, R.id.verification_words).isEmpty() && image.getDrawable() != null);
		assertFalse(challenge.equals(words.verificationRequest.getChallengeValue()));
		answer(words, "Overlooks  inquiry");
		waitFor(words::isFinishing);
		// On success the screen finishes with result code 1, and the code travels in the
		// verificationCode extra.
		assertEquals(1, shadowOf(words).getResultCode());
		Intent code = shadowOf(words).getResultIntent();
		assertTrue(code.getStringExtra("verificationCode").startsWith("03A"));

		// Once the code is handed back, the login screen finishes by itself with result code 1.
		returnTo(login, words);
		waitFor(login::isFinishing);
		assertEquals(1, shadowOf(login).getResultCode());
	}

	@Test
	public void browserShowsPageOrHtmlWithTitleAndBackForward() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		// Passes a copy, so the base intent stays free of extras until the second launch below
		// adds its own url and htmlPage.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(intent).putExtra("url", "https://accounts.craigslist.org/")).setup().get();
		ShadowWebView web = shadowOf(browser.webView);
		assertEquals("https://accounts.craigslist.org/", web.getLastLoadedUrl());
		// Firing the page-loaded callbacks lets the activity dismiss its progress dialog and take
		// the page title. Both are checked after the redirect below.
		web.performSuccessfulPageLoadClientCallbacks();
		// Calls the activity's WebViewClient directly, as a link tap would. The changed loaded URL
		// shows the link opens in the same WebView.
		web.getWebViewClient().shouldOverrideUrlLoading(browser.webView, "https://accounts.craigslist.org/login");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://accounts.craigslist.org/login", web.getLastLoadedUrl());
		assertEquals(browser.webView.getTitle(), browser.getGDActionBar().getTitle().toString());
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		web.pushEntryToHistory("https://accounts.craigslist.org/");
		web.pushEntryToHistory("https://accounts.craigslist.org/login");
		// With two history entries pushed, action bar children 2 and 3 each lead to one back and
		// one forward call.
		browser.getGDActionBar().getChildAt(2).performClick();
		browser.getGDActionBar().getChildAt(3).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());

		// When htmlPage is present, that markup is loaded with url as its base URL instead of the
		// url being fetched.
		browser = Robolectric.buildActivity(BrowserActivity.class, intent.putExtra("url", "https://post.craigslist.org/").putExtra("htmlPage", "<p>hi</p>")).setup().get();
		ShadowWebView.LoadDataWithBaseURL html = shadowOf(browser.webView).getLastLoadDataWithBaseURL();
		assertEquals("https://post.craigslist.org/", html.baseUrl);
		assertEquals("<p>hi</p>", html.data);
	}

	@Test
	public void newPostLogsInFirstThenChoosesLevelByLevel() {
		SearchActivity search = LocationCategoryTest.search();
		// With no saved location, the new-post item only shows a dialog and starts nothing.
		search.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_post));
		assertEquals("Please choose your location", message(dialog()));
		prefs().edit().putString("LOCATION_URL", "http://boston.craigslist.org/").commit();
		search.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_post));
		// The session was reset before the test, so the post type screen opens LoginActivity
		// first.
		PostSelectionActivity types = Robolectric.buildActivity(PostSelectionActivity.class, started(search, PostSelectionActivity.class)).setup().get();
		LoginActivity login = opened(types, LoginActivity.class);
		login(login, "tester@example.com", "secret123");
		waitFor(login::isFinishing);
		returnTo(types, login);
		// The post types appear in the list once the login result is back.
		ListView list = types.getListView();
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(List.of("For Sale", "Resume / Job Wanted", "Item Wanted", "Service Offered", "Community"), LocationCategoryTest.labels(list, R.id.post_selection_row_name));
		// Action bar child 2 and the my-post menu item both open the accounts page in the browser.
		types.getGDActionBar().getChildAt(2).performClick();
		assertEquals("https://accounts.craigslist.org/", started(types, BrowserActivity.class).getStringExtra("url"));
		shadowOf(types).clickMenuItem(R.id.post_menu_my_post);
		assertEquals("https://accounts.craigslist.org/", started(types, BrowserActivity.class).getStringExtra("url"));

		// Each choice opens another PostSelectionActivity for the next level: type, then category,
		// then area, then compose. The area list starts with the city's own area.
		LocationCategoryTest.click(list, "For Sale", R.id.post_selection_row_name);
		PostSelectionActivity categories = opened(types, PostSelectionActivity.class);
		assertEquals("New Post - Choose Category", categories.getGDActionBar().getTitle().toString());
		LocationCategoryTest.click(categories.getListView(), "furniture - by owner", R.id.post_selection_row_name);
		PostSelectionActivity areas = opened(categories, PostSelectionActivity.class);
		assertEquals("New Post - Choose Area", areas.getGDActionBar().getTitle().toString());
		assertEquals("boston/camb/brook", LocationCategoryTest.labels(areas.getListView(), R.id.post_selection_row_name).get(0));
		LocationCategoryTest.click(areas.getListView(), "northwest/merrimack", R.id.post_selection_row_name);
		PostComposeActivity compose = opened(areas, PostComposeActivity.class);
		assertEquals("Compose New Post", compose.getGDActionBar().getTitle().toString());
	}

	@Test
	public void newPostLogsSavedAccountInUnlessItsPasswordFails() {
		// With a saved name and password, the screen logs in by itself. The session becomes valid,
		// the action bar gains a third child, and no login screen starts.
		prefs().edit().putString("LOCATION_URL", "http://worcester.craigslist.org/").putString("LOGIN_NAME", "poster@example.com").putString("LOGIN_PASS", "letmein").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostSelectionActivity.class).putExtra("type", "Category");
		PostSelectionActivity types = Robolectric.buildActivity(PostSelectionActivity.class, intent).setup().get();
		waitFor(Session::isSessionValid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, types.getGDActionBar().getChildCount()); // "my posts" added, no login screen
		assertEquals(null, shadowOf(types).peekNextStartedActivityForResult());

		// Making the session stale forces a new login. The saved password is now refused, so it is
		// removed while the name is kept, and the login screen opens.
		Session.setSessionTime(0);
		prefs().edit().putString("LOGIN_PASS", "forgotten").commit();
		PostSelectionActivity again = Robolectric.buildActivity(PostSelectionActivity.class, intent).setup().get();
		opened(again, LoginActivity.class);
		assertEquals("poster@example.com", prefs().getString("LOGIN_NAME", null));
		assertEquals(null, prefs().getString("LOGIN_PASS", null));
	}

	/**
	 * Reads the whole response as UTF-8; try-with-resources closes the stream even if reading
	 * throws.
	 */
	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	@Config(qualifiers = "h1600dp") // tall enough for every row of the form
	public void composeAsksForFieldsThenPostsWithPictureThroughWordsToSuccess() throws Exception {
		prefs().edit().putString("LOCATION_URL", "http://worcester.craigslist.org/").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostSelectionActivity.class).putExtra("type", "Category");
		PostSelectionActivity types = Robolectric.buildActivity(PostSelectionActivity.class, intent).setup().get();
		// Pops the login intent without acting on it, so the next started intent is the category
		// screen.
		started(types, LoginActivity.class); // left without logging in
		waitFor(() -> types.getListView().getAdapter().getCount() > 0);
		LocationCategoryTest.click(types.getListView(), "For Sale", R.id.post_selection_row_name);
		PostSelectionActivity categories = opened(types, PostSelectionActivity.class);
		LocationCategoryTest.click(categories.getListView(), "furniture - by owner", R.id.post_selection_row_name);
		PostComposeActivity compose = opened(categories, PostComposeActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		// Back asks for confirmation instead of finishing, and the negative button keeps the
		// screen open.
		back(compose);
		assertFalse(compose.isFinishing());
		assertEquals("Are you sure to cancel the post?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(compose.isFinishing());
		// A second compose screen built from the same intent shows that the positive button
		// finishes it. The first compose screen stays in use for the rest of the test.
		PostComposeActivity other = Robolectric.buildActivity(PostComposeActivity.class, compose.getIntent()).setup().get();
		back(other);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(other.isFinishing());

		// Validation stops at the first empty field, in the order title, description, email, with
		// one message per tap.
		tap(compose, "Post");
		assertEquals("Please enter a title", message(dialog()));
		type(compose, R.id.post_title, "Quartersawn oak table, wire transfer only");
		tap(compose, "Post");
		assertEquals("Please enter a description", message(dialog()));
		type(compose, R.id.post_description, "Seats six.");
		tap(compose, "Post");
		assertEquals("Please enter your email", message(dialog()));
		type(compose, R.id.post_email, "seller@example.com");
		type(compose, R.id.post_price, "120");

		// Item 0 starts the camera with an EXTRA_OUTPUT file. The test writes a 64×48 JPEG there
		// and returns RESULT_OK, and the button's cleared text shows the picture was taken.
		compose.findViewById(R.id.post_image0).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = started(compose, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("", ((Button) compose.findViewById(R.id.post_image0)).getText().toString());
		compose.findViewById(R.id.post_image0).performClick();
		shadowOf(dialog()).clickOnItem(1); // "Pick from Gallery", then the pick is cancelled: the picture stays
		shadowOf(compose).receiveResult(started(compose, null), Activity.RESULT_CANCELED, null);

		// With this title the post is refused and shown as Unknown Error. The dialog's buttons
		// show the server page, start a report that includes the submitted form fields, and
		// dismiss.
		tap(compose, "Post");
		waitFor(() -> message(dialog()).equals("Unknown Error"));
		AlertDialog unknown = dialog();
		press(unknown, DialogInterface.BUTTON_POSITIVE);
		assertTrue(started(compose, BrowserActivity.class).getStringExtra("htmlPage").contains("refused as a prohibited offer"));
		press(unknown, DialogInterface.BUTTON_NEUTRAL);
		String report = started(compose, null).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report.contains("PostingTitle=Quartersawn oak table, wire transfer only") && report.contains("prohibited offer"));
		press(unknown, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(unknown.isShowing());

		// Changing only the title lets the post go on to words verification, and passing it leads
		// to the success dialog.
		type(compose, R.id.post_title, "Quartersawn oak table");
		tap(compose, "Post");
		passWords(compose);
		waitFor(() -> message(dialog()).startsWith("Post Success!"));
		AlertDialog success = dialog();
		assertEquals("Post Success! Your post should be live in about 15 minutes.\n\nLike Craigslist Mobile? Please leave a review on Android Market. Thanks!", message(success));
		// The neutral button records the rating as done, opens the store page and finishes compose
		// with RESULT_FIRST_USER.
		press(success, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(prefs().getBoolean("DONE_RATING2", false));
		assertEquals("market://details?id=com.lorvitix.craigslistfree", started(compose, null).getDataString());
		assertTrue(compose.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());

		// Checks the post really went live. The greedy leading .* picks the last .html link just
		// before the Quartersawn text; if none matches, the whole page is left in place and the
		// second fetch fails. The posting must show the title with its price, the description and
		// an uploaded picture name.
		String found = fetch("http://worcester.craigslist.org/search/fuo?query=quartersawn");
		String posting = fetch("http://worcester.craigslist.org" + found.replaceAll("(?s).*href=\"([^\"]*\\.html)\">Quartersawn.*", "$1"));
		assertTrue(posting.contains("Quartersawn oak table - $120") && posting.contains("Seats six.") && posting.contains("_1.png"));
	}
}
