/*
 * Shows web content in a WebView inside a toolbar activity and sends links with app schemes to
 * other apps. onCreate configures the WebView, attaches ContentWebViewClient and
 * ContentChromeClient, and then picks the first page: an asset path taken from the intent extra,
 * then saved state, then a string resource. ContentWebViewClient keeps lastUrl and pageLoading up
 * to date, and the refresh menu item and the connection-error dialog read them; its handleUrl
 * returns false to let the WebView load a link itself or true once it has handed the link to an
 * intent. A geolocation prompt that needs runtime permission is held in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it. onPause and onResume pause and resume the WebView
 * by reflection and stop and start cookie syncing.
 */
package com.ixlerel.dev14664.app724455;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * This activity displays a website in a webview.
 */
public class Website_1588743008_95a22b0b13 extends AndromoActivity {

    private int unusedCode = -1;
    /**
     * Set true in onResume and false in onPause; showConnectionError shows its dialog only while
     * this is true.
     */
    private boolean resumed;
    /**
     * When true, handleUrl skips the sms/smsto branch and sends any other non-special link through
     * its custom branch instead of the default handling.
     */
    private boolean useCustomUrlHandling = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Last URL that started loading other than about:blank. Refresh and Retry reload it, and
     * showConnectionError acts only on failures of this URL, so errors for other URLs are ignored.
     */
    private String lastUrl;
    /**
     * Assigned in onCreate and set to null in onRenderProcessGone, which is why the later methods
     * check it for null.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs; its action view switches between the refresh_progress
     * layout while loading and none afterwards.
     */
    MenuItem refreshItem;

