package com.torrenix.torrenixSdk.cpi;

public class ReferrerHelper {

	/**
	 * Decoded referrer of the install, such as utm_source=x&clickId=abc
	 */
	protected static String referrer = "";

	public static void setReferrer(String referrer) {
		ReferrerHelper.referrer = referrer;
	}

	/**
	 * @return The clickId value of the referrer, or "" if it has none
	 */
	public static String getTorrenixClickId() {
		// The first exact, case-sensitive clickId key wins, and a value keeps any further "=":
		// "clickId=a=b" gives "a=b". An empty referrer gives "".
		for (String pair : referrer.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2 && keyValue[0].equals("clickId")) {
				return keyValue[1];
			}
		}
		return "";
	}

	/**
	 * @return The click ID of the referrer received, or "" before any
	 */
	public static String getContent() {
		return getTorrenixClickId();
	}
}
