/*
 * Shows an ad's WebView full screen on a black layout, with a close button in the top right
 * corner. onCreate reads the ad index and interstitial flag from the starting intent and takes the
 * WebView that TorrenixView.getWebViewForIndex returns for that index. It then starts
 * ButtonImageAsyncTask to fetch the button image off the main thread. Back and the close button
 * both go through close(), which detaches the WebView, hands it back to TorrenixView unless it is
 * an interstitial, and finishes.
 */
package com.torrenix.torrenixSdk.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TorrenixActivity extends Activity {

	/**
	 * Downloads the close button's image from TorrenixView.BUTTON_URL; on an IOException it logs
	 * and returns null, and onPostExecute then leaves the button as it was created.
	 */
	public class ButtonImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... args) {
			try {
				InputStream in = new URL(TorrenixView.BUTTON_URL).openStream();
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				return image;
			} catch (IOException e) {
				Log.e(TAG, "IOException loading the close button");
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (image != null) {
				closeButton.setImageBitmap(image);
				closeButton.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	public static final String TAG = "TorrenixSDK";
	protected int adIndex;
	protected boolean isInterstitial;
	protected WebView webView;
	protected RelativeLayout layout;
	protected ImageButton closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without these extras the index is 0 and the flag false.
		adIndex = getIntent().getIntExtra(TorrenixView.TORRENIX_AD_INDEX, 0);
		isInterstitial = getIntent().getBooleanExtra(TorrenixView.TORRENIX_IS_INTERSTITIAL, false);

		layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);

		// addView needs a WebView that has no parent, which is why onDestroy and close remove it
		// from this layout.
		webView = TorrenixView.getWebViewForIndex(adIndex);
		layout.addView(webView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		closeButton = new ImageButton(this);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Added after the WebView, so it is drawn above it as the layout's second child.
		layout.addView(closeButton, lay);

		setContentView(layout);

		new ButtonImageAsyncTask().execute();
	}

	@Override
	protected void onDestroy() {
		// A configuration change makes a new activity, which takes the WebView from this layout
		layout.removeView(webView);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	protected void close() {
		layout.removeView(webView);

		// An expanded banner goes back to its TorrenixView, which reloads it
		if (!isInterstitial) {
			TorrenixView.setWebViewForIndex(adIndex, webView);
		}

		finish();
	}
}
