package com.ixlerel.dev14664.app724455;

import android.content.Context;

/**
 * The app's label, used in share texts when there is no track to name.
 */
public final class AppLabels {

	private AppLabels() {
	}

	/**
	 * The string resource id of the app label, or -1 when the label is not a resource.
	 */
	public static int getLabelId(Context context) {
		int labelId = context.getApplicationInfo().labelRes;
		return labelId != 0 ? labelId : -1;
	}

	/**
	 * The label with the given id; for -1 the label the package manager shows.
	 */
	public static String getLabel(Context context, int labelId) {
		if (labelId != -1) {
			return context.getString(labelId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
