/*
 * Static entry points that each start a background thread, build a Tracker on the given Context
 * and delegate to it: reporting the install at most once per state, re-reporting it with a
 * supplied click ID, or reporting a named conversion with extra data.
 */
package com.torrenix.torrenixSdk.cpi;

import android.content.Context;

import java.util.HashMap;

public class Torrenix {

	protected Context context;
	protected static String clickId;
	
	public static void trackApplication(final int appId, final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {				
				Tracker tracker = new Tracker(context);
				// A null or empty value leaves the tracker's click ID unset, so getClickId later
				// falls back to any ID already stored in preferences.
				String clickId = ReferrerHelper.getContent();
				if (clickId != null && !clickId.equals("")){
					System.out.println("Sending tracking with Click ID: " + ReferrerHelper.getContent());
					tracker.setClickId(clickId);
				}else{
					System.out.println("Sending tracking without Click ID");
				}
				
				//Store the first execution time if not stored yet
				tracker.setFirstExecution();
				// Skips sending when the install was reported and either no click ID is known or
				// that click was reported too, so a click ID arriving after a click-less install
				// triggers a second report.
				if (tracker.isTracked() && (tracker.getClickId().equals("") || tracker.isClickTracked())){
					System.out.println("Torrenix SDK: application is already tracked.");	
					return;
				}
				tracker.sendFirstExecutionData(appId, Tracker.INSTALL_CONVERSION);
			}
		}).start();
	
	}
	
	public static void sendClickId(final String clickId, final int appId, final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {			
				Tracker tracker = new Tracker(context);					
				System.out.println("Sending click ID: " + clickId);
				tracker.setClickId(clickId);
				tracker.setFirstExecution();				
				tracker.sendFirstExecutionData(appId, Tracker.INSTALL_CONVERSION);
			}
		}).start();
	
	}
	
	public static void trackConversion(final String conversionName, final int appId, 
			final HashMap<String, String> data, final Context context){
		new Thread(new Runnable() {
			
			@Override
			public void run() {			
				Tracker tracker = new Tracker(context);	
				tracker.trackConversion(appId, conversionName, data);
			}
		}).start();
		
		
	}
}
