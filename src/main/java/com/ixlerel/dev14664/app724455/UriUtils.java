package com.ixlerel.dev14664.app724455;

import android.net.Uri;

public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * A URI of the app's own scheme is special: the WebView cannot load it, and
	 * IntentUtils.handleSpecialUri hands it to the app that views it.
	 */
	public static boolean isSpecialUri(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/**
	 * The URI as the user reads it, with escapes decoded.
	 */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * A web address without its "http://" or "https://" prefix, e.g. "example.com/page".
	 */
	public static String formatDisplayUrl(String url) {
		if (url.startsWith("http://")) {
			return url.substring(7);
		} else if (url.startsWith("https://")) {
			return url.substring(8);
		}
		return url;
	}

	/**
	 * A tel: URI holding only the number, so "tel://555-0100" becomes "tel:555-0100".
	 */
	public static Uri toTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.fromParts("tel", number, null);
	}

	/**
	 * http, https and file URIs are loaded by the WebView itself.
	 */
	public static boolean isWebViewUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}
}
