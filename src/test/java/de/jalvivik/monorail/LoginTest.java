/*
 * Checks the login path under Robolectric. A correct login reaches MainActivity, passes the
 * credentials to the web app's script and lets the ChatService come ONLINE with a live server
 * session. A wrong password only shows the server's message and starts no activity.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import de.jalvivik.TestSupport;
import de.jalvivik.monorail.chat.ChatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as README runs it: the launcher's login screen logs in to the stand-in and
 * reaches the main screen with the chat online.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@After
	public void tearDown() {
		App.reset();
	}

	@Test
	public void logsInToTheMainScreenWithTheChatOnline() {
		MainActivity main = App.login("bob", "bobpass1");
		assertEquals("bob", main.getUserInfo().getLogin());
		// awaitScript returns the script sent to the web view that starts with this call, which
		// holds the login.
		String credentials = App.awaitScript("SpinApp.Session.setCredentials(");
		assertTrue(credentials, credentials.contains("\"bob\""));

		ChatService chat = App.startChatService();
		TestSupport.waitFor("chat online", () -> chat.getState() == ChatService.State.ONLINE);
		// The session id held by the app must match a live session on the server.
		assertTrue(App.server().sessions.get(main.getUserInfo().getSessionId()).alive);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		LoginActivity login = App.loginScreen();
		App.typeAndLogin(login, "bob", "falsch");
		TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Passwort"));
		// With no activity started and no user info, the failed login leaves the login screen as
		// it was.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(login.getUserInfo());
	}
}
