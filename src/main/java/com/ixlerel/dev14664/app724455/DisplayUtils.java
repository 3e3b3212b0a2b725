package com.ixlerel.dev14664.app724455;

import android.content.Context;

public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * A tablet is a screen whose smallest width is at least 600dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