    /**
     * When false, onCreate leaves geolocation off in the WebView and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation prompt, kept while a rationale dialog or a permission request is open;
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int REQUEST_GEO_PERMISSIONS = 1;
    /**
     * Both location permissions are requested together, and the prompt is allowed only if every
     * returned result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1588743008_95a22b0b13_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils only on that first pass.
     */
    int themeResId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            themeResId = ThemeUtils.getThemeResId(this);
        }
        setToolbarTitle(R.string.Website_1588743008_95a22b0b13_activity_title);

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
        // run, and onPageFinished, onPause and onResume all call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ContentChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ContentWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/"
                + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookies only exist from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved here. The URL and MIME type are offered to another app through
        // ACTION_VIEW, and if no activity accepts that pair, IntentUtils.openUrl is tried with the
        // bare URL.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url,
                                        final String userAgent,
                                        final String contentDisposition,
                                        final String mimetype,
                                        final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        String pageParamValue;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            pageParamValue = activityIntent.getStringExtra("com.ixlerel.dev14664.app724455.NAVIGATION_PAGE");
            if (pageParamValue != null) {
                url = pageParamValue;
            }
        }
        String assetUrl = null;
        if ((url != null && !url.equals(""))) {
            pageParamValue = "file:///android_asset/Website_1588743008_95a22b0b13".concat(url);
            if (!hasParentReference(pageParamValue)) {
                assetUrl = pageParamValue;
            }
        }
        // An asset URL takes priority over saved state, so a recreated activity that still carries
        // the extra reloads the asset instead of restoring its history.
        if (assetUrl != null) {
            webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1588743008_95a22b0b13_webview_content));
        }

        // Loads the content ad into the layout below the WebView; onDelayedAdLoad repeats this
        // later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // webView can be null after the render process has gone, in which case no state is written
        // and onCreate falls back to the default page.
        if (webView != null ) {
            webView.saveState(outState);
        }
    }

    /**
     * lastLoadedUrl records the last URL that handleUrl dealt with, including links handed to
     * other apps, so an about:blank load can replay that link or reload that page.
     */
    final class ContentWebViewClient extends WebViewClient {
        String lastLoadedUrl = "";

        /**
         * Acts only when the failing URL is the current page. It replaces the page with
         * about:blank, which onPageStarted does not record and which onPageFinished clears history
         * for, so lastUrl still holds the failed page for Retry and refresh.
         */
        private void showConnectionError(final WebView view, final String failingUrl) {
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // The dialog is shown only while the activity is in the foreground and not
                // finishing. Otherwise the page is just blanked.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1588743008_95a22b0b13.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Destroys the dead WebView and drops the reference; returning true tells the system the
         * crash was handled, so the app process is not killed with it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Loading is over, so the progress action view is removed and the refresh icon shows
            // again.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes the session's cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clears history after the error blank page so Back cannot return to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that lastUrl keeps pointing at the page that failed.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        /**
         * Both error callbacks pass the failing URL to showConnectionError, which decides whether
         * to act.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL is swallowed: it returns true so the WebView does not load it, and
         * lastLoadedUrl records it. Any other URL is parsed and decided by handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // General shouldOverrideUrlLoading implementation.
            boolean rc = true;
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
            } else {
                Uri uri = Uri.parse(url);
                rc = handleUrl(view, uri);
            }
            return rc;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Delegate to the same URL handling as the String variant.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI in lastLoadedUrl before trying, so even a failed launch can be replayed
         * by the about:blank branch. Any exception shows the toast when the id is nonzero and
         * returns false, but the callers in handleUrl still report true.
         */
        private boolean startIntentWithFallback(final String action, Uri uri, final int errorMessageId) {
            boolean rc = true;
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                rc = false;
            }
            return rc;
        }

        /**
         * Same pattern as startIntentWithFallback, except the intent is built by
         * IntentUtils.createIntent from the scheme and the failure toast is fixed.
         */
        private boolean startIntentFromUri(Uri url, String scheme) {
            boolean rc = true;
            lastLoadedUrl = url.toString();
            try {
                Intent intent = IntentUtils.createIntent(url, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                rc = false;
            }
            return rc;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            boolean rc = false;

            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean replayLastUri = false;
            // See if this is a special URI to be processed in a special way
            if (UriUtils.isSpecialUri(uri)) {
                // This is a special URI. We need to process it some way...
                if (!IntentUtils.handleSpecialUri(Website_1588743008_95a22b0b13.this, uri)) {
                    // This is a special URI that is not handled yet. Let the user know.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // Recorded whether or not special handling succeeded, so an about:blank load
                // afterwards can replay this URI.
                lastLoadedUrl = uri.toString();
                rc = true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                rc = true;
            } else if (!useCustomUrlHandling &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only reached with custom handling off; with it on, sms links fall through to the
                // custom branch.
                startIntentFromUri(UriRewriter.rewrite(uri, 5432), scheme);
                rc = true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                rc = true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                rc = true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                rc = true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                rc = true;
            } else {
                // Links the WebView can show load in place (false). Others are resolved by
                // UriRewriter and opened outside through IntentUtils (true). If an exception
                // escapes, the toast shows the most specific URL reached: the original URI for
                // WebView links, the resolved URI if resolving succeeded, otherwise the original.
                if (useCustomUrlHandling) {
                    rc = true;
                    Uri redirectUri = null;
                    String currentUrl = null;
                    try {
                        if(UriUtils.isWebViewUri(uri)) {
                            // Let the WebView load this URI itself.
                            lastLoadedUrl = url;
                            rc = false;
                        } else {
                            redirectUri = UriRewriter.resolve(uri);
                            currentUrl = redirectUri.toString();
                            try {
                                IntentUtils.openUrl(view.getContext(), currentUrl);
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.no_app_found_to_open_url,
                                        Toast.LENGTH_SHORT).show();
                            }
                            lastLoadedUrl = currentUrl;
                        }
                    } catch (Exception e) {
                        if (UriUtils.isWebViewUri(uri)) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
                                    Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = url;
                        } else if (redirectUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(redirectUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = currentUrl;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                    Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = url;
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    rc = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastLoadedUrl);
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        if ("andromo".equals(lastUriScheme)
                                || "tel".equals(lastUriScheme)
                                || "mailto".equals(lastUriScheme)
                                || "geo".equals(lastUriScheme)
                                || "market".equals(lastUriScheme)
                                || "vnd.youtube".equals(lastUriScheme)
                                || "sms".equals(lastUriScheme)
                                || "smsto".equals(lastUriScheme)) {
                            // Recursion is bounded: the replayed URI has a non-blank scheme, so it
                            // is handled by an earlier branch or the default case and never
                            // reaches this branch again.
                            replayLastUri = true;
                        }
                    }
                    if (replayLastUri) {
                        this.handleUrl(view, lastUri);
                        rc = true;
                    } else {
                        // This is a special blank page that we need to discard by re-loading
                        // the last one.
                        view.loadUrl(lastLoadedUrl);
                        rc = true;
                    }
                } else {
                    // Ordinary links are recorded and left to the WebView.
                    lastLoadedUrl = url;
                    rc = false;
                }
            }
            return rc;
        }
    }

    /**
     * Grows storage quotas on demand and decides geolocation prompts against the runtime location
     * permissions.
     */
    final class ContentChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // If both permissions are already granted, it allows the prompt at once without
            // retaining the decision (third argument false). Otherwise it stores the prompt, then
            // shows a rationale dialog if the system asks for one, or requests the permissions
            // directly.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website_1588743008_95a22b0b13.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website_1588743008_95a22b0b13.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1588743008_95a22b0b13.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website_1588743008_95a22b0b13.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Returns without answering, leaving the stored prompt for
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website_1588743008_95a22b0b13.this, LOCATION_PERMISSIONS, REQUEST_GEO_PERMISSIONS);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the rationale dialog without pressing a button denies the
                        // prompt, the same as Cancel.
                        DialogInterface.OnCancelListener geoPermissionsCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website_1588743008_95a22b0b13.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(geoPermissionsCancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website_1588743008_95a22b0b13.this, LOCATION_PERMISSIONS, REQUEST_GEO_PERMISSIONS);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs only for the location request while a prompt is pending; other results go to the
        // superclass.
        if (requestCode == REQUEST_GEO_PERMISSIONS && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            // An empty result array, as when the request is interrupted, counts as a denial. One
            // non-granted entry is enough to deny.
            if (grantResults.length > 0) {
                allow = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allow, false);
            // Cleared so that a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the progress layout in place of the refresh icon; onPageFinished removes it.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and falls to the superclass only when there is
        // no history or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has started loading, so the spinner is restored from
        // pageLoading.
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading lastUrl rather than calling reload means refresh after a connection
                    // error goes back to the failed page and not to the about:blank that replaced
                    // it. reload is used only if no page has started yet.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pauses the WebView, then stops cookie syncing and marks the activity as not resumed,
        // which suppresses error dialogs.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad once a delayed ad load fires.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Rejects asset URLs that climb out of the asset folder. Each path segment is also split on
     * backslashes. For example, a segment "a\..\b" splits into "a", ".." and "b" and returns true,
     * while "a..b" returns false because ".." must be a whole part.
     */
    private static boolean hasParentReference(String assetUrl) {
        for (String segment : Uri.parse(assetUrl).getPathSegments()) {
            for (String part : segment.split("\\\\")) {
                if ("..".equals(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String name){
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
            catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
}
