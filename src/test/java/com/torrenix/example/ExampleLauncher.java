/*
 * Drives ExampleActivity end to end under Robolectric against StandInServer. It sets the device's
 * ANDROID_ID, the host's versionName and its torrenixAppId metadata, then starts the activity and
 * waits until both ads show and two tracker hits are registered. It then broadcasts an install
 * referrer and waits for a third hit. Finally it builds the TorrenixActivity the interstitial
 * asked for and waits for the close button's image. Output goes to standard out, and the waits'
 * timeouts are the only checks.
 */
package com.torrenix.example;

import static com.torrenix.torrenixSdk.TestHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torrenix.stubs.StandInServer;
import com.torrenix.torrenixSdk.ads.TorrenixActivity;
import com.torrenix.torrenixSdk.ads.TorrenixView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example host app under Robolectric (mvn -q test -Pexample): plays the device, the host
 * app's manifest and Android's start of the requested activity, and prints what happens. No test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		PackageInfo hostApp = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		hostApp.versionName = "1.0";
		hostApp.applicationInfo.metaData = new Bundle();
		// A referrer broadcast sends nothing without this metadata key, as TorrenixTest shows.
		hostApp.applicationInfo.metaData.putInt("torrenixAppId", ExampleActivity.APP_ID);
		StandInServer.start();

		System.out.println("== The example app starts: a banner, an interstitial, install and conversion tracking");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitUntil(() -> activity.banner.getBannerContent().contains("Ad for")
				&& activity.interstitial.getBannerContent().contains("Ad for")
				&& StandInServer.registered.size() == 2);
		System.out.println("== Banner content: " + activity.banner.getBannerContent());

		System.out.println("== INSTALL_REFERRER broadcast with clickId=abc");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dexample%26clickId%3Dabc"));
		waitUntil(() -> StandInServer.registered.size() == 3);

		// Robolectric only records the intent the interstitial left on the host, so the activity
		// is built from it by hand.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("== Android starts " + intent.getComponent().getShortClassName()
				+ " for ad index " + intent.getIntExtra(TorrenixView.TORRENIX_AD_INDEX, -1)
				+ ", interstitial: " + intent.getBooleanExtra(TorrenixView.TORRENIX_IS_INTERSTITIAL, false));
		TorrenixActivity shown = Robolectric.buildActivity(TorrenixActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		// The WebView is child 0 and the close button child 1, the order in which TorrenixActivity
		// adds them.
		ImageButton closeButton = (ImageButton) layout.getChildAt(1);
		waitUntil(() -> closeButton.getDrawable() != null);
		System.out.println("== It shows the interstitial's " + layout.getChildAt(0).getClass().getSimpleName()
				+ " full screen, with the close button's image from the ad server");

		System.out.println("== Hits the CPI tracker registered:");
		for (Object hit : StandInServer.registered) {
			System.out.println("   " + hit);
		}
	}
}
