/*
 * Exercises MainActivity's page flow. Side-menu taps and mono:dispatch prompts reach the
 * SiteServer, and each displayed page is checked in the renderPage script the activity sends to
 * its web view. App.takeScripts clears earlier scripts before an action, so page and awaitScript
 * match only what that action produced. The tests cover history and back, refused forms, drafts,
 * tabs, confirmations, logout, session renewal, deep links through LinkDispatcherActivity and the
 * login screen's help links in ExtWebActivity.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import de.jalvivik.TestSupport;
import de.jalvivik.http.StringResponseHandler;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.SiteServer;

/**
 * The main screen: the bundled web app fed with site pages, the side menu, links, forms, history,
 * refresh, logout, session renewal, deep links and the login screen's help pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private static final String SITE = MonoApplication.BASE_URL;

	/** A user who has learnt the side menu: it is not opened at the start. */
	@Before
	public void setUp() {
		// commit writes synchronously, so the flag is stored before the activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("spin.de.Main", 0).edit().putBoolean("menu_learnt", true).commit();
	}

	@After
	public void tearDown() {
		App.reset();
		// The server is reset after App, so every test meets the same accounts, sessions and
		// drafts.
		App.server().reset();
	}

	private static void menu(MainActivity main, String tag) {
		// Earlier scripts are cleared so the next page check sees only the result of this tap.
		App.takeScripts();
		main.findViewById(R.id.sidenav).findViewWithTag(tag).performClick();
	}

	/** The page's link or form: mono:dispatch as bundle.html sends it. */
	private static void dispatch(MainActivity main, String method, String url, String data) {
		App.takeScripts();
		// The JSON is built by concatenation without escaping, so method, url and data must
		// contain no quotes or backslashes.
		App.prompt(main, "dispatch", "{\"method\":\"" + method + "\",\"url\":\"" + url + "\",\"data\":\"" + data + "\",\"scrollTop\":0}");
	}

	private static String page(String path) {
		String s = App.awaitScript("AppInterface.renderPage(");
		// The path is matched as the quoted JSON string following "}, ", which ties it to the path
		// argument of renderPage rather than to text in the page.
		assertTrue(s, s.contains("}, " + JSONValue.quote(path) + ", "));
		return s;
	}

	private static Intent started(Class<?> c) {
		Intent[] found = {null};
		TestSupport.waitFor(c.getSimpleName() + " started", () -> {
			// Started activities are drained in order. Entries of other classes are dropped, so
			// later calls no longer see them.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
					return true;
				}
			return false;
		});
		return found[0];
	}

	private static String fetch(String url) {
		String[] body = {null};
		// The request is asynchronous. Only onSuccess fills body, and the wait below ends once it
		// has.
		MonoApplication.httpClient().get(url, new StringResponseHandler() {
			@Override
			public void onSuccess(String content) {
				body[0] = content;
			}
		});
		TestSupport.waitFor(url, () -> body[0] != null);
		return body[0];
	}

	@Test
	public void startMenuLinksFormsDraftsHistoryAndRefresh() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		SiteServer server = App.server();
		String credentials = App.awaitScript("SpinApp.Session.setCredentials(");
		// The credentials script carries both the login and the current session id.
		assertTrue(credentials, credentials.contains("\"bob\"") && credentials.contains(main.getUserInfo().getSessionId()));
		// the start page /home is the native news stream
		App.awaitScript("AppInterface.renderEmptyPage(" + JSONValue.quote("/home") + ")");
		PartHome home = (PartHome) main.uiHelper().activePart();
		TestSupport.waitFor("the stream", () -> home.adapter != null && home.adapter.getCount() > 0);

		menu(main, "profile");
		assertTrue(page("/hp/bob/").contains("\"title\":\"bob\""));
		dispatch(main, "GET", SITE + "/hp/alice/", "");
		assertTrue(page("/hp/alice/").contains("\"title\":\"alice\""));
		dispatch(main, "GET", SITE + "/hp/carla/", "");
		page("/hp/carla/");
		// A page the site does not have shows the not-found toast and adds no history entry. Back
		// then returns to the page before the last one shown.
		dispatch(main, "GET", SITE + "/hp/niemand/", "");
		TestSupport.waitFor("not found", () -> main.getString(R.string.error_not_found).equals(ShadowToast.getTextOfLatestToast()));
		main.onBackPressed();
		assertTrue(page("/hp/alice/").contains("\"title\":\"alice\""));
		// The web app's goBack prompt steps back once more, to the first profile.
		App.prompt(main, "goBack", "-");
		page("/hp/bob/");
		// Server accounts are changed under the server's lock, as everywhere in these tests.
		synchronized (server) {
			server.account("bob").vip = true;
		}
		// The refresh loads the page anew, so the VIP flag set just before now shows up.
		main.uiHelper().onRefresh();
		assertTrue(page("/hp/bob/").contains("(VIP)"));

		menu(main, "settings");
		page("/profile/");
		// prepareSubmit comes before the form is dispatched, as the page does when submitting.
		App.prompt(main, "prepareSubmit", "-");
		// a refused form comes again with what was typed
		dispatch(main, "POST", SITE + "/profile/", "email=bob%40kaputt&joinmsgs=y&mark=");
		// The typed address comes back escaped inside the script's JSON, with the server's error
		// as a toast.
		assertTrue(page("/profile/").contains("value=\\\"bob@kaputt\\\""));
		assertEquals("Bitte gib eine gültige E-Mail-Adresse an.", ShadowToast.getTextOfLatestToast());
		dispatch(main, "POST", SITE + "/profile/", "email=bob%40neu.example&joinmsgs=y&mark=");
		page("/profile/");
		assertEquals("bob@neu.example", server.account("bob").email);
		assertEquals("Deine Einstellungen sind gespeichert.", ShadowToast.getTextOfLatestToast());

		menu(main, "blog");
		page("/blog/entry-edit");
		((EditText) main.findViewById(R.id.webEditText)).setText("Mein Entwurf");
		menu(main, "news");
		// Leaving the editor for another menu entry stores the typed text as a draft on the
		// server. Opening the editor again shows it.
		TestSupport.waitFor("the draft stored", () -> "Mein Entwurf".equals(server.drafts.get("bob/3/0")));
		menu(main, "blog");
		assertTrue(page("/blog/entry-edit").contains("Mein Entwurf"));

		// a page's tabs do not stay over a native screen
		menu(main, "mail");
		page("/mail/");
		View tabs = main.findViewById(R.id.tabLayout);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		// tabs with fewer labels than addresses: only the labelled ones
		App.takeScripts();
		main.mainDispatcher().display((JSONObject) JSONValue.parseWithException("{\"title\":\"Post\",\"content\":\"\",\"tabs\":"
				+ "{\"labels\":[\"Eingang\"],\"urls\":[\"/mail/\",\"/mail/?box=out\"]}}"), "/mail/");
		page("/mail/");
		// One label and two addresses give one tab.
		assertEquals(1, ((TabLayout) tabs).getTabCount());
		menu(main, "friends");
		TestSupport.waitFor("the friends list", () -> main.uiHelper().activePart() instanceof PartFriends);
		// Switching to the native friends Part hides the page's tabs.
		assertEquals(View.GONE, tabs.getVisibility());
	}

	@Test
	public void aConfirmationLeftWithBackRunsItsCancelActionOnce() {
		MainActivity main = App.login("bob", "bobpass1");
		List<String> actions = new ArrayList<>();
		Utils.showConfirmation(main, "Wirklich löschen?", (Runnable) () -> actions.add("ok"), (Runnable) () -> actions.add("cancel"));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The back key is sent as a down event and an up event, as a device delivers it.
		confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		// Back runs the cancel action exactly once and never the confirm action.
		assertEquals(List.of("cancel"), actions);
	}

	@Test
	public void logoutFromTheMenuEndsTheSession() {
		MainActivity main = App.login("bob", "bobpass1");
		String session = main.getUserInfo().getSessionId();
		// The web view's cookie store holds the session before logout and no longer holds it
		// after.
		assertTrue(CookieManager.getInstance().getCookie("https://chatsite.example").contains("session1=" + session));
		menu(main, "logout");
		App.awaitScript("SpinApp.Session.logout()");
		started(LoginActivity.class);
		assertFalse(App.server().sessions.get(session).alive);
		String cookies = CookieManager.getInstance().getCookie("https://chatsite.example");
		assertFalse(cookies, cookies != null && cookies.contains("session1=" + session));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anExpiredSessionLogsInAgainAndRepeatsTheRequest() {
		MainActivity main = App.login("bob", "bobpass1");
		String old = main.getUserInfo().getSessionId();
		// The server drops the session, and the next page load logs in again and repeats the
		// request with a new session id.
		App.server().expireSession(old);
		menu(main, "profile");
		assertTrue(page("/hp/bob/").contains("\"title\":\"bob\""));
		String renewed = main.getUserInfo().getSessionId();
		assertNotEquals(old, renewed);
		assertTrue(App.server().sessions.get(renewed).alive);

		// a login that no longer works ends on the login screen
		synchronized (App.server()) {
			App.server().account("bob").password = "geaendert";
		}
		// With the password changed on the server, renewal fails and the app ends on the login
		// screen.
		App.server().expireSession(renewed);
		menu(main, "settings");
		started(LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void deepLinksAndNotificationsOpenTheirPage() {
		Intent note = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.setAction(MonoApplication.ACTION_FROM_NOTIFICATION).putExtra(MonoApplication.EXTRA_URL_AFTER_START, "/mail/");
		// A notification intent without a logged-in user leads to the login screen first.
		Robolectric.buildActivity(MainActivity.class, note).setup();
		started(LoginActivity.class);

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/hp/bob/"));
		App.server();
		Robolectric.buildActivity(LinkDispatcherActivity.class, view).setup();
		// The login screen is built from the intent that the link dispatcher started. After login,
		// the page from the deep link is shown.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
		App.typeAndLogin(login, "bob", "bobpass1");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
		MainActivity main = c.get();
		App.loadWebApp(main);
		page("/hp/bob/");

		Robolectric.buildActivity(LinkDispatcherActivity.class, new Intent(view).setData(Uri.parse(SITE + "/hp/alice/"))).setup();
		App.takeScripts();
		// pause, newIntent and resume deliver the intent to the running MainActivity, as the
		// system does for an activity that is already open.
		c.pause().newIntent(started(MainActivity.class)).resume();
		page("/hp/alice/");

		// a link the site redirects starts the history anew as well
		Robolectric.buildActivity(LinkDispatcherActivity.class, new Intent(view).setData(Uri.parse(SITE + "/hp/carla"))).setup();
		App.takeScripts();
		c.pause().newIntent(started(MainActivity.class)).resume();
		// The link without a trailing slash is shown as the page with one, and history holds
		// nothing to go back to.
		page("/hp/carla/");
		assertFalse(main.historyManager().canGoBack());

		App.takeScripts();
		c.pause().newIntent(new Intent(main, MainActivity.class).setAction(MonoApplication.ACTION_FROM_NOTIFICATION)
				.putExtra(MonoApplication.EXTRA_URL_AFTER_START, "/mail/")).resume();
		// A notification intent for the running activity opens the page given in its extra.
		page("/mail/");
	}

	@Test
	public void loginHelpLinksOpenTheSitesPagesInTheAppBrowser() {
		LoginActivity login = App.loginScreen();
		((EditText) login.findViewById(R.id.loginField)).setText("bob");
		Runnable[] links = {() -> login.openImprint(null), () -> login.openPrivacyPolicy(null), () -> login.openResendForm(null)};
		String[] expect = {"Impressum", "Datenschutz", "<b>bob</b>"};
		for (int i = 0; i < links.length; i++) {
			links[i].run();
			// Each help link starts an ExtWebActivity, whose web view loads a page on the mobile
			// host. The body is fetched separately to check its text.
			ExtWebActivity web = Robolectric.buildActivity(ExtWebActivity.class, started(ExtWebActivity.class)).setup().get();
			MonoWebView view = web.findViewById(R.id.webView);
			String url = shadowOf(view).getLastLoadedUrl();
			assertTrue(url, url.startsWith("https://mobile.chatsite.example/"));
			String body = fetch(url);
			assertTrue(body, body.contains(expect[i]));
			// own links stay in the app browser
			assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://mobile.chatsite.example/help/1029"));
		}
	}
}
