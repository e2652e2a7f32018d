/*
 * Tests install, referrer click and conversion tracking against StandInServer's tracker. The
 * tracker answers 201 and registers a hit whose appId is above 0, and answers 400 to any other.
 * Each test clears the server's lists and the stored referrer, then waits for a preference flag or
 * a count of hits. Tracker.INSTALL_TRACKED and CLICK_TRACKED are read from the default
 * SharedPreferences to see whether a 201 was taken.
 */
package com.torrenix.torrenixSdk.cpi;

import static com.torrenix.torrenixSdk.TestHost.ANDROID_ID;
import static com.torrenix.torrenixSdk.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torrenix.stubs.StandInServer;
import com.torrenix.torrenixSdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TorrenixTest {

	static final int APP_ID = 42;

	Context context;
	SharedPreferences prefs;

	@Before
	public void startTracker() throws Exception {
		StandInServer.start();
		StandInServer.trackerHits.clear();
		StandInServer.registered.clear();
		// ReferrerHelper keeps the referrer in a static field, which would otherwise carry over
		// from an earlier test.
		ReferrerHelper.setReferrer("");
		context = TestHost.startActivity().getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Lets a call that should send nothing run, then checks that nothing arrived */
	static void assertNothingSent() throws InterruptedException {
		// A fixed wait, since a call that sends nothing gives no event to wait for.
		Thread.sleep(500);
		assertEquals(0, StandInServer.trackerHits.size());
	}

	/**
	 * Sets the app's torrenixAppId metadata, or leaves it out for null, then sends the install
	 * referrer broadcast and runs the main looper so the receiver handles it.
	 */
	void sendReferrer(String referrer, Integer torrenixAppId) {
		Bundle metaData = new Bundle();
		if (torrenixAppId != null) {
			metaData.putInt("torrenixAppId", torrenixAppId);
		}
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null) {
			intent.putExtra("referrer", referrer);
		}
		context.sendBroadcast(intent);
		shadowOf(context.getMainLooper()).idle();
	}

	@Test
	public void installIsSentOnceAndMarkedTrackedOn201() throws Exception {
		long start = System.currentTimeMillis();
		Torrenix.trackApplication(APP_ID, context);
		waitUntil(() -> prefs.getBoolean(Tracker.INSTALL_TRACKED, false));

		Map<String, String> hit = StandInServer.registered.get(0);
		assertEquals(String.valueOf(APP_ID), hit.get("appId"));
		assertEquals("android", hit.get("os"));
		// Robolectric reports the device model as robolectric.
		assertEquals("robolectric", hit.get("device"));
		assertEquals(ANDROID_ID, hit.get("androidId"));
		long time = Long.parseLong(hit.get("time"));
		assertTrue(time >= start && time <= System.currentTimeMillis());

		StandInServer.trackerHits.clear();
		Torrenix.trackApplication(APP_ID, context);
		// INSTALL_TRACKED is now set, so the second call sends no hit.
		assertNothingSent();
	}

	@Test
	public void refusedInstallLeavesTheAppUntracked() throws Exception {
		// An appId of 0 gets a 400, so the hit arrives but is not registered and the flag stays
		// unset.
		Torrenix.trackApplication(0, context);
		waitUntil(() -> StandInServer.trackerHits.size() == 1);
		Thread.sleep(500);
		assertEquals(0, StandInServer.registered.size());
		assertFalse(prefs.getBoolean(Tracker.INSTALL_TRACKED, false));
	}

	@Test
	public void referrerClickIsSentWithItsClickId() throws Exception {
		// Decoded, this reads utm_source=x&clickId=abc.
		sendReferrer("utm_source%3Dx%26clickId%3Dabc", APP_ID);
		waitUntil(() -> prefs.getBoolean(Tracker.CLICK_TRACKED, false));

		Map<String, String> hit = StandInServer.registered.get(0);
		assertEquals(String.valueOf(APP_ID), hit.get("appId"));
		assertEquals("abc", hit.get("clickId"));

		// A referrer that does not decode is taken as none: the install is sent without a click id
		StandInServer.trackerHits.clear();
		// %zz is not a valid escape, so decoding fails.
		sendReferrer("clickId%3Dabc%zz", APP_ID);
		waitUntil(() -> StandInServer.trackerHits.size() == 1);
		assertFalse(StandInServer.trackerHits.get(0).containsKey("clickId"));
	}

	@Test
	public void broadcastWithoutReferrerOrAppIdSendsNothing() throws Exception {
		// The first broadcast lacks its referrer extra, the second the app id metadata.
		sendReferrer(null, APP_ID);
		sendReferrer("utm_source%3Dx%26clickId%3Dabc", null);
		assertNothingSent();
	}

	@Test
	public void conversionIsSentWithItsData() throws Exception {
		HashMap<String, String> data = new HashMap<>();
		data.put("amount", "9");
		// A value holding & and = arrives intact only if it is encoded in the query.
		data.put("item", "red & blue=2");
		Torrenix.trackConversion("purchase", APP_ID, data, context);
		waitUntil(() -> StandInServer.registered.size() == 1);

		Map<String, String> hit = StandInServer.registered.get(0);
		assertEquals("cpi_conversion", hit.get("tracking"));
		assertEquals("purchase", hit.get("conversion"));
		assertEquals("9", hit.get("amount"));
		assertEquals("red & blue=2", hit.get("item"));
		assertEquals(String.valueOf(APP_ID), hit.get("appId"));
		assertEquals("1.0", hit.get("sdkVersion"));

		// An app without a versionName takes the unencoded way, which sends the same pairs
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;
		Torrenix.trackConversion("purchase", APP_ID, data, context);
		waitUntil(() -> StandInServer.registered.size() == 2);
		hit = StandInServer.registered.get(1);
		assertEquals("purchase", hit.get("conversion"));
		assertEquals("robolectric", hit.get("device"));
	}
}
