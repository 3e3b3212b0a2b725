package com.ixlerel.dev14664.app724455;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class IntentUtils {

	private IntentUtils() {
	}

	/**
	 * Opens the URL in the app that views it, usually the browser.
	 *
	 * @throws ActivityNotFoundException when no app views it
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The intent for an sms: or smsto: URI: smsto: writes a message to the number, sms: views it.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Starts the intent an intent: URI describes, as a link from a browser may: no named component
	 * or selector, browsable apps only. False when the URI does not parse or no app takes the intent.
	 */
	public static boolean handleSpecialUri(Context context, Uri uri) {
		try {
			Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			context.startActivity(intent);
			return true;
		} catch (URISyntaxException e) {
			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
