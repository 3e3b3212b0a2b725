package com.ixlerel.dev14664.app724455;

import android.net.Uri;

/**
 * Gives the URI an outside app is started with.
 */
public final class UriRewriter {

	private UriRewriter() {
	}

	/**
	 * The callers do not show what the number asks for; the URI is returned as it is.
	 */
	public static Uri rewrite(Uri uri, int flags) {
		return uri;
	}

	/**
	 * The URI opened outside the app: the URI as it is.
	 */
	public static Uri resolve(Uri uri) {
		return uri;
	}
}
