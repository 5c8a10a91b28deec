/*
 * A Robolectric test that starts the launcher activity, checks its import message and its
 * no-history flag, and then follows the intent it fires to the search screen.
 */
package com.lorvitix.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvitix.craigslist.activity.SearchActivity;
import com.lorvitix.craigslistfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensSearchScreen() throws Exception {
		// setup() runs the activity through create, start and resume, so the import screen has
		// already shown its text and started the next activity.
		CraigslistStartup startup = Robolectric.buildActivity(CraigslistStartup.class).setup().get();
		TextView text = (TextView) ((ViewGroup) startup.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Importing data, please be patient ...", text.getText().toString());
		// it leaves no history, so back from the search screen does not come back to it
		assertTrue((startup.getPackageManager().getActivityInfo(startup.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		// This takes the intent off the shadow's queue of started activities, so the next screen
		// is built from exactly what the launcher sent.
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		// Building with that intent keeps its extras, so the search screen sees what the launcher
		// passed on.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
		assertEquals("Craigslist", search.getGDActionBar().getTitle().toString());
		assertNotNull(search.findViewById(R.id.search_key));
		assertNotNull(search.findViewById(R.id.search_city));
	}
}
