/*
 * Hosts a WebView screen that shows either a bundled asset page named by the launching intent, a
 * restored session, or a default URL, with a content ad slot below it. Every link the page follows
 * passes through UrlWebViewClient.handleUrl, which either lets the WebView load it or hands it to
 * another app by scheme. Page start and finish callbacks drive a refresh menu item and record
 * lastUrl, which the refresh action and the load-error dialog both reuse. Location requests from
 * pages are answered at once, by a dialog, or later through onRequestPermissionsResult using the
 * stored geoCallback and geoOrigin.
 */
package com.mivorio.dev180329.app893586;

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

public class Website_1598165398_9e097bb9dc extends MivorioActivity {

	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);

		// ownerId starts at the sentinel -1, so the lookup runs only when nothing has set it
		// before onCreate.
		if (this.ownerId == -1)
			this.ownerId = AppInfo.getAppNameId(this);

		setToolbarTitle(R.string.Website_1598165398_9e097bb9dc_activity_title);

		// The cookie sync manager must exist before onPause and onResume call getInstance on it.
		CookieSyncManager.createInstance(this);

		this.webView = ((WebView) findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookies are only configurable from Lollipop on, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives all four zoom and viewport settings together, while the on-screen
		// zoom buttons stay hidden, leaving pinch zoom only.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);
		this.webView.setDownloadListener(new DownloadListener()
		{
			// Downloads are handed to any app that can view the URL with its MIME type, and if
			// none exists the URL is opened through IntentUtils instead.
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";

		Intent localIntent = getIntent();
		if (localIntent != null)
			page = localIntent.getStringExtra("com.mivorio.dev180329.app893586.NAVIGATION_PAGE");

		// An intent page wins over saved state, so a relaunch with a page always reloads it; for
		// example, an extra of "/a.html" is appended directly to the asset folder path.
		if ((page != null) && (!page.equals(""))) {
			page = "file:///android_asset/Website_1598165398_9e097bb9dc" + page;
			this.webView.loadUrl(page);
		} else {
			if (paramBundle != null) {
				// Restoring only happens on recreation without a page extra, using the state
				// written in onSaveInstanceState.
				this.webView.restoreState(paramBundle);
			} else
				this.webView.loadUrl(getString(R.string.Website_1598165398_9e097bb9dc_webview_content));
		}
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The menu may be built after loading has begun, so pageLoading is checked here to show the
	 * refreshing state that onPageStarted could not set while refreshMenuItem was still null.
	 */
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
		this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
		if (this.pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(paramMenu);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history before leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	final class ChromeClient extends WebChromeClient
	{
		private ChromeClient()
		{
		}

		/**
		 * Each quota overflow grants twice the size the page estimated, for example 5 MB requested
		 * becomes 10 MB allowed.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off the request falls through to an immediate denial at the end of
			// the method.
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website_1598165398_9e097bb9dc.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1598165398_9e097bb9dc.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					// Both permissions must already be granted; the third argument false means the
					// browser does not remember the answer for this origin.
					callback.invoke(origin, true, false);
					return;
				}

				// Callback and origin are kept so the permission result or the dialog can answer
				// later; a newer prompt overwrites an older pending one.
				geoCallback = callback;
				geoOrigin = origin;
				// When no rationale is needed the system dialog is shown straight away, using
				// request code 1 that onRequestPermissionsResult matches.
				if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website_1598165398_9e097bb9dc.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1598165398_9e097bb9dc.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
					ActivityCompat.requestPermissions(Website_1598165398_9e097bb9dc.this, locationPermissions, 1);
					return;
				}

				String message = getString(R.string.location_permission_request);
				// OK starts the system request, while Cancel or dismissing the dialog denies the
				// origin so the page is not left waiting.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website_1598165398_9e097bb9dc.this, Website_1598165398_9e097bb9dc.locationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								return;
							default:
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Website_1598165398_9e097bb9dc.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				return;
			}
			callback.invoke(origin, false, false);
		}
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		int itemId = paramMenuItem.getItemId();

		if (itemId != R.id.refresh) {
			return super.onOptionsItemSelected(paramMenuItem);
		}

		// After the render process is gone webView is null, so refresh then does nothing but still
		// consumes the menu event.
		if (this.webView != null) {
			// lastUrl never holds about:blank, so refreshing after an error page reloads the page
			// that failed rather than the blank page.
			if (this.lastUrl != null)
				this.webView.loadUrl(this.lastUrl);
			else {
				this.webView.reload();
			}
		}
		return true;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches both location requests. Access is granted only if every result is
		// PERMISSION_GRANTED, and an empty result array counts as denied. The pending callback
		// is cleared after one answer so a later result cannot reuse it.
		if ((requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null)) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			this.geoCallback.invoke(this.geoOrigin, granted, false);
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onPause() {
		super.onPause();
		// WebView pause and resume are called by name through reflection, so a missing method or a
		// failed call is silently skipped.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// resumed gates the load-error dialog so it is only shown while the activity is in the
		// foreground.
		this.resumed = false;
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	public void onSaveInstanceState(Bundle paramBundle) {
		if (this.webView != null)
			this.webView.saveState(paramBundle);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
	 * it again.
	 */
	protected final void startRefreshing() {
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
	}

	final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * Holds the last URL handleUrl saw, including ones sent to other apps, so a later
		 * about:blank navigation can replay it.
		 */
		String lastLoadedUrl = "";

		private UrlWebViewClient() {
		}

		/**
		 * Used for sms and smsto when handleIntentSchemes is off; failure to start the SMS intent
		 * shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			this.lastLoadedUrl = uri.toString();

			try
			{
				Intent localIntent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(localIntent);
				return true;
			} catch (Exception localException) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		private boolean launchIntent(String action, Uri uri, int unableToLaunchMessage)
		{
			// The URL is recorded before the launch is tried, so it is kept even if no app handles
			// it.
			this.lastLoadedUrl = uri.toString();

			try
			{
				Intent localIntent = new Intent(action, uri);
				startActivity(localIntent);
				return true;
			} catch (Exception localException) {
				// A message id of 0 suppresses the toast on failure.
				if (unableToLaunchMessage != 0) {
					Toast.makeText(getApplicationContext(), unableToLaunchMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returning true stops the WebView from loading the URL; false lets it load in place. The
		 * checks run in a fixed order: app links, tel, the sms gate, known schemes, generic intent
		 * handling, then special internal URLs.
		 */
		private boolean handleUrl(WebView webView, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Website_1598165398_9e097bb9dc.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastLoadedUrl = uri.toString();
				return true;
			}
			// tel links always go to the dialer, whatever handleIntentSchemes is, and are
			// normalized before formatting.
			if ("tel".equals(scheme)) {
				launchIntent("android.intent.action.DIAL", UriFormatter.format(UrlUtils.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// Only sms and smsto with handleIntentSchemes off skip this block and go to
			// launchExternalIntent at the end.
			if ((Website_1598165398_9e097bb9dc.this.handleIntentSchemes) || ((!"sms".equals(scheme)) && (!"smsto".equals(scheme)))) {
				if ("mailto".equals(scheme)) {
					launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5418), R.string.no_email_clients_configured);
					return true;
				}
				if ("geo".equals(scheme)) {
					launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				}
				if ("market".equals(scheme)) {
					launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				}
				if ("vnd.youtube".equals(scheme)) {
					launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				}
				// With intent handling on, http-style URLs still load in the WebView, while any
				// other scheme is fixed up and opened by an outside app.
				if (Website_1598165398_9e097bb9dc.this.handleIntentSchemes) {
					Uri fixedUrl = null;
					try {
						if (UrlUtils.isWebUrl(uri)) {
							this.lastLoadedUrl = url;
							return false;
						}
						fixedUrl = UriFormatter.fix(uri);
						String fixedUrlString = fixedUrl.toString();
						try {
							IntentUtils.openUrl(webView.getContext(), fixedUrlString);
						}
						catch (ActivityNotFoundException anf) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastLoadedUrl = fixedUrlString;
						return true;
					}
					catch (Exception e) {
						// If fixing or opening failed, a fixed URL that was produced is shown and
						// recorded; otherwise the original URL is recorded and the load is still
						// blocked.
						if (UrlUtils.isWebUrl(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shorten(UrlUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
						}
						else if (fixedUrl != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(fixedUrl)), Toast.LENGTH_SHORT).show();
							lastLoadedUrl = fixedUrl.toString();
							return true;
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
						lastLoadedUrl = url;
						return true;
					}
				}
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastLoadedUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						boolean isMivorioUri = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme));
						if ("smsto".equals(lastScheme)) isMivorioUri = true;

						if (isMivorioUri)
							handleUrl(webView, lastUri);
						else {
							webView.loadUrl(lastLoadedUrl);
						}
						return true;
					}
					webView.loadUrl(lastLoadedUrl);
					return true;
				}

				// Any other URL loads normally and becomes the one about:blank will replay.
				this.lastLoadedUrl = url;
				return false;
			}

			launchExternalIntent(UriFormatter.format(uri, 5432), scheme);
			return true;
		}

		private void showLoadErrorDialog(final WebView webView, String url)
		{
			// Only errors for the main page being shown count, since lastUrl is set in
			// onPageStarted; failures of other resources with different URLs are ignored.
			if ((Website_1598165398_9e097bb9dc.this.lastUrl != null) && (Website_1598165398_9e097bb9dc.this.lastUrl.equals(url))) {
				url = "about:blank";
				// The error page is replaced by a blank page, whose history entry onPageFinished
				// then clears.
				webView.loadUrl(url);
				// Showing a dialog while paused or finishing is skipped, because the activity
				// window may no longer be able to host it.
				if ((Website_1598165398_9e097bb9dc.this.resumed) && (!Website_1598165398_9e097bb9dc.this.isFinishing()))
				{
					android.support.v7.app.AlertDialog.Builder localBuilder = new android.support.v7.app.AlertDialog.Builder(Website_1598165398_9e097bb9dc.this);
					localBuilder.setTitle("No Internet connection");
					localBuilder.setMessage("Please check your connection and try again.");
					localBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface paramDialogInterface, int paramInt)
						{
							// Retry reloads lastUrl, which the blank page did not overwrite.
							if (Website_1598165398_9e097bb9dc.this.lastUrl != null)
								webView.loadUrl(Website_1598165398_9e097bb9dc.this.lastUrl);
						}
					});
					localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface paramDialogInterface, int paramInt)
						{
							paramDialogInterface.dismiss();
						}
					});
					android.support.v7.app.AlertDialog localAlertDialog = localBuilder.create();
					localAlertDialog.show();
				}
			}
		}

		public final void onLoadResource(WebView paramWebView, String paramString)
		{
		}

		public final void onPageFinished(WebView view, String url)
		{
			Website_1598165398_9e097bb9dc.this.pageLoading = false;
			if (Website_1598165398_9e097bb9dc.this.refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Website_1598165398_9e097bb9dc.this.refreshMenuItem);
			}
			// Cookies are flushed once each page finishes so they persist across restarts.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history on about:blank keeps the back key from returning to the blank error
			// page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is excluded so lastUrl keeps pointing at the real page for refresh and
			// retry.
			if (!url.equals("about:blank"))
				Website_1598165398_9e097bb9dc.this.lastUrl = url;
			Website_1598165398_9e097bb9dc.this.pageLoading = true;
			Website_1598165398_9e097bb9dc.this.startRefreshing();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showLoadErrorDialog(view, failingUrl);
		}

		/**
		 * Returning true reports the crash as handled; the destroyed view is nulled, which is why
		 * other methods check webView for null before use.
		 */
		public final boolean onRenderProcessGone(WebView paramWebView, RenderProcessGoneDetail paramRenderProcessGoneDetail) {
			if (Website_1598165398_9e097bb9dc.this.webView != null) {
				Website_1598165398_9e097bb9dc.this.webView.destroy();
				Website_1598165398_9e097bb9dc.this.webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
		{
			return super.shouldInterceptRequest(paramWebView, paramString);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest)
		{
			Uri uri = paramWebResourceRequest.getUrl();
			return handleUrl(paramWebView, uri);
		}

		/**
		 * Null or empty URLs are blocked from loading; otherwise this older callback shares
		 * handleUrl with the request-based one.
		 */
		public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
		{
			if ((paramString != null) && (!paramString.equals(""))) {
				Uri uri = Uri.parse(paramString);
				return handleUrl(paramWebView, uri);
			}
			this.lastLoadedUrl = paramString;
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			Uri uri = request.getUrl();
			showLoadErrorDialog(webView, uri.toString());
		}
	}

	// Calls a WebView method by name; failures are ignored.
	private void invokeWebViewMethod(String name) {
		if (this.webView != null)
		{
			try
			{
				WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
			}
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1598165398_9e097bb9dc_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 marks the owner id as not yet known; onCreate resolves it.
	 */
	int ownerId = -1;
	/**
	 * Both location permissions are always requested together, under request code 1.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	WebView webView;
	/**
	 * URL of the page last started in the WebView, never about:blank; null until the first page
	 * starts.
	 */
	private String lastUrl;
	MenuItem refreshMenuItem;
	private boolean resumed;
	private int lastRequestCode = -1;
	/**
	 * Off by default, which sends sms links to launchExternalIntent and lets unknown schemes fall
	 * through to the WebView.
	 */
	private boolean handleIntentSchemes = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending location answer for geoOrigin; set when a prompt must wait for the user and cleared
	 * once onRequestPermissionsResult replies.
	 */
	private android.webkit.GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
}
