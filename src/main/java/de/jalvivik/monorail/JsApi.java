/*
 * Receives named calls from the web app's JavaScript side and forwards each one to MainActivity or
 * to its history manager, dispatcher or UI helper. Most methods return null. beforeAppLaunch
 * returns a script that sets the app version, server address and debug flag, and startPayment and
 * prepareSubmit return their helpers' results.
 */
package de.jalvivik.monorail;

import android.util.Log;

import de.jalvivik.http.HttpClient;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;

final class JsApi {

	private final MainActivity activity;

	JsApi(MainActivity activity) {
		this.activity = activity;
	}

	public String beforeAppLaunch(JSONObject json) {
		activity.onWebAppLoadFinished(null);
		return "window.appVersion={build:" + MonoApplication.instance.getVersionCode() + "};" +
				"Config.server=" + JSONValue.quote(MonoApplication.BASE_URL) + ";" +
				"Config.debug=false;";
	}

	public String afterAppLaunch() {
		activity.afterAppLaunch();
		return null;
	}

	public String hideLoadingDialog() {
		activity.webLoadFinished();
		return null;
	}

	public String logout() {
		activity.logout();
		return null;
	}

	public String goBack() {
		activity.onBackPressed();
		return null;
	}

	public String startDialog(String dialog) {
		activity.startDialog(dialog);
		return null;
	}

	public String joinChatroom(String room) {
		activity.joinRoom(room, room);
		return null;
	}

	public String flash(String msg) {
		activity.toast(msg);
		return null;
	}

	public String showKeyboard() {
		activity.showKeyboard(activity.webView);
		return null;
	}

	public String dispatch(JSONObject params) {
		// The method name is upper-cased to match the enum constants, so "get" works.
		HttpClient.HttpMethod method = HttpClient.HttpMethod.valueOf(params.getString("method").toUpperCase());
		// The scroll offset is stored on the current web entry before dispatching, so it belongs
		// to the page being left. A replaceHistory value of 1 asks to replace the newest entry.
		if (params.has("scrollTop")) {
			activity.historyManager().currentWebEntry().scrollPosition = params
					.optInt("scrollTop", 0);
		}
		activity.mainDispatcher().internalDispatch(method, params.getString("url"),
				params.getString("data"), params
						.optInt("replaceHistory", 0) == 1 ? MainDispatcher.HISTORY_REPLACE_LAST : 0);
		return null;
	}

	public String savePageState(JSONObject params) {
		// An id of 0, or an id no longer in the history, is ignored.
		long historyId = params.optLong("historyId", 0L);
		if (historyId != 0) {
			HistoryManager.WebEntry webEntry = activity.historyManager().findWebEntry(historyId);
			if (webEntry != null) {
				webEntry.scrollPosition = params.optInt("scrollTop", 0);
				Log.d("JsApi", "Saving scroll position " + webEntry.scrollPosition);
				webEntry.cachedForm = params.optString("form", null);
			}
		}
		return null;
	}

	public String uncache(String url) {
		activity.historyManager().uncache(url);
		return null;
	}

	public String refreshSession() {
		activity.reloginAndRetry();
		return null;
	}

	public String hidePreview() {
		activity.uiHelper().hideOverlayWebView();
		return null;
	}

	public String updateScreenSize(JSONObject dims) {
		activity.mainDispatcher().updateScreenSize(dims.optInt("width", 0), dims.optInt("height", 0));
		return null;
	}

	public String startPayment(JSONObject params) {
		// Returns "1" when the helper reports success, otherwise null.
		return activity.startPaymentHelper(2, params) ? "1" : null;
	}

	public String prepareSubmit() {
		return activity.uiHelper().prepareSubmit();
	}

}
