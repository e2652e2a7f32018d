/*
 * Places a banner in a RelativeLayout and requests its ad with an age target parameter, and
 * requests an interstitial for another site. It then tracks the install and a purchase conversion
 * under APP_ID. ExampleLauncher starts this activity and waits for both ads and both tracker hits.
 */
package com.torrenix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.torrenix.torrenixSdk.ads.TorrenixView;
import com.torrenix.torrenixSdk.cpi.Torrenix;

import java.util.HashMap;

/** An example host app: what an app that integrates the Torrenix SDK does */
public class ExampleActivity extends Activity {

	public static final int APP_ID = 1234;

	public TorrenixView banner;
	public TorrenixView interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		banner = new TorrenixView(this);
		layout.addView(banner);
		setContentView(layout);

		banner.setTargetParameter("age", "30");
		banner.requestAd("partner1", "site1");

		interstitial = new TorrenixView(this);
		interstitial.requestInterstitial("partner1", "site2");

		Torrenix.trackApplication(APP_ID, this);

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("amount", "9");
		Torrenix.trackConversion("purchase", APP_ID, data, this);
	}
}
