/*
 * Shows an arbitrary URL in an embedded web view with a toolbar, pull-to-refresh and in-page back
 * navigation. onCreate builds the web view in code, configures JavaScript, the user agent, cookies
 * and clients, restores any saved history and then loads the URL from the starting intent. The
 * lifecycle callbacks forward pause, resume, save and destroy to the web view. When opened as a
 * registration browser, finishedRegistration hands login and password back to the caller as the
 * activity result.
 */
package de.jalvivik.monorail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Toolbar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ExtWebActivity extends BasicActivity {
	private MonoWebView webView;
	private boolean isRegistrationBrowser = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        // Set a Toolbar to replace the ActionBar.
        try {
            // A failure is only reported; the later getActionBar call relies on this having set
            // the toolbar.
            setActionBar(toolbar);
        } catch (Exception e) {
            MonoApplication.reportException("setSupportActionBar", e);
        }

        // Created in code rather than inflated, then added to the refresh container and also
        // handed to it through setWebView.
        webView = new MonoWebView(this, null, android.R.attr.webViewStyle);
        SwipeToRefresh swipeToRefresh = (SwipeToRefresh) findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("UiHelper", "REFRESH");
                // Pull-to-refresh reloads whatever page the web view currently shows.
                webView.reload();
            }
        });
        swipeToRefresh.addView(webView);
        swipeToRefresh.setWebView(webView);

        webView.setId(R.id.webView);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        webView.setScrollContainer(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocusFromTouch();

        s.setLoadsImagesAutomatically(true);

        // setup websettings
        s.setJavaScriptEnabled(true);
        s.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
        s.setSupportZoom(false);
        // disable saving login credentials
        s.setSavePassword(false);
        // The tag is added only when missing, so repeated creation never appends the version
        // twice; with version code 42 the agent ends in " Android-App/42".
        String userAgent = s.getUserAgentString();
        if (!userAgent.contains("Android-App/")) {
            userAgent += " Android-App/" + MonoApplication.instance.getVersionCode();
            s.setUserAgentString(userAgent);
        }
        // Compatibility mode lets an HTTPS page load some HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		// allow third party cookies
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new MonoWebViewClient(this, swipeToRefresh));
        // Page console output goes to logcat; returning true marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("ExtWebView", consoleMessage.sourceId() + " line " + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                return true;
            }
        });

		// Restores the back/forward history saved in onSaveInstanceState.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, including after a restore, and the intent's URL is then
			// loaded on top of any restored history.
			isRegistrationBrowser = intent.getBooleanExtra("de.jalvivik.monorail.registrationBrowser", false);
			String url = intent.getStringExtra("de.jalvivik.monorail.loadUrl");
			webView.loadUrl(url);
		}

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards pause and resume so the web view can pause and resume its own work with the
		// activity.
		if(webView != null)
			webView.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		if(webView != null)
			webView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(webView != null) {
			try {
				// The view is detached from its parent before destroy; each step swallows its own
				// exception, so one failure does not skip the other.
				if (webView.getParent() != null)
					((ViewGroup)webView.getParent()).removeView(webView);
				webView.removeAllViews();
			} catch (Exception e) {}

			try {
				webView.destroy();
			} catch (Exception e) {}
		}
		// Nulled so later callbacks see no web view; every use of it in this activity checks for
		// null.
		webView = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLowMemory() {
		// really free memory
		debug("onLowMemory");
		super.onLowMemory();
		if (webView != null) {
			// Frees web view memory and clears its in-memory cache, keeping files on disk because
			// the argument is false.
			webView.freeMemory();
			webView.clearCache(false);
		}
		System.gc();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
	    int id = mi.getItemId();
	    if(id == android.R.id.home) {
		    finish();
		    return true;
	    }

	    return super.onOptionsItemSelected(mi);
    }

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back first walks the page history and leaves the activity only when there is nothing to
		// go back to.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(webView != null)
			webView.saveState(outState);
	}

	/**
	 * Returns the new credentials to the starting activity through the result intent and closes
	 * this screen.
	 */
	void finishedRegistration(String login, String password) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("de.jalvivik.monorail.login", login);
		resultIntent.putExtra("de.jalvivik.monorail.password", password);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	boolean isRegistrationBrowser() {
		return isRegistrationBrowser;
	}
}
