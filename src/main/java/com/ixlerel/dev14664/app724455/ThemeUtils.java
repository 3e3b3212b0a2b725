package com.ixlerel.dev14664.app724455;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The theme resource id of an activity as the manifest sets it (its own theme, else the app's).
	 * For any other context, the app's theme.
	 */
	public static int getThemeResId(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				return activity.getPackageManager()
						.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// not declared; fall through to the app's theme
			}
		}
		return context.getApplicationInfo().theme;
	}
}
