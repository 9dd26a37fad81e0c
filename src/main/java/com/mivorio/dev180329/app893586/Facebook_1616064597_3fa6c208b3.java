/*
 * Shows a web page in a WebView and decides where each link the page opens should go. onCreate
 * sets up the WebView and installs two clients: ChromeClient handles storage quota and geolocation
 * prompts, and UrlHandlerClient handles navigation. It then loads a page from one of three
 * sources: an asset page named by an intent extra, saved state, or a URL from string resources.
 * UrlHandlerClient keeps currentUrl and lastUrl up to date. Non-web schemes go to outside apps, a
 * failed main page is swapped for about:blank with a Retry dialog, and leaving about:blank replays
 * the last link or page. A geolocation request is held in geoCallback and geoOrigin until a dialog
 * button or onRequestPermissionsResult (request code 1) answers it.
 */
package com.mivorio.dev180329.app893586;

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
import java.lang.reflect.Method;

public class Facebook_1616064597_3fa6c208b3 extends MivorioActivity {

    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last page load that started, skipping about:blank. Retry and the refresh item
     * reload this URL. It stays null until the first page starts.
     */
    private String currentUrl;
    /**
     * -1 means the value has not been read yet, so onCreate fetches it only in that case.
     */
    int appNameId = -1;
    /**
     * True between onResume and onPause. showErrorDialog builds its dialog only while this is
     * true.
     */
    private boolean resumed;
    private static ParentChecker themeChecker = new ParentChecker();
	private int requestCode = -1;
	/**
	 * When false, sms and smsto links go through startExternalIntent. When true, web links stay in
	 * the WebView and every other scheme not matched earlier in handleUrl is passed to
	 * IntentUtils.openUrl.
	 */
	private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. If the menu is built during a load,
     * onCreateOptionsMenu reads this to show the refresh indicator late.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested together under request code 1. onRequestPermissionsResult
     * allows location only if every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The WebView geolocation callback waiting for an answer while a rationale dialog or
     * permission request is open. It is cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If
     * webView is null, or the method is missing, inaccessible or throws, the call does nothing.
     * The lifecycle methods use it to forward onPause and onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Asks for twice the size the page estimated, ignoring the current and total quota.
            // For example, an estimate of 5 MB requests 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: answer at once if both permissions are held, ask the user if not, or
            // deny outright when geolocation is off.
            if (geolocationEnabled) {
                if (ActivityCompat.checkSelfPermission(Facebook_1616064597_3fa6c208b3.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(Facebook_1616064597_3fa6c208b3.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument, false, tells the WebView not to remember the answer, so
                    // the next prompt from this origin comes back here.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, so the button listeners and
                    // onRequestPermissionsResult can answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The rationale dialog is shown only when the system says either permission
                    // deserves an explanation. Otherwise the request is made directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1616064597_3fa6c208b3.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1616064597_3fa6c208b3.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer comes back through onRequestPermissionsResult
                                        // with request code 1.
                                        ActivityCompat.requestPermissions(Facebook_1616064597_3fa6c208b3.this, LOCATION_PERMISSIONS,
                                            1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by Back or an outside tap also denies, so the page
                        // never waits for an answer forever.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Facebook_1616064597_3fa6c208b3.this).
                                setMessage(message).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancelListener).
                                create();
                        dialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Facebook_1616064597_3fa6c208b3.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation off, every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class UrlHandlerClient extends WebViewClient {

        /**
         * The last URL this client let load or sent to another app. It starts empty. When
         * navigation leaves about:blank, handleUrl replays it.
         */
        String lastUrl = "";

        private void showErrorDialog(final WebView view, final String url) {
            // Acts only when the failing URL is the main page in currentUrl, so a failed
            // subresource does not blank the page. Because onPageStarted skips about:blank,
            // currentUrl keeps the failed URL for Retry.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The page is blanked either way, but the dialog is only shown while the activity
                // is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook_1616064597_3fa6c208b3.this);
                    builder.setTitle("No Internet connection").
                            setMessage("Please check your connection and try again.").
                            setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (currentUrl != null) {
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            }).
                            setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh action view that startRefreshing
            // expanded.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes the cookies collected during the load to storage.
            CookieSyncManager.getInstance().sync();
            // Once the error page is blank, history is cleared. onKeyDown then finds nothing to go
            // back to, and Back leaves the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so Retry and refresh still target the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // If the menu does not exist yet, this does nothing and onCreateOptionsMenu catches up
            // using loading.
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            showErrorDialog(view, url);
        }

        /**
         * Records lastUrl before trying, so a later return through about:blank can replay the
         * link. Any exception while building or starting the intent shows a toast and returns
         * false. handleUrl ignores the return value and still consumes the link.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request may be for a subresource. showErrorDialog ignores anything that is not
            // currentUrl.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // When the renderer dies, the WebView is destroyed and the field is cleared. Later
            // code that checks webView for null then skips its work. Returning true reports the
            // crash as handled, so the app process is not killed along with the renderer.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrl. Its true means the WebView must not load the URL,
            // and false lets it load.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything and is still recorded as
            // lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Passing 0 as unableToLaunchMessage suppresses the toast when no activity accepts the
         * intent.
         */
        private boolean launchIntent(String action, Uri uri, int unableToLaunchMessage) {
            lastUrl = uri.toString();
            Intent intent;
            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (unableToLaunchMessage != 0) {
                    Toast.makeText(getApplicationContext(), unableToLaunchMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The checks run in a fixed order: app links, tel, sms when not external, mailto, geo,
         * market, vnd.youtube, the external mode branch, the asset root, leaving about:blank, and
         * finally a plain load. Moving a check changes which branch wins. For example, in external
         * mode an sms link falls through to IntentUtils.openUrl.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String unparsedUri = uri.toString();
            // App links are always consumed. A failure only shows a toast naming the link.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Facebook_1616064597_3fa6c208b3.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel is the only scheme normalized before formatting. ACTION_DIAL opens the
                // dialer with the number filled in and does not place the call.
                launchIntent(Intent.ACTION_DIAL, UriFormatter.format(UrlUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!openExternally) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    startExternalIntent(UriFormatter.format(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriFormatter.format(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriFormatter.format(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriFormatter.format(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriFormatter.format(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, web URLs return false and load in place. Any other scheme is fixed
            // by UriFormatter and handed to IntentUtils.openUrl.
            if (openExternally) {
                Uri intentUri = null;
                String intentUriString = null;
                try {
                    if (UrlUtils.isWebUrl(uri)) {
                        lastUrl = unparsedUri;
                        return false;
                    }

                    intentUri = UriFormatter.fix(uri);
                    intentUriString = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), intentUriString);
                    } catch (ActivityNotFoundException e) {
                        final String toastMessage = getString(R.string.no_app_found_to_open_url);
                        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUriString;
                    return true;
                } catch (Exception e) {
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shorten(UrlUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = unparsedUri;
                        return true;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUriString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = unparsedUri;
                        return true;
                    }
                }
            }

            // This exact asset root loads in the WebView without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(unparsedUri)) {
                return false;
            }

            boolean canRelaunchUri;

            // Leaving about:blank: handle the last link again or reload the last page
            if ("about:blank".equalsIgnoreCase(unparsedUri)) {
                Uri intentUri = Uri.parse(lastUrl);
                if (intentUri != null) {
                    String intentUriScheme = intentUri.getScheme();
                    canRelaunchUri =
                            ("mivorio".equals(intentUriScheme)
                                    || "tel".equals(intentUriScheme)
                                    || "mailto".equals(intentUriScheme)
                                    || "geo".equals(intentUriScheme)
                                    || "market".equals(intentUriScheme)
                                    || "vnd.youtube".equals(intentUriScheme)
                                    || "sms".equals(intentUriScheme)
                                    || "smsto".equals(intentUriScheme));
                } else {
                    canRelaunchUri = false;
                }

                if (canRelaunchUri) {
                    handleUrl(view, intentUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                // The blank page is consumed either way, because the replay or reload above
                // replaces it.
                return true;
            }

            // Any other URL is recorded and left for the WebView to load.
            lastUrl = unparsedUri;
            return false;
        }
    }

    public Facebook_1616064597_3fa6c208b3() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook_1616064597_3fa6c208b3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether the parent is reachable for the "material"
        // key.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Expands the refresh item's action view as a loading indicator. It does nothing until
     * onCreateOptionsMenu has set refreshItem.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the app name id as not yet read, so a value set earlier is kept.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        setToolbarTitle(R.string.Facebook_1616064597_3fa6c208b3_activity_title);
        // Must run before the clients and lifecycle methods call CookieSyncManager.getInstance(),
        // which throws IllegalStateException if no instance has been created.
        CookieSyncManager.createInstance(this);

        // Depends on the layout from setContentView() already being in place, since it contains
        // webView1 and contentAdLayout.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlHandlerClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Applies only from Lollipop on: mixed content in compatibility mode and third-party
        // cookies accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled turns built-in zoom, zoom support, overview mode and wide viewport on or off
        // together. The on-screen zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        (webView).setDownloadListener(
                new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                                long contentLength) {
                        // Offers the download to any app that can view this URL with this MIME
                        // type. If none can, it falls back to IntentUtils.openUrl with the URL
                        // alone.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(android.net.Uri.parse(url), mimetype);
                        try {
                            Facebook_1616064597_3fa6c208b3.this.startActivity(i);
                        } catch (android.content.ActivityNotFoundException ignored) {
                            IntentUtils.openUrl(webView.getContext(), url);
                        }
                    }
                }
        );

        // The start page is chosen in priority order: the navigation extra, then saved state, then
        // the default URL from resources.
        String startPage = "";

        Intent myIntent = getIntent();
        if (myIntent != null) {
            startPage = myIntent.getStringExtra("com.mivorio.dev180329.app893586.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")) {
            // The extra is appended directly to the asset prefix with no separator, so it must
            // bring its own leading slash. An extra of "/page.html" ends the path in
            // ".../page.html".
            final String url = "file:///android_asset/Facebook_1616064597_3fa6c208b3" + startPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restoring only happens when no extra was given, so an explicit page overrides the
            // saved history.
            webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Facebook_1616064597_3fa6c208b3_webview_content);
            webView.loadUrl(url);
        }

        // Puts an ad into the content ad layout. onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // refreshItem only exists from this point on. If a page is already loading, the indicator
        // is expanded right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. The activity only handles Back when there is no
        // page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload matters after an error: the
                    // WebView is then showing about:blank, and reload would only reload the blank
                    // page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing. Clearing resumed stops showErrorDialog from
        // opening dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result, as from a cancelled request, counts as denied. Otherwise every
            // entry must be granted: for example, [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result cannot answer the same page twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (webView != null) {
            // Saves the WebView's back and forward list. onCreate restores it when no navigation
            // extra is given.
            webView.saveState(bundle);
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
    protected void setContentView() {
        // This layout supplies the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
