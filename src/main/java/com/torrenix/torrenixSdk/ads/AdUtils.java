/*
 * Builds the query strings for ad requests and performs the HTTP call that fetches ad markup,
 * adding these to the static device helpers it inherits from Utils. One shared instance is kept,
 * and each getInstance call rebinds it to the latest Context, which getCommonParams then reads.
 * TorrenixView's background task appends getCommonParams and getTargetParams to its request URL
 * and passes the result to doRequest, whose string body or null decides whether new content is
 * shown.
 */
package com.torrenix.torrenixSdk.ads;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class AdUtils extends Utils {
	
	/**
	 * Lazily creates the shared instance. The context is overwritten on every call, so all callers
	 * share whichever Context asked last.
	 */
	public static AdUtils getInstance(Context context) {
		if (instance == null) {
			instance = new AdUtils();
		}
		
		instance.context = context;
        
		return instance;
	}

	/**
	 * Blocks on the network, so it is called from the background task. It returns the whole body
	 * with line breaks dropped, because readLine strips terminators and lines are appended
	 * directly. On a malformed URL, a protocol error or an IO failure, it logs and returns null.
	 * An error status that makes getInputStream throw counts as an IO failure.
	 */
	public String doRequest(String url, String method) {
		String responseContent = null;
		try {
			URL urlObj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
			con.setRequestMethod(method);
			
			int responseCode = con.getResponseCode();
			Log.i(TAG, "Response code for '" + method + "' request: " + responseCode);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			responseContent = response.toString();
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException in doRequest");
		} catch (ProtocolException e) {
			Log.e(TAG, "ProtocolException in doRequest");
		} catch (IOException e) {
			Log.e(TAG, "IOException in doRequest");
		}
		
		Log.i(TAG, String.valueOf(responseContent));
		
		return responseContent;
	}
	
	/**
	 * Order follows HashMap iteration, so it is not fixed, and every value must be non-null
	 * because toString is called on it. The joined string is encoded as a single value, e.g. the
	 * one pair RESPONSE_TYPE/html gives &target_params=RESPONSE_TYPE%3D%3Ehtml.
	 */
	public String getTargetParams(HashMap<String, String> targetParams) {
		// Joins the pairs as key=>value, separated by "||"
		String params = "";
		for (String key : targetParams.keySet()) {
			// Adds the separator before every pair except the first, since params is still the
			// empty literal only until the first append.
			params += params != "" ? "||" : "";
			params += key + "=>" + targetParams.get(key).toString();
		}
		
		try {
			return "&target_params=" + URLEncoder.encode(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback only escapes
			// spaces.
			return "&target_params=" + params.replace(" ", "%20");
		}
	}
	
	/**
	 * Collects device, app and identifier values from Utils into one fragment whose every field
	 * starts with &, so it can follow the publisherId/siteId pair. Only the device model and
	 * carrier name are URL-encoded; other values go in as returned. The advertising-ID lookups
	 * block, so this runs off the main thread.
	 */
	public String getCommonParams() {
		String deviceModel = "";
		String carrierName = "";
		try {
			deviceModel = URLEncoder.encode(Utils.getDeviceName(), "UTF-8");
			carrierName = URLEncoder.encode(Utils.getCarrierName(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncoding exception in getCommonParams.");
			// Without encoding, spaces are replaced by - in the model and _ in the carrier name.
			deviceModel = Utils.getDeviceName().replace(" ", "-");
			carrierName = Utils.getCarrierName(context).replace(" ", "_");
		}
		
		// cb is a fresh random number on each call. Width and height are each sent twice, as
		// resolution and as maximum image size.
		return "&cb=" + Utils.getCacheBuster() +
		         "&device_model=" + deviceModel +
				 "&device_systemversion=" + Utils.getOsVersion() +
				 "&device_api_version=" + Utils.getApiVersion() +
				 "&device_orientation=" + Utils.getOrientation(context) +
				 "&device_connectivity=" + Utils.getConnectivity(context) +
				 "&resolution_width=" + Utils.getWidthResolution(context) +
				 "&max_image_width=" + Utils.getWidthResolution(context) +
				 "&resolution_height=" + Utils.getHeightResolution(context) +
				 "&max_image_height=" + Utils.getHeightResolution(context) +
				 "&device_density=" + Utils.getDeviceDensity(context) +
				 "&app_identifier=" + Utils.getAppIdentifier(context) +
				 "&is_tablet=" + Utils.isTablet(context) +
				 "&carriername=" + carrierName + 
				 "&geolocation=" + Utils.getBestLocation(context) +
				 "&isLat=" + Utils.getIsLAT(context) + 
				 "&googleAdId=" + Utils.getGoogleAdID(context) + 
				 "&androidId=" + Utils.getAndroidID(context);
	}
	
    public final String TAG = "TorrenixSDK";
    
	protected static AdUtils instance;
	protected Context context;
}
