package de.jalvivik.monorail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import de.jalvivik.RecordingWebView;
import de.jalvivik.TestSupport;
import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.HttpClient;
import de.jalvivik.monorail.chat.ChatService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.SiteServer;

/**
 * Test helper: drives the app as its user and its bundled page do, against the stand-in
 * server in stubs/.
 */
final class App {
	static final String WEB_APP_URL = MonoApplication.BASE_URL + "/loggedin/android";
	/**
	 * Kept so that reset can destroy every service and main screen a test built.
	 */
	private static final List<ServiceController<ChatService>> services = new ArrayList<>();
	private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

	private App() {
	}

	static SiteServer server() {
		return SiteServer.start();
	}

	static LoginActivity loginScreen() {
		server();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
	}

	/** Types name and password into the login screen and presses the login button. */
	static void typeAndLogin(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.loginField)).setText(name);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.attemptLogin(null);
	}

	/** Logs in from the login screen and opens the main screen it starts, with its web app. */
	static MainActivity login(String name, String password) {
		LoginActivity login = loginScreen();
		typeAndLogin(login, name, password);
		TestSupport.waitFor("MainActivity started", () -> shadowOf(login).peekNextStartedActivity() != null);
		return startMain(shadowOf(login).getNextStartedActivity());
	}

	static MainActivity startMain(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mains.add(c);
		MainActivity main = c.get();
		loadWebApp(main);
		return main;
	}

	static MonoWebView webView(MainActivity main) {
		return main.findViewById(R.id.webView);
	}

	/** What the WebView does when the bundled page has loaded and its script starts. */
	static void loadWebApp(MainActivity main) {
		MonoWebView web = webView(main);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(WEB_APP_URL));
		// Reports the page as loaded directly; the three prompts then follow in the order the
		// page's script makes them.
		shadowOf(web).getWebViewClient().onPageFinished(web, WEB_APP_URL);
		prompt(main, "beforeAppLaunch", "{}");
		prompt(main, "updateScreenSize", "{\"width\":360,\"height\":640}");
		prompt(main, "afterAppLaunch", "-");
	}

	/** A call of the page: prompt(arg, "mono:" + method); returns the prompt's value. */
	static String prompt(MainActivity main, String method, String arg) {
		MonoWebView web = webView(main);
		final String[] value = {null};
		// The receiver does nothing: confirm is overridden to keep the value the app answers with.
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
			}
		}) {
			@Override
			public void confirm(String v) {
				value[0] = v;
			}
		};
		// The method name travels in the prompt's default value, the argument in its message.
		shadowOf(web).getWebChromeClient().onJsPrompt(web, WEB_APP_URL, arg, "mono:" + method, result);
		return value[0];
	}

	/** The scripts the app has run in the page since the last call. */
	static List<String> takeScripts() {
		// Copies first, then removes the copied ones, so scripts added in between stay for the
		// next call.
		List<String> l = new ArrayList<>(RecordingWebView.scripts);
		RecordingWebView.scripts.removeAll(l);
		return l;
	}

	/** Waits for the app to run a script in the page that contains part. */
	static String awaitScript(String part) {
		final String[] found = {null};
		TestSupport.waitFor("a script with " + part, () -> {
			for (String s : RecordingWebView.scripts) {
				if (s.contains(part)) {
					found[0] = s;
					// Removes only the found script, so a later wait for the same part needs a new
					// one.
					RecordingWebView.scripts.remove(s);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Creates the chat service the app asked to start, as the system does. */
	static ChatService startChatService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Skips other services started before it.
		while (intent != null && !ChatService.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertTrue("the chat service was started", intent != null);
		// Started with flags 0 and start id 1.
		ServiceController<ChatService> c = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1);
		services.add(c);
		return c.get();
	}

	/** Lets running requests answer now: later they would answer into the next test. */
	private static void awaitRequests() {
		try {
			Field f = HttpClient.class.getDeclaredField("threadPool");
			f.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(MonoApplication.httpClient());
			// Waits until no request runs or waits in the pool, then idles the looper, so the
			// callbacks they posted run now.
			TestSupport.waitFor("the requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends what a test left running in the app's static state, and starts the stand-in anew. */
	static void reset() {
		for (ServiceController<ChatService> c : services) {
			try {
				// A test may have destroyed the service already.
				c.destroy();
			} catch (RuntimeException alreadyGone) {
			}
		}
		services.clear();
		for (ActivityController<MainActivity> c : mains) {
			// Through the lifecycle in order, so the screens end before their requests are
			// awaited.
			c.pause().stop().destroy();
		}
		mains.clear();
		// Screens are gone first, so no new request starts while waiting.
		awaitRequests();
		if (MonoApplication.instance != null) {
			MonoApplication.instance.setUserInfo(null);
		}
		MainActivity.URL_AFTER_START = null;
		MainActivity.JS_PATCH = null;
		RecordingWebView.scripts.clear();
		try {
			// Screens, parts and menus a test left behind would get the next test's events, and
			// the chat service keeps its dialogs statically across its restarts.
			for (String name : new String[] {"subscriptionsByType", "subscriptionsBySubscriber"}) {
				Field f = EventBus.class.getDeclaredField(name);
				f.setAccessible(true);
				synchronized (EventBus.instance) {
					((Map<?, ?>) f.get(EventBus.instance)).clear();
				}
			}
			Field dialogs = ChatService.class.getDeclaredField("dialogData");
			dialogs.setAccessible(true);
			// Cleared while holding the map's own lock.
			synchronized (dialogs.get(null)) {
				((Map<?, ?>) dialogs.get(null)).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (SiteServer.get() != null) {
			SiteServer.get().reset();
		}
		// After the server reset, so a new MonoApplication in the next test finds ACRA unset.
		forgetAcra();
	}

	/**
	 * ACRA keeps the first application of the JVM, while Robolectric makes one a test: forget it
	 * (and its handler for uncaught exceptions), so the next test's MonoApplication starts ACRA
	 * anew, as a new process would.
	 */
	static void forgetAcra() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			Field app = ACRA.class.getDeclaredField("mApplication");
			app.setAccessible(true);
			app.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
