/*
 * Base activity for screens that show one web page. onCreate loads the URL from the "url" intent
 * extra into the layout's web view. The web view client routes page events to protected hooks that
 * subclasses override. A load error swaps the web view for an error view. Its retry button reloads
 * the same URL and posts a one-second task that restores the web view, and showNetworkError
 * cancels that task if the retry fails again. The web view's pause and resume follow the
 * activity's lifecycle.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.ui.MailtimeWebView;
import com.mojing.android.R;

public abstract class BaseWebActivity extends FragmentActivity implements MailtimeWebView.OnBottomReachedListener {

	protected MailtimeWebView webView;
	protected Toolbar toolbar;
	/**
	 * Shown in place of the web view while a load has failed; it holds the retry button.
	 */
	View networkErrorView;
	// Pending task that hides the error view after a retry; cancelled when a new load error arrives.
	private Runnable hideNetworkErrorTask;
	// Optional progress view (R.id.loading_view); null when the layout has none.
	protected View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses may supply their own layout through getLayoutId. It must contain web_view,
		// web_view_toolbar and network_error_view with network_error_retry, because these are used
		// without null checks; only loading_view may be absent.
		setContentView(getLayoutId());

		Intent intent = getIntent();
		final MailtimeWebView browser = (MailtimeWebView) findViewById(R.id.web_view);

		networkErrorView = findViewById(R.id.network_error_view);
		loadingView = findViewById(R.id.loading_view);

		toolbar = (Toolbar) findViewById(R.id.web_view_toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Window.setStatusBarColor exists from API 21, so older devices keep the default status
		// bar colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int statusBarColor = ActivityUtil.darkenColor(getResources().getColor(R.color.mailtime_blue));
			getWindow().setStatusBarColor(statusBarColor);
		}

		WebSettings webSettings = browser.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Each callback forwards to an overridable method of this activity, so subclasses change
		// behaviour without replacing the client.
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				BaseWebActivity.this.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				BaseWebActivity.this.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showNetworkError(failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return BaseWebActivity.this.shouldOverrideUrlLoading(view, url);
			}
		});

		// End-of-page events from the web view arrive at onBottomReached, which does nothing here.
		browser.setListener(this);

		final String targetUrl = intent.getStringExtra("url");

		// Clearing runs before the first load, so the page starts without cached data, cookies or
		// history.
		if (isCacheClearEnabled()) {
			clearWebData(this, browser);
		}

		browser.loadUrl(targetUrl);

		// The field is set only after loading starts; showNetworkError and the lifecycle and back
		// handlers all read this field.
		this.webView = browser;

		networkErrorView.findViewById(R.id.network_error_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retry always reloads the URL from the intent, not the page that failed.
				browser.loadUrl(targetUrl);
				// The error view is hidden one second after a retry unless a new load error
				// arrives first. A new load error shows it again through showNetworkError.
				browser.postDelayed(hideNetworkErrorTask = new Runnable() {
					@Override
					public void run() {
						networkErrorView.setVisibility(View.GONE);
						browser.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
		});
	}

	@Override
	public void onBottomReached() {
		// do nothing
	}

	protected void showNetworkError(String failingUrl) {
		// Cancels a pending hide from an earlier retry, so a retry that fails again leaves the
		// error view visible.
		webView.removeCallbacks(hideNetworkErrorTask);
		webView.setVisibility(View.GONE);
		networkErrorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Subclasses return true to have clearWebData run in onCreate.
	 */
	protected boolean isCacheClearEnabled() {
		return false;
	}

	@SuppressWarnings("deprecation")
	public static void clearWebData(Context context, MailtimeWebView webView) {
		// Clear all the cache
		webView.clearCache(true);

		// Clear the back/forward history
		webView.clearHistory();

		// Below API 22 cookies are cleared through a CookieSyncManager sync session. From API 22
		// removeAllCookies with a null callback is used, followed by flush to persist the removal.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			//noinspection deprecation
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Calls WebView.onResume by reflection; any failure is ignored and the web view is
			// left as it was.
			Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView); // reflexive webView.onResume();
		} catch (Exception exception) {
			// ignore reflection failures
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView); // reflexive webView.onPause();
		} catch (Exception exception) {
			// ignore reflection failures
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the web view's history and closes the activity only when there is
		// nothing to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	protected final void setToolbarTitle(String title) {
		toolbar.setTitle(title);
	}

	protected int getLayoutId() {
		return R.layout.activity_web_view;
	}

	// Page hooks of the WebView client; subclasses override the ones they need.
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {
		onUrlLoading(url);
	}

	protected void onPageFinished(WebView view, String url) {
		onContentLoaded(view);
	}

	/**
	 * The default loads every link in this same web view and returns true, so the link is not
	 * handed to another app.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.logDebug("url = " + url);
		view.loadUrl(url);
		return true;
	}

	protected void onUrlLoading(String url) {
	}

	protected void onContentLoaded(WebView webview) {
	}

}
