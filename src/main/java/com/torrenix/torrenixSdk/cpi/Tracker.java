/*
 * Builds GET query strings of device details and sends them to SERVER_URL, using default shared
 * preferences to keep the first-execution time, the click ID and whether install and click were
 * reported. Callers set the click ID and first-execution time before sendFirstExecutionData, since
 * the request reads the fields those calls fill. processStatusCode sets the flags only after a 201
 * reply to an install report.
 */
package com.torrenix.torrenixSdk.cpi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.torrenix.torrenixSdk.ads.Utils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Tracker {

	public static final String INSTALL_CONVERSION = "install";
	public static final String INSTALL_CLICK = "click";

	// The tracker's base URL: the system property torrenix.cpiServer, if set
	protected static final String SERVER_URL = System.getProperty("torrenix.cpiServer", "http://adserver.cpitracker.example") + "/md.cpi.php";

	protected static final String APP_PREFERENCES_KEY = "com.torrenix.torrenixSdk";
	/**
	 * Keys in the default shared preferences, so values persist across Tracker instances and
	 * threads.
	 */
	protected static final String APP_FIRST_EXECUTION = "com.torrenix.torrenixSdk.firstExecutionTime";
	protected static final String APP_CLICK_ID = "com.torrenix.torrenixSdk.clickId";
	protected static final String INSTALL_TRACKED = "com.torrenix.torrenixSdk.tracked";
	protected static final String CLICK_TRACKED = "com.torrenix.torrenixSdk.clickTracked";

	protected Context context;
	protected SharedPreferences prefs;

	/**
	 * Time to use in first execution
	 */
	protected long firstExecutionTime;

	/**
	 * Click ID to track click conversions
	 */
	protected String clickId;

	/**
	 * Conversion to try to send
	 */
	protected String conversion;

	/**
	 * Data that will be sent to the tracking server
	 */
	protected String dataToSend;

	public Tracker(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.conversion = "";
		this.clickId = "";
	}

	/**
	 * A stored 0 counts as unset; the first call stores the current time in milliseconds and later
	 * calls reuse it. Without this call first, the field stays 0 and time=0 is sent.
	 */
	public void setFirstExecution() {
		this.firstExecutionTime = prefs.getLong(APP_FIRST_EXECUTION, 0);
		if (this.firstExecutionTime == 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			this.firstExecutionTime = cal.getTimeInMillis();
			prefs.edit().putLong(APP_FIRST_EXECUTION, this.firstExecutionTime).commit();
		}
	}

	public void setClickId(String clickId) {
		this.clickId = clickId;
		prefs.edit().putString(APP_CLICK_ID, this.clickId).commit();
	}

	/**
	 * Falls back to the stored ID only when the field is null or empty and caches it; returns ""
	 * when nothing is stored, which callers test with equals("").
	 */
	public String getClickId() {
		if (this.clickId == null || this.clickId.equals("")){
			this.clickId = prefs.getString(APP_CLICK_ID, "");
		}		
		return this.clickId;
	}

	/**
	 * To verify if this application is tracked
	 * @return True if it is tracked
	 */
	public boolean isTracked() {
		return prefs.getBoolean(INSTALL_TRACKED, false);
	}

	/**
	 * Return if click was tracked or not
	 * @return True if the click is tracked
	 */
	public boolean isClickTracked(){
		return prefs.getBoolean(CLICK_TRACKED, false);
	}

	public void sendFirstExecutionData(int appId, String conversion) {
		this.conversion = conversion;
		long time = this.firstExecutionTime;
		String clickId = this.getClickId();
		String mac =  Utils.getMacAddress(context);
		String os = Utils.getOs();
		String osVersion = Utils.getOsVersion();
		String device = Utils.getDeviceName();
		String androidId = Utils.getAndroidID(context);
		// The advertising ID and limit-ad-tracking flag are sent only without a click ID;
		// otherwise both go out empty.
		String isLAT = (clickId.equals("")) ? Utils.getIsLAT(context): "";
		String googleAdId = (clickId.equals("")) ? Utils.getGoogleAdID(context): "";
		String sdkVersion = Utils.getVersionName(context);

		try{
			
			// Every value except appId, time and isLat is percent-encoded; appId 5 with time 1000
			// gives appId=5&...&time=1000&....
			this.dataToSend = "appId=" + appId + "&mac=" + URLEncoder.encode(mac, "UTF-8")
					+ "&os=" + URLEncoder.encode(os, "UTF-8") + "&time=" + time 
					+ "&osVersion=" + URLEncoder.encode(osVersion, "UTF-8") + "&device=" 
					+ URLEncoder.encode(device, "UTF-8") + "&androidId=" + URLEncoder.encode(androidId, "UTF-8") 
					+ "&googleAdId=" + URLEncoder.encode(googleAdId, "UTF-8") 
					+ "&isLat=" + isLAT + "&sdkVersion=" + URLEncoder.encode(sdkVersion, "UTF-8");
			if (!clickId.equals("")){
				this.dataToSend += "&clickId=" + URLEncoder.encode(clickId,"UTF-8") ;
			}
		}catch(Exception e){
			// If encoding throws, for instance on a null value, the same query is rebuilt from raw
			// values.
			this.dataToSend = "appId=" + appId + "&mac=" + mac
					+ "&os=" + os + "&time=" + time + "&osVersion=" 
					+ osVersion + "&device=" + device + "&androidId="  + androidId 
					+ "&googleAdId=" +  googleAdId 
					+ "&isLat=" + isLAT + "&sdkVersion=" + sdkVersion ;

			if (!clickId.equals("")){
				this.dataToSend += "&clickId=" + clickId ;
			}
		}

		this.sendHttpRequest(this.dataToSend);

	}

	/**
	 * Sends the same device fields as the install report, but always with the advertising ID and
	 * LAT flag, the Android ID under deviceId, and tracking=cpi_conversion first.
	 */
	public void trackConversion(int appId, String conversion, HashMap<String, String> data){
		this.conversion = conversion;

		String mac =  Utils.getMacAddress(context);
		String os = Utils.getOs();
		String osVersion = Utils.getOsVersion();
		String device = Utils.getDeviceName();
		String androidId = Utils.getAndroidID(context);
		String isLAT = Utils.getIsLAT(context);
		String googleAdId = Utils.getGoogleAdID(context);
		String sdkVersion = Utils.getVersionName(context);

		try {
			this.dataToSend = "tracking=cpi_conversion&" + "appId=" + appId + "&conversion=" + URLEncoder.encode(conversion, "UTF-8") + "&mac=" 
					+ URLEncoder.encode(mac, "UTF-8") + "&os=" + URLEncoder.encode(os, "UTF-8") + "&osVersion=" 
					+ URLEncoder.encode(osVersion, "UTF-8") + "&device=" + URLEncoder.encode(device, "UTF-8") + "&deviceId=" 
					+ URLEncoder.encode(androidId, "UTF-8") + "&googleAdId=" + URLEncoder.encode(googleAdId, "UTF-8") 
					+ "&isLat=" + isLAT + "&sdkVersion=" + URLEncoder.encode(sdkVersion, "UTF-8");

		}catch (Exception e){
			this.dataToSend = "tracking=cpi_conversion&" + "appId=" + appId + "&conversion=" + conversion + "&mac=" 
					+ mac + "&os=" + os + "&osVersion=" 
					+ osVersion + "&device=" + device + "&deviceId=" + androidId + "&googleAdId=" +  googleAdId 
					+ "&isLat=" + isLAT + "&sdkVersion=" + sdkVersion;
		}

		String extra = "";
		// Pairs are joined with &; keys stay raw while values go through Uri.encode, so
		// {"level":"a b"} gives level=a%20b. An empty map leaves the query ending in a bare &.
		for (Map.Entry<String, String> entry : data.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			extra += (!extra.equals("")) ? "&" : "";
			extra += key + "=" + Uri.encode(value);
		}

		this.dataToSend += "&" + extra;

		// The request runs on a further thread, which reads dataToSend from the field when it
		// runs.
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendHttpRequest(dataToSend);
			}
		}).start();

	}


	/**
	 * Any exception, network failure included, is printed and dropped, so the flags stay unset and
	 * a later trackApplication sends again.
	 */
	protected void sendHttpRequest(String data){
		try {
			HttpGet httpRequest = new HttpGet(SERVER_URL + "?" + data);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			System.out.println(response.toString());
			this.processStatusCode(response.getStatusLine().getStatusCode());

		}catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	protected  void processStatusCode(int code){		
		// Only 201 Created counts as success; any other code, 200 included, leaves the flags
		// unset.
		if (code == HttpStatus.SC_CREATED){
			if (this.conversion == INSTALL_CONVERSION){
				this.setAppTracked();
				// The click flag is set only if a click ID is known in memory or preferences at
				// this moment.
				if(!this.getClickId().equals("")){
					this.setClickTracked();
				}
			}
			System.out.println("Torrenix: conversion (" + this.conversion + ") registered with success.");
		}
	}

	protected void setAppTracked(){
		prefs.edit().putBoolean(INSTALL_TRACKED, true).commit();
	}

	protected void setClickTracked(){
		prefs.edit().putBoolean(CLICK_TRACKED, true).commit();
	}
}
