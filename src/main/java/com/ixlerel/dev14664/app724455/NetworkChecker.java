package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no Context at hand. AudioCacheService hands over the application
 * context when it is created; before that no network counts as available.
 */
public final class NetworkChecker {

	private static volatile Context context;

	private NetworkChecker() {
	}

	static void init(Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}

	/**
	 * Any network is connected.
	 */
	public static boolean isAvailable() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The connected network is Wi-Fi.
	 */
	public static boolean isWifiAvailable() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * The connected network is a mobile one.
	 */
	public static boolean isMobileNetwork() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(int type) {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		Context context = NetworkChecker.context;
		if (context == null) {
			return null;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	}
}
