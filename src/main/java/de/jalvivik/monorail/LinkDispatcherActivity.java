package de.jalvivik.monorail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives intercepted links and decides, depending on the actual link, which activity has to be
 * started or whether the request has to be passed on to some other app.
 */

public class LinkDispatcherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		dispatchIntent(intent);
		// Runs even when dispatchIntent returns early, so this activity never stays on screen or
		// in the back stack.
		finish();
	}

	private void dispatchIntent(Intent intent) {

		// Analyze input
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		String scheme = uri.getScheme().toLowerCase();
		String host = uri.getHost().toLowerCase();
		String path = uri.getPath();

		// Only http and https links are handled; any other scheme is dropped without starting
		// anything.
		if ((!"http".equals(scheme)) && (!"https".equals(scheme))) {
			return;
		}

		if (!MonoApplication.isOwnDomain(host)) {
			return;
		}

		if (MonoApplication.instance.getUserInfo() == null) {
			if (path.startsWith("/verify/")) {
				// Verification links are handed to the OS instead of
				// showing our login screen.
				Utils.dispatchToOS(this, uri);
			} else {
				// Not signed in, so we need to login first...
				Intent loginIntent = new Intent(this, LoginActivity.class);
				// LoginActivity uses this extra as the target after login when its response
				// carries no "url" of its own.
				loginIntent.putExtra(MonoApplication.EXTRA_URL_AFTER_START,
						uri.toString());
				startActivity(loginIntent);
			}
		} else {
			// Open our own app
			Intent newIntent = new Intent(this, MainActivity.class);
			// The target URL is handed over in a static field, not in the intent.
			MainActivity.URL_AFTER_START = uri.toString();
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
		}
	}
}
