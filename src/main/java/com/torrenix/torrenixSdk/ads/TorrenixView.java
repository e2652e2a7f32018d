/*
 * A layout that hosts one WebView and fills it with ad markup fetched from the ad server.
 * requestAd, requestInterstitial and refreshAd each start a RequestAsyncTask, which builds and
 * sends the request off the main thread. On the main thread the task then wraps the markup into a
 * banner page, or into an interstitial page that starts TorrenixActivity. Every constructed view
 * is appended to the static ads list. Its position there is the index handed to TorrenixActivity
 * and used by the static accessors to find the view or move its WebView.
 */
package com.torrenix.torrenixSdk.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class TorrenixView extends RelativeLayout {
	
	public class RequestAsyncTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... args) {
			// partnerId and bannerId stay null unless set. requestAd and requestInterstitial set
			// them first, while refreshAd reuses the last ones. E.g. ids 12 and 34 give
			// ?publisherId=12&siteId=34, followed by the common and target fragments.
			String params = "?publisherId=" + partnerId + "&siteId=" + bannerId;
			params += adUtils.getCommonParams();
			params += adUtils.getTargetParams(targetParams);

			String url = SERVER_URL + params;
			
			Log.i(TAG, url);
			return adUtils.doRequest(url, "GET");
		}
		
		@Override
		protected void onPostExecute(String content) {
			// A null body means the request failed, so the current page stays as it is.
			if (content != null) {
				// Once requestInterstitial has run, later refreshes of this view also take the
				// interstitial path, since the flag is only ever set to true.
				if (isInterstitial) {
					showInterstitial(content);
				} else {
					loadWebView(content);
				}
			}
		}
	}

	// The ad server's base URL: the system property torrenix.adServer, if set
	protected static final String AD_SERVER = System.getProperty("torrenix.adServer", "http://ads.example");
	public static final String BUTTON_URL = AD_SERVER + "/tagcontainer/close_white.png";
	public static final String SERVER_URL = AD_SERVER + "/tagcontainer/s2s-sdk-android.php";
	public static final String TAG = "TorrenixSDK";
	public static final String TORRENIX_AD_INDEX = "TorrenixViewIndex";
	public static final String TORRENIX_IS_INTERSTITIAL = "TorrenixInterstitial";
	/**
	 * Static, so it outlives activities. Slots are replaced, not removed, which keeps every view's
	 * adIndex pointing at its own entry.
	 */
	protected static ArrayList<TorrenixView> ads = new ArrayList<TorrenixView>();
	protected WebView webView;
	protected Context context;
	protected int adIndex;
	
	/**
	 * The full HTML page last built for webView, returned by getBannerContent.
	 */
	protected String bannerContent;
	protected String partnerId;
	protected String bannerId;
	protected AdUtils adUtils;
	protected boolean isInterstitial;
	protected HashMap<String, String> targetParams;
	
	@SuppressLint("SetJavaScriptEnabled")
	public TorrenixView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		webView = new WebView(context);
		webView.setBackgroundColor(Color.parseColor("#00000000"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.INVISIBLE);
		
        adUtils = AdUtils.getInstance(context);
        
		loadWebView("");
		
		// The index is the list size minus one right after adding, e.g. the third view created
		// gets index 2.
		ads.add(this);
		this.adIndex = ads.size() - 1;
		
		Log.i(TAG, "Banner index is " + this.adIndex);
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		addView(webView, lay);
		
		initTargetParams();
	}
	
	public TorrenixView(Context context) {
		super(context);
		
		this.context = context;
		
		webView = new WebView(context);
		webView.setBackgroundColor(Color.parseColor("#00000000"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.INVISIBLE);
		
        adUtils = AdUtils.getInstance(context);
        
		loadWebView("");
		
		ads.add(this);
		this.adIndex = ads.size() - 1;
		
		Log.i(TAG, "Banner index is " + this.adIndex);
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		addView(webView, lay);
		
		initTargetParams();
	}
	
	/**
	 * Replaces the whole map, discarding custom keys; UNIQUE_ID and ANDROID_ID both carry the
	 * Android ID.
	 */
	public void initTargetParams() {
		targetParams = new HashMap<String, String>();
		targetParams.put("UNIQUE_ID", Utils.getAndroidID(context));
		targetParams.put("RESPONSE_TYPE", "html");
		targetParams.put("ANDROID_ID", Utils.getAndroidID(context));
	}
	
	/**
	 * Overwrites any existing key, the defaults included, and takes effect on the next request.
	 */
	public void setTargetParameter(String key, String value) {
		targetParams.put(key, value);
	}
	
	// The list holds a view only while it is in a window, so that a destroyed activity is freed
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ads.set(adIndex, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears the slot instead of removing it, so other views' indexes do not shift.
		ads.set(adIndex, null);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public void setBannerId(String bannerId) {
		this.bannerId = bannerId;
	}
	
	public String getBannerContent() {
		return bannerContent;
	}
	
	public static String getBannerContentForIndex(int index) {
		return ads.get(index).getBannerContent();
	}
	
	public static TorrenixView getAdAtIndex(int index) {
		return ads.get(index);
	}
	
	/**
	 * Detaches the WebView from its layout and returns it, so another container can show the same
	 * live page. The view keeps its webView reference until setWebViewForIndex supplies one.
	 */
	public static WebView getWebViewForIndex(int index) {
		TorrenixView view = ads.get(index);
		
		WebView web = view.webView;
		
		view.removeView(view.webView);

		return web;
	}
	
	/**
	 * Puts a WebView back into the view at index, hidden, then requests a new ad. A detached view,
	 * whose slot is null, is skipped.
	 */
	public static void setWebViewForIndex(int index, WebView web) {
		TorrenixView view = ads.get(index);
		if (view == null) {
			return;
		}
		
		view.webView = web;
		view.webView.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		view.addView(web, lay);
		
		// Resets the page and its client before the refresh replaces them with fresh markup.
		view.loadWebView("");
		view.refreshAd();
	}
	
	public static TorrenixView getTorrenixViewAtIndex(int index) {
		return ads.get(index);
	}
	
	public void requestAd(String partnerId, String bannerId) {
		setPartnerId(partnerId);
		setBannerId(bannerId);

		RequestAsyncTask task = new RequestAsyncTask();
		task.execute();
	}
	
	public void requestInterstitial(String partnerId, String bannerId) {
		isInterstitial = true;
		
		setPartnerId(partnerId);
		setBannerId(bannerId);

		RequestAsyncTask task = new RequestAsyncTask();
		task.execute();
	}
	
	/**
	 * Builds a page like loadWebView's, plus a script declaring an ADMARVEL variable, and loads it
	 * hidden under InterstitialWebViewClient, which reveals it when loading ends. TorrenixActivity
	 * is then started with the index and the interstitial flag.
	 */
	protected void showInterstitial(String content) {
		bannerContent = "<html>" +
		                "<head>" +
		                "<style type='text/css'>" +
		                "* { -webkit-touch-callout: none; -webkit-user-select: none; -webkit-tap-highlight-color: rgba(0,0,0,0); }" +
		                "body { text-align:center;margin:0px;padding:0px;background-color:transparent }" +
		                "#torrenix-banner-container { position:absolute; width:100%; top:0px; background-color:transparent; text-align:center }" +
		                "</style>" +
		                "<script type='text/javascript'>var ADMARVEL</script>" +
		                "</head>" +
		                "<body>" +
		                "<div id='torrenix-banner-container'>" +
		                content +
		                "</div>" +
		                "</body>" +
		                "</html>";
		
		webView.setVisibility(View.INVISIBLE);
		// Because the base URL is null, relative URLs in the markup have no origin to resolve
		// against.
		webView.loadDataWithBaseURL(null, bannerContent, "text/html", "utf-8", null);
		
		Log.d(TAG, "Config webview for interstitial...");
		InterstitialWebViewClient client = new InterstitialWebViewClient(this);
		webView.setWebViewClient(client);
		
		Log.i(TAG, "Starting TorrenixActivity");
		Intent intent = new Intent(context, TorrenixActivity.class);
		intent.putExtra(TORRENIX_AD_INDEX, adIndex);
		intent.putExtra(TORRENIX_IS_INTERSTITIAL, true);
		context.startActivity(intent);
	}

	public void refreshAd() {
		RequestAsyncTask task = new RequestAsyncTask();
		task.execute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadWebView(String content) {
		bannerContent = "<html>" +
		                "<head>" +
		                "<style type='text/css'>" +
		                "* { -webkit-touch-callout: none; -webkit-user-select: none; -webkit-tap-highlight-color: rgba(0,0,0,0); }" +
		                "body { text-align:center;margin:0px;padding:0px;background-color:transparent }" +
		                "#torrenix-banner-container { position:absolute; width:100%; top:0px; background-color:transparent; text-align:center }" +
		                "</style>" +
		                "</head>" +
		                "<body>" +
		                "<div id='torrenix-banner-container' style='text-align:center'>" +
		                content +
		                "</div>" +
		                "</body>" +
		                "</html>";
		
		webView.setVisibility(View.INVISIBLE);
		webView.loadDataWithBaseURL(null, bannerContent, "text/html", "utf-8", null);
		
		this.invalidate();
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Replaces any layout params set by the host with match-parent width and wrap-content
		// height.
		this.setLayoutParams(lay);
		this.bringToFront();
		this.requestLayout();
		this.setVisibility(View.VISIBLE);
		
		Log.d(TAG, bannerContent);
		
		// Celtra ads stay hidden until their page has finished loading
		if (content.indexOf("celtra-ad") != -1) {
			Log.d(TAG, "Config webview for celtra...");
			CeltraWebViewClient client = new CeltraWebViewClient(this);
			webView.setWebViewClient(client);
		} else {
			// Clearing the client drops an earlier CeltraWebViewClient, so command URLs no longer
			// act on this view. Content without the marker is shown at once.
			webView.setWebViewClient(null);
			webView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts TorrenixActivity with only the index, so the interstitial flag extra is absent.
	 */
	public void expandBanner() {
		Log.i(TAG, "Starting TorrenixActivity");
		Intent intent = new Intent(context, TorrenixActivity.class);
		intent.putExtra(TORRENIX_AD_INDEX, adIndex);
		context.startActivity(intent);
	}
}
