/*
 * Robolectric tests that start the activity from an intent, then drive its WebView through the
 * shadow and through the WebViewClient and WebChromeClient callbacks, checking the URLs loaded,
 * the intents started, the toasts, the dialogs and whether the activity finishes. Each test calls
 * start first, because it sets the shared activity field that web(), client() and pressBack()
 * read.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	/**
	 * Base URL of the bundled pages; the page extra and the default index.html are appended to it.
	 */
	private static final String ASSETS = "file:///android_asset/Website_1588743008_95a22b0b13";

	private Website_1588743008_95a22b0b13 activity;

	/**
	 * Creates a new activity on each call, so a test may call it several times. setup() runs the
	 * create, start and resume steps, and idling the main looper lets posted work, such as the
	 * first page load, finish before the assertions.
	 */
	private Website_1588743008_95a22b0b13 start(String page) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (page != null) {
			intent.putExtra("com.ixlerel.dev14664.app724455.NAVIGATION_PAGE", page);
		}
		ActivityController<Website_1588743008_95a22b0b13> controller =
				Robolectric.buildActivity(Website_1588743008_95a22b0b13.class, intent).setup();
		ShadowLooper.idleMainLooper();
		activity = controller.get();
		return activity;
	}

	/**
	 * The shadow exposes the last loaded URL, the goBack count and a settable canGoBack flag.
	 */
	private ShadowWebView web() {
		return shadowOf(activity.webView);
	}

	private WebViewClient client() {
		return web().getWebViewClient();
	}

	@Test
	public void opensWithDefaultPageAndTitle() {
		start(null);
		assertEquals(ASSETS + "/index.html", web().getLastLoadedUrl());
		assertEquals("Website", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void navigationPageExtraLoadsAssetPageUnlessItClimbsUp() {
		start("/page2.html");
		assertEquals(ASSETS + "/page2.html", web().getLastLoadedUrl());
		// A path that climbs above the asset folder, with '/' or '\' separators, falls back to
		// index.html. In "/x\..\..\page2.html" the second ".." rises past the root.
		start("/../Audioplayer_1588742768_122bb414c8/playlist_3/tone_a.ogg");
		assertEquals(ASSETS + "/index.html", web().getLastLoadedUrl());
		start("/x\\..\\..\\page2.html");
		assertEquals(ASSETS + "/index.html", web().getLastLoadedUrl());
	}

	@Test
	public void otherAppLinksGoToAnIntentAndWebLinksStay() {
		start(null);
		String[][] links = {
				{"tel:5550100", Intent.ACTION_DIAL, "Dialer not available"},
				{"mailto:info@example.com", Intent.ACTION_VIEW, "No email app is set up"},
				{"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "No app found to open the map location"},
				{"market://details?id=x", Intent.ACTION_VIEW, "No app found to open the store link"},
				{"sms:5550100", Intent.ACTION_VIEW, "No app found to open this link"},
				{"andromo://page2", Intent.ACTION_VIEW, "Failed to open andromo://page2"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "No app found to open this link"}};
		for (String[] link : links) {
			// True means the WebView does not load the link itself; each link must start an intent
			// with the table's action and with the link as its data.
			assertTrue(client().shouldOverrideUrlLoading(activity.webView, link[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[0], started.getDataString());
		}
		// about:blank replays the last link handed off
		assertTrue(client().shouldOverrideUrlLoading(activity.webView, "about:blank"));
		assertEquals("vnd.youtube:abc", shadowOf(activity).getNextStartedActivity().getDataString());

		// False leaves the load to the WebView, so no intent is started.
		assertFalse(client().shouldOverrideUrlLoading(activity.webView, "http://localhost/page"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// after a page, about:blank loads that page again
		assertTrue(client().shouldOverrideUrlLoading(activity.webView, "about:blank"));
		assertEquals("http://localhost/page", web().getLastLoadedUrl());

		// With this set, starting an intent that no activity resolves throws
		// ActivityNotFoundException, so each link must show the table's third-column toast
		// instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		for (String[] link : links) {
			assertTrue(client().shouldOverrideUrlLoading(activity.webView, link[0]));
			assertEquals(link[2], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void loadErrorOnCurrentPageOffersRetry() {
		start(null);
		String page = ASSETS + "/page2.html";
		// Sets the current page; an error for another URL, here an image, is ignored.
		client().onPageStarted(activity.webView, page, null);
		// errors of a page's parts are left alone
		client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "", "http://localhost/a.png");
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the current page loads about:blank. The retry dialog appears once that
		// blank page starts, and its positive button reloads the failed page after the looper
		// runs.
		client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "", page);
		assertEquals("about:blank", web().getLastLoadedUrl());
		client().onPageStarted(activity.webView, "about:blank", null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(page, web().getLastLoadedUrl());
	}

	@Test
	public void refreshShowsProgressAndReloadsLastPage() {
		start(null);
		String page = ASSETS + "/page2.html";
		client().onPageStarted(activity.webView, page, null);
		// The refresh item carries an action view only while a page is loading.
		assertNotNull(activity.refreshItem.getActionView());
		client().onPageFinished(activity.webView, page);
		assertNull(activity.refreshItem.getActionView());

		// Refresh reloads the last started page, not the blank page loaded afterwards.
		activity.webView.loadUrl("about:blank");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(page, web().getLastLoadedUrl());
	}

	@Test
	public void backStepsThroughPageHistoryBeforeLeaving() {
		start(null);
		web().setCanGoBack(true);
		pressBack();
		assertEquals(1, web().getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web().setCanGoBack(false);
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backLeavesOnceTheRendererIsGone() {
		start(null);
		web().setCanGoBack(true);
		// Once the renderer is reported gone, back finishes the activity even though history
		// remains.
		client().onRenderProcessGone(activity.webView, null);
		pressBack();
		assertTrue(activity.isFinishing());
	}

	private void pressBack() {
		// Both down and up are sent, as for a real key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void geolocationPromptIsDeniedWhileGeolocationIsOff() {
		start(null);
		// Stays null if the callback never runs, so checking for FALSE also proves the prompt was
		// answered.
		final Boolean[] allowed = new Boolean[1];
		web().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost",
				(origin, allow, retain) -> allowed[0] = allow);
		assertEquals(Boolean.FALSE, allowed[0]);
	}
}
