/*
 * Watches navigation in a banner WebView whose content contains "celtra-ad" and maps
 * "admarveljavascript:" command URLs to actions on the owning TorrenixView: collapse requests a
 * new ad, maximize opens the full-screen activity, and expandTo is only logged.
 */
package com.torrenix.torrenixSdk.ads;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CeltraWebViewClient extends WebViewClient {
	
    protected final String TAG = "TorrenixSDK";
    
    protected TorrenixView torrenixView;
    
    public CeltraWebViewClient(TorrenixView view) {
		this.torrenixView = view;
	}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	Log.i(TAG, "ShouldOverrideUrlLoading: " + url);
    	
    	if (url.indexOf("admarveljavascript:collapse") != -1) {
    		Log.i(TAG, "Collapse banner");
    		torrenixView.refreshAd();
    	} else if (url.indexOf("admarveljavascript:expandTo") != -1) {
    		Log.i(TAG, "Expand banner");
    	} else if (url.indexOf("admarveljavascript:maximize") != -1) {
    		Log.i(TAG, "Maximize banner");
    		torrenixView.expandBanner();
    	}
    	
    	// Returning false lets the WebView load every URL itself, the command URLs included.
    	return false;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	// Reveals the WebView that loadWebView left invisible.
    	view.setVisibility(View.VISIBLE);
    }
}
