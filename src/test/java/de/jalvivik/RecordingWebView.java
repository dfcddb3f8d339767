package de.jalvivik;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow: keeps every script the app evaluates in a WebView, in order (Robolectric's
 * own shadow keeps only the last one). Set for all tests in robolectric.properties.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Copy-on-write, so App.awaitScript can remove an entry while iterating, and scripts added
	 * from other threads don't break a running loop.
	 */
	public static final List<String> scripts = new CopyOnWriteArrayList<>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		// The shadow's own record of the last script stays as it was.
		super.evaluateJavascript(script, callback);
	}
}
