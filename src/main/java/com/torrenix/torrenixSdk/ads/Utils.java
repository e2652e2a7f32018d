/*
 * Static helpers that read device, network, display, location and advertising-ID data from the
 * platform and return them as strings or numbers for the ad request query. Each method stands
 * alone and reads fresh values on every call, and most need a Context to reach system services.
 * getIsLAT and getGoogleAdID call the Google Play services advertising-ID client, which blocks, so
 * AdUtils runs them from a background thread.
 */
package com.torrenix.torrenixSdk.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Random;

public class Utils {

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it. E.g. maker "Foo" with
		// model "Foo X1" gives "Foo X1", while model "X1" gives "Foo X1" too.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Returns the Wi-Fi MAC that WifiManager reports, or a fixed placeholder string when it
	 * reports none.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifiManager.getConnectionInfo().getMacAddress();
		if (macAddress == null) {
			macAddress = "00:00:00:00:00:00";
		}
		return macAddress;
	}

	public static String getOs() {
		return "android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getApiVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Square or unknown orientations fall through to "undefined".
	 */
	public static String getOrientation(Context context) {
		final int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return "portrait";
		} else {
			return "undefined";
		}
	}

	/**
	 * Wi-Fi wins when both are connected. With neither, an empty string is sent as the
	 * connectivity value.
	 */
	public static String getConnectivity(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiInfo != null && wifiInfo.isConnected()) {
			return "wifi";
		} else if (mobileInfo != null && mobileInfo.isConnected()) {
			return "mobile";
		} else {
			return "";
		}
	}

	public static String getAppIdentifier(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * Pixel width of the whole default display, not of this view.
	 */
	public static int getWidthResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	public static int getHeightResolution(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	public static float getDeviceDensity(Context context) {
		// Scale factor relative to 160 dpi, e.g. 2.0 on an xhdpi screen.
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}

	public static String isTablet(Context context) {
		// Masks out the screen size class and compares it with LARGE, so large and xlarge screens
		// count as tablets. The result is returned as text for the query.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "true" : "false";
	}

	public static String getCarrierName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Name of the registered network operator, which can be empty when none is known.
		return manager.getNetworkOperatorName();
	}

	public static String getCacheBuster() {
		final int min = 200000;
		final int max = 300000;
		
		Random random = new Random();
		// nextInt(100001) gives 0 to 100000, and adding min shifts it to 200000 to 300000
		// inclusive.
		int cacheBuster = random.nextInt((max - min) + 1) + min;
		
		return String.valueOf(cacheBuster);
	}
	
	/**
	 * Each of the three caught failures yields an empty string, so the query then carries isLat
	 * with no value.
	 */
	public static String getIsLAT(Context context) {

		AdvertisingIdClient.Info adInfo;
		
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return adInfo.isLimitAdTrackingEnabled() ? "true" : "false";
		} catch (IOException e) {
			return "";
		} catch (GooglePlayServicesRepairableException e) {
			return "";
		} catch (GooglePlayServicesNotAvailableException e) {
			return "";
		}
	}
	
	public static String getGoogleAdID(Context context) {

		AdvertisingIdClient.Info adInfo;
		
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			// Returns an empty string on the same failures as getIsLAT.
			return adInfo.getId();
		} catch (IOException e) {
			return "";
		} catch (GooglePlayServicesRepairableException e) {
			return "";
		} catch (GooglePlayServicesNotAvailableException e) {
			return "";
		}
	}

	/**
	 * Falls back to "1.0" if the package info lookup throws.
	 */
	public static String getVersionName(Context context) {
		String appVersion = "";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			appVersion = "1.0";
		}
		return appVersion;
	}
	
	// Returns "lat,lng" of the most recent last known location, or "" if none
	public static String getBestLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	
		// Times stay 0 for a provider with no fix, but they are compared only when both fixes
		// exist.
		long GPSLocationTime = 0;
		if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }
	
		long NetLocationTime = 0;
	
		if (null != locationNet) {
			NetLocationTime = locationNet.getTime();
		}
	
		if (locationGPS == null && locationNet == null) {
			return "";
		} else if (locationGPS == null) {
			return locationNet.getLatitude() + "," + locationNet.getLongitude();
		} else if (locationNet == null) {
			return locationGPS.getLatitude() + "," + locationGPS.getLongitude();
		} else if ( 0 < GPSLocationTime - NetLocationTime ) {
			return locationGPS.getLatitude() + "," + locationGPS.getLongitude();
		} else {
			return locationNet.getLatitude() + "," + locationNet.getLongitude();
		}
	}
}
