/*
 * Checks how TorrenixActivity takes over a TorrenixView's WebView. An expanded banner's WebView
 * moves into the activity, moves into the recreated activity after a rotation, and goes back to
 * the banner on close. A closed interstitial's WebView is left with no parent. Each test starts
 * the activity from the intent the banner's call left on the host.
 */
package com.torrenix.torrenixSdk.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.torrenix.torrenixSdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TorrenixActivityTest {

	Activity host;
	TorrenixView banner;

	@Before
	public void placeBanner() {
		host = TestHost.startActivity();
		banner = TestHost.placeBanner(host);
	}

	/**
	 * Robolectric records started activities without running them, so this builds and sets up the
	 * one the banner asked for.
	 */
	ActivityController<TorrenixActivity> startRequestedActivity() {
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(TorrenixActivity.class, intent).setup();
	}

	@Test
	public void expandedBannerIsShownFullScreenAndClosingHandsItBack() {
		WebView web = banner.webView;
		banner.expandBanner();

		ActivityController<TorrenixActivity> controller = startRequestedActivity();
		assertSame(controller.get().layout, web.getParent());

		// Turning the device makes a new activity, which takes the WebView over
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The old activity's onDestroy detaches the WebView, so the new one's onCreate can add it.
		TorrenixActivity activity = controller.configurationChange(landscape).get();
		assertSame(activity.layout, web.getParent());

		activity.closeButton.performClick();
		assertSame(banner, web.getParent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialIsShownAndClosingOnlyFinishes() {
		banner.showInterstitial("<p>ad</p>");

		TorrenixActivity activity = startRequestedActivity().get();
		assertSame(activity.layout, banner.webView.getParent());

		activity.onBackPressed();
		// Closing an interstitial does not hand the WebView back to the banner.
		assertNull(banner.webView.getParent());
		assertTrue(activity.isFinishing());
	}
}
