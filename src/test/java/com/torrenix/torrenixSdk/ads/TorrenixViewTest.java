/*
 * Tests TorrenixView against StandInServer. It covers the query a banner request sends and the
 * markup it loads, and the freeing of the view's index when its host is destroyed. It also checks
 * the target parameters, the celtra- ad's view that stays hidden until loaded and its links, and
 * the interstitial's full-screen start. A last test covers a request to a port where nothing
 * listens. The server names the publisher and site in its markup, so a test knows its ad arrived
 * when the content contains "site " and the siteId.
 */
package com.torrenix.torrenixSdk.ads;

import static com.torrenix.torrenixSdk.TestHost.ANDROID_ID;
import static com.torrenix.torrenixSdk.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.torrenix.stubs.StandInServer;
import com.torrenix.torrenixSdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TorrenixViewTest {

	Activity host;
	TorrenixView banner;

	@Before
	public void placeBanner() throws Exception {
		// start keeps a server running for later tests on the same port, so each test clears
		// adRequests instead.
		StandInServer.start();
		StandInServer.adRequests.clear();
		host = TestHost.startActivity();
		banner = TestHost.placeBanner(host);
	}

	/**
	 * adRequests collects the requests of every view, so they are picked out by siteId.
	 */
	static List<Map<String, String>> requestsFor(String siteId) {
		return StandInServer.adRequests.stream().filter(request -> siteId.equals(request.get("siteId"))).collect(Collectors.toList());
	}

	Map<String, String> requestAd(TorrenixView view, String siteId) throws InterruptedException {
		view.requestAd("partner7", siteId);
		waitUntil(() -> view.getBannerContent().contains("site " + siteId));
		return requestsFor(siteId).get(0);
	}

	@Test
	public void bannerShowsTheServersAd() throws Exception {
		Map<String, String> request = requestAd(banner, "site1");

		assertEquals("partner7", request.get("publisherId"));
		assertEquals("site1", request.get("siteId"));
		assertEquals(ANDROID_ID, request.get("androidId"));
		assertEquals("portrait", request.get("device_orientation"));
		assertTrue(Integer.parseInt(request.get("resolution_width")) > 0);
		assertTrue(request.containsKey("target_params"));

		assertTrue(banner.getBannerContent().contains(
				"<div id='torrenix-banner-container' style='text-align:center'><div class='ad'>Ad for publisher partner7, site site1</div></div>"));
		// The reported content is exactly the data last loaded into the WebView with a base URL.
		assertEquals(banner.getBannerContent(), shadowOf(banner.webView).getLastLoadDataWithBaseURL().data);
		assertEquals(View.VISIBLE, banner.webView.getVisibility());
	}

	@Test
	public void destroyedHostReleasesItsBanner() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		TorrenixView view = TestHost.placeBanner(controller.get());
		assertSame(view, TorrenixView.getAdAtIndex(view.adIndex));

		// After the host is destroyed, getAdAtIndex returns null for the view's index.
		controller.pause().stop().destroy();
		assertNull(TorrenixView.getAdAtIndex(view.adIndex));
	}

	@Test
	public void targetParametersAreSentBesideTheDefaults() throws Exception {
		banner.setTargetParameter("age", "30");
		Map<String, String> request = requestAd(banner, "site1");

		// target_params joins key=>value pairs with ||, and comparing as sets ignores their order:
		// the pair set here comes beside three defaults.
		assertEquals(new HashSet<>(Arrays.asList("age=>30", "UNIQUE_ID=>" + ANDROID_ID, "RESPONSE_TYPE=>html", "ANDROID_ID=>" + ANDROID_ID)),
				new HashSet<>(Arrays.asList(request.get("target_params").split("\\|\\|"))));
	}

	@Test
	public void celtraAdShowsWhenLoadedAndFollowsItsLinks() throws Exception {
		requestAd(banner, "celtra-1");
		WebViewClient client = shadowOf(banner.webView).getWebViewClient();
		assertTrue(client instanceof CeltraWebViewClient);
		// A celtra- ad stays invisible until its page has finished loading.
		assertEquals(View.INVISIBLE, banner.webView.getVisibility());

		client.onPageFinished(banner.webView, null);
		assertEquals(View.VISIBLE, banner.webView.getVisibility());

		client.shouldOverrideUrlLoading(banner.webView, "admarveljavascript:collapse");
		// collapse requests the ad again, so a second request for the same site arrives.
		waitUntil(() -> requestsFor("celtra-1").size() == 2);

		client.shouldOverrideUrlLoading(banner.webView, "admarveljavascript:expandTo");
		// expandTo starts no activity; only maximize does, below.
		assertNull(shadowOf(host).getNextStartedActivity());

		client.shouldOverrideUrlLoading(banner.webView, "admarveljavascript:maximize");
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(TorrenixActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(banner.adIndex, intent.getIntExtra(TorrenixView.TORRENIX_AD_INDEX, -1));
	}

	@Test
	public void interstitialIsLoadedAndShownFullScreenWithItsCloseButton() throws Exception {
		TorrenixView interstitial = new TorrenixView(host);
		interstitial.requestInterstitial("partner7", "site2");
		// The interstitial is never added to a layout; once its ad has loaded, the host holds an
		// intent for TorrenixActivity.
		waitUntil(() -> interstitial.getBannerContent().contains("site site2"));

		assertTrue(shadowOf(interstitial.webView).getWebViewClient() instanceof InterstitialWebViewClient);
		assertEquals(interstitial.getBannerContent(), shadowOf(interstitial.webView).getLastLoadDataWithBaseURL().data);

		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(interstitial.adIndex, intent.getIntExtra(TorrenixView.TORRENIX_AD_INDEX, -1));
		assertTrue(intent.getBooleanExtra(TorrenixView.TORRENIX_IS_INTERSTITIAL, false));

		TorrenixActivity activity = Robolectric.buildActivity(TorrenixActivity.class, intent).setup().get();
		// The button image comes from the server's close_white.png through the background task.
		waitUntil(() -> activity.closeButton.getDrawable() != null);
	}

	@Test
	public void serverWithNothingListeningGivesNoContent() throws Exception {
		int port;
		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
		// request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// doRequest returns null when the connection fails.
		assertNull(AdUtils.getInstance(host).doRequest("http://127.0.0.1:" + port + "/tagcontainer/s2s-sdk-android.php", "GET"));
	}
}
