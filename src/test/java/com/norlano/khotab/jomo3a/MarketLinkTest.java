/*
 * Checks where Market206760.runIntent sends the user: the market: link for the app's page when
 * some app views that scheme, otherwise the same page on the Play website over http. Each test
 * installs one viewer for one scheme, so only that link can resolve.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
	private static final String PAGE = "details?id=com.norlano.khotab.jomo3a";

	private final Application app = RuntimeEnvironment.getApplication();

	/** The device has one app that views links of the scheme; nothing else opens links. */
	private void installViewer(String scheme) {
		// With activity checking on, an intent that no activity resolves is not recorded as
		// started, so only a link the installed viewer accepts reaches getNextStartedActivity.
		shadowOf(app).checkActivities(true);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void opensTheStorePage() {
		installViewer("market");

		new Market206760().runIntent(app);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://" + PAGE, started.getDataString());
	}

	@Test
	public void opensTheWebPageWithoutAStoreApp() {
		installViewer("http");

		new Market206760().runIntent(app);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// Without a market: viewer the same details page is opened on the web.
		assertEquals("http://play.google.com/store/apps/" + PAGE, started.getDataString());
	}
}
