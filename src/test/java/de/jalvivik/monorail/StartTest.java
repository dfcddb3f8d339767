/*
 * Two Robolectric tests of the first screens: LoginActivity built from a launcher intent, and
 * MainActivity built after MonoApplication.instance has been given a UserInfo. Both only inspect
 * views and the WebView's last loaded URL, and tearDown resets App after each test.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher shows the login screen; with a UserInfo, MainActivity builds its
 * screen and loads the bundled web app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		App.reset();
	}

	@Test
	public void launcherShowsTheLoginScreen() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so the views from its
		// layout exist when they are looked up.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		assertNotNull((AutoCompleteTextView) login.findViewById(R.id.loginField));
		assertNotNull((EditText) login.findViewById(R.id.passwordField));
		String version = ((TextView) login.findViewById(R.id.ls_version)).getText().toString();
		// The pattern accepts any version name but pins the parenthesised part to 57.
		assertTrue(version, version.matches("Version .+ \\(57\\)"));
	}

	@Test
	public void mainActivityBuildsItsScreen() {
		// MainActivity is built directly, without a login, so its user must already be on the
		// application.
		MonoApplication.instance.setUserInfo(new UserInfo("anna", "geheim1", "s", "x", 7000, 1, false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
		assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		assertNotNull(main.getActionBar());
		// the menu button's badge dimmed before any count was set
		Drawable badge = ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon();
		// These calls throw if the toolbar has no navigation icon, which is how a missing badge
		// drawable fails this test.
		badge.setAlpha(128);
		badge.setColorFilter(null);
		MonoWebView web = main.findViewById(R.id.webView);
		// The shadow reports the last URL passed to loadUrl; no page actually loads.
		assertEquals(MonoApplication.BASE_URL + "/loggedin/android", shadowOf(web).getLastLoadedUrl());
	}
}
