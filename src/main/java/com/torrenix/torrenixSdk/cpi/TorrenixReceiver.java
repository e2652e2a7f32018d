/*
 * Handles a broadcast with a "referrer" extra by URL-decoding it and handing it to ReferrerHelper.
 * It reads the click ID back and looks up torrenixAppId in the manifest meta-data. When that ID is
 * nonzero it starts Torrenix.sendClickId with the application context.
 */
package com.torrenix.torrenixSdk.cpi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TorrenixReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String rawReferrer = intent.getStringExtra("referrer");
		System.out.println("Broadcast Received...");
		if (rawReferrer != null){			
			System.out.println("raw: " + rawReferrer);
			String referrer = "";
			try {
				// If decoding throws, referrer stays empty and is still stored.
				referrer = URLDecoder.decode(rawReferrer, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}			
			System.out.println("Decoded: " + referrer);
			ReferrerHelper.setReferrer(referrer);
			String clickId = ReferrerHelper.getTorrenixClickId();				
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				int appId = bundle.getInt("torrenixAppId");
				System.out.println("App ID: " + appId);
				// getInt gives 0 for a missing key, so nothing is sent without a configured app
				// ID; a null metaData bundle throws and lands in the catch.
				if(appId != 0) {
					Torrenix.sendClickId(clickId, appId, context.getApplicationContext());
				}
			}catch(Exception e) {
				System.out.println("Exception: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			
		}else{
			System.out.println("Referrer is null");
		}
		
	}	
}
