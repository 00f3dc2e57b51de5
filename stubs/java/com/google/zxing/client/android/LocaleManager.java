package com.google.zxing.client.android;

import java.util.Locale;

/**
 * Replacement of the ZXing app's LocaleManager (written from its caller): the Google country domain
 * for product searches, from the default locale's country.
 */
public final class LocaleManager {

	private LocaleManager() {
	}

	public static String getProductSearchCountryTLD() {
		String country = Locale.getDefault().getCountry();
		if ("GB".equals(country)) {
			return "co.uk";
		} else if ("JP".equals(country)) {
			return "co.jp";
		} else if ("AU".equals(country)) {
			return "com.au";
		} else if ("DE".equals(country) || "FR".equals(country) || "IT".equals(country) || "ES".equals(country)
				|| "NL".equals(country) || "CA".equals(country) || "CH".equals(country)) {
			return country.toLowerCase(Locale.US);
		}
		return "com";
	}
}
