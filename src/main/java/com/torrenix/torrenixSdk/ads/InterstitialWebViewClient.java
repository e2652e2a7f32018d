/*
 * Keeps the interstitial WebView hidden while each page loads and shows it once loading finishes,
 * leaving every URL to the WebView itself.
 */
package com.torrenix.torrenixSdk.ads;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InterstitialWebViewClient extends WebViewClient {
	
    protected final String TAG = "TorrenixSDK";
    
    protected TorrenixView torrenixView;
    
    public InterstitialWebViewClient(TorrenixView view) {
		this.torrenixView = view;
	}
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Runs for each new page, so navigation inside the ad hides the view again until that page
        // finishes.
        view.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	Log.i(TAG, "ShouldOverrideUrlLoading: " + url);
    	return false;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	view.setVisibility(View.VISIBLE);
    }
}
