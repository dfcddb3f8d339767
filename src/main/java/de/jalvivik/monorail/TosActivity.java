package de.jalvivik.monorail;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

/**
 * Shows the terms of service before registration. Accepting opens the registration form, whose
 * login and password are handed back to LoginActivity with RESULT_OK; declining or going back
 * finishes without a result.
 */
public final class TosActivity extends BasicActivity {

	private static final int REGISTER = 1;

	private MonoWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			// On failure getActionBar may return null, which is checked below.
			setActionBar(toolbar);
		} catch (Exception e) {
			MonoApplication.reportException("setSupportActionBar", e);
		}

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setSubtitle(R.string.title_tos);
		}

		// MonoWebViewClient hands every link of this activity to the OS, so only this one page is
		// ever shown here.
		webView = (MonoWebView) findViewById(R.id.webView);
		webView.setWebViewClient(new MonoWebViewClient(this));
		// Loads the page fresh when there is no saved state or restoreState returns null.
		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
			webView.loadUrl(MonoApplication.BASE_URL + "/help/tos");

		findViewById(R.id.tosAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The registration result comes back to onActivityResult under REGISTER.
				startActivityForResult(new Intent(TosActivity.this, RegistrationActivity.class),
						REGISTER);
			}
		});
		findViewById(R.id.tosDecline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * A completed registration is passed on to LoginActivity, which then logs in. A cancelled one
	 * leaves the terms on screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REGISTER && resultCode == RESULT_OK && data != null) {
			// The registration data, with login and password, is passed on unchanged.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the page history so that onCreate can restore it after a recreation.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		// Calls super first, which unregisters from the event bus and closes any progress dialog.
		super.onDestroy();
		if (webView != null) {
			try {
				// The WebView is taken out of its parent before destroy.
				if (webView.getParent() != null)
					((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
			} catch (Exception e) {
				// ignore
			}
		}
		webView = null;
	}
}
