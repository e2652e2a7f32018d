package com.torrenix.torrenixSdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RelativeLayout;

import com.torrenix.torrenixSdk.ads.TorrenixView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Plays the device and the host app around the SDK in the tests */
public class TestHost {

	public static final String ANDROID_ID = "a1b2c3d4e5f60718";

	/** A host activity with a versionName, on a device that has an ANDROID_ID */
	public static Activity startActivity() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Ad requests and tracker hits send this as androidId.
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// Conversions send versionName as sdkVersion; a null versionName takes another path.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionName = "1.0";
		return host;
	}

	/** A TorrenixView placed in the RelativeLayout of the host's content, as a host app places it */
	public static TorrenixView placeBanner(Activity host) {
		RelativeLayout layout = new RelativeLayout(host);
		host.setContentView(layout);
		TorrenixView banner = new TorrenixView(host);
		layout.addView(banner);
		return banner;
	}

	/** Runs the main looper until the condition holds, for 10 seconds at most */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// idle runs work posted to the main looper, such as onPostExecute and broadcast
			// receivers; the sleep gives the background threads and the server time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Checks once more, so a timeout fails the test instead of returning silently.
		assertTrue("timed out", condition.getAsBoolean());
	}
}
