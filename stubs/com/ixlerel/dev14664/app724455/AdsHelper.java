package com.ixlerel.dev14664.app724455;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: no ads are loaded. The content ad layout is left empty and hidden.
 */
public final class AdsHelper {

	private AdsHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
		if (contentAdLayout != null) {
			contentAdLayout.removeAllViews();
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
