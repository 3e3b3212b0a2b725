package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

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

	/**
	 * The resource id a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The primary text color of a theme (for a toolbar theme, the color of its title).
	 */
	public static int getThemeColor(Context context, int themeResId) {
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, 0xFFFFFFFF);
		values.recycle();
		return color;
	}

	/**
	 * The color for active icons drawn in the given text color: the same color with the alpha
	 * of the controls' placeholder color 0xDFFFFFFF.
	 */
	public static int getForegroundColor(int color) {
		return 0xDF000000 | (color & 0x00FFFFFF);
	}

	/**
	 * The color for inactive icons: the theme color at half the alpha of the active color.
	 */
	public static int getSecondaryColor(int themeColor, int activeColor) {
		return ((activeColor >>> 25) << 24) | (themeColor & 0x00FFFFFF);
	}

	/**
	 * The color a theme attribute resolves to, either a color value or a color resource.
	 */
	public static int getAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.resourceId != 0) {
			return ContextCompat.getColor(context, value.resourceId);
		}
		return value.data;
	}
}
