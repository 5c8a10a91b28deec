/*
 * The base class for the tests that talk to the HTTP server started in startServer. It gives them
 * helpers to tap views and dialog buttons, and it runs the main looper until background loads
 * report back. After each test it waits for AsyncTask's pool to drain, so no late result lands in
 * the next test.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CraigslistServer;

/**
 * Runs against the stand-in server in stubs/server, which the JVM reaches through the hosts file;
 * TLS stays with the JDK, whose trust store holds the server's certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServerTest {
	@BeforeClass
	public static void startServer() {
		// This runs once for each test class, before any test, so every test in the class shares
		// one running server.
		CraigslistServer.start();
	}

	/** Lets a test's background page loads finish, so that none reports into the next test. */
	@After
	public void settle() {
		// Both checks are needed, because a task still waiting in the queue does not count as
		// active yet.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Clicks the view showing text, as a user taps a button. */
	protected static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull(text, view);
		view.performClick();
	}

	protected static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		// A match must be clickable, be a TextView and have exactly this text; the search goes
		// depth first, so the first match in child order wins.
		if (v.isClickable() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	protected static AlertDialog dialog() {
		// This is the most recently shown AlertDialog, whichever screen showed it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Taps a dialog button; its listener runs from the main looper. */
	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs whatever the click posted there before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where background page loads report back, until done holds. */
	protected static void waitFor(BooleanSupplier done) {
		// The deadline is 20 seconds of wall-clock time, because the page loads run on real
		// background threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// The check comes after idling and testing done, so a condition that turns true just
			// before the deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A 20 ms pause gives the background threads time to work between passes over the
				// main looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted wait fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
