package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.jalvivik.TestSupport;
import de.jalvivik.widget.CustomViewSwitcher;
import de.jalvivik.wizard.Wizard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Accounts from the login screen: registering through the terms and the wizard, the warning
 * about a chat connection on another device, remembered names and passwords.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private LoginActivity login;
	private Intent tosIntent, regIntent;
	private TosActivity tos;
	private RegistrationActivity reg;
	private ActivityController<RegistrationActivity> regController;
	/**
	 * A second chat connection for an account; closed after each test before the app is reset.
	 */
	private ChatPeer otherDevice;

	@After
	public void tearDown() throws Exception {
		if (otherDevice != null)
			otherDevice.close();
		App.reset();
		App.server().reset();
	}

	@Test
	public void registeringEndsLoggedInAsTheNewAccount() {
		openWizard();
		next("E-Mail-Adresse", "neu@example.org");
		next("Passwort", "geheim12");
		step().findViewById(R.id.genderFemale).performClick();
		next("Geschlecht", null);
		// the picked birthdate stays when the phone is turned
		((DatePicker) step().findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
		// recreate builds a new activity, so reg must point to it; the wizard must bring back the
		// step and the picked date.
		reg = regController.recreate().get();
		next("Geburtsdatum", null);
		next("Spitzname", "Neuling");
		MainActivity main = finishRegistration();
		assertEquals("Neuling", main.getUserInfo().getLogin());
		assertEquals("neu@example.org", App.server().account("Neuling").email);
		assertEquals("19900517", App.server().account("Neuling").birthday);
	}

	@Test
	public void aTakenNicknameShowsTheServersMessageAndItsOptions() throws Exception {
		openWizard();
		fillWizard("bobby@example.org", "geheim12", "bob");
		// The server refuses the nickname: the wizard goes back to that step with its message and
		// a list of names to take instead.
		TestSupport.waitFor("the server's message", () -> error().getVisibility() == View.VISIBLE);
		assertEquals("Spitzname", title());
		assertTrue(error().getText().toString(), error().getText().toString().contains("bob ist leider schon vergeben"));
		ListView options = step().findViewById(R.id.errorList);
		assertEquals(View.VISIBLE, options.getVisibility());
		assertEquals("bob_", options.getAdapter().getItem(0));
		// a message of nothing but options
		Field wizard = RegistrationActivity.class.getDeclaredField("wizard");
		wizard.setAccessible(true);
		((Wizard) wizard.get(reg)).setErrorsAndWarnings(Map.<String, Object>of("name", "#OPTIONS:bob_#bob2#"), Map.of());
		assertEquals("bob2", options.getAdapter().getItem(1));

		// Taking a name puts it into the field; next sends it again.
		options.performItemClick(null, 0, 0);
		assertEquals("bob_", input().getText().toString());
		step().findViewById(R.id.nextButton).performClick();
		assertEquals("bob_", finishRegistration().getUserInfo().getLogin());
	}

	@Test
	public void aWarningOnAnEarlierStepIsShownThereAndGoingOnConfirmsIt() {
		openWizard();
		fillWizard("alice@example.org", "geheim12", "Zweitkonto");
		TestSupport.waitFor("the server's warning", () -> error().getVisibility() == View.VISIBLE);
		// The warning is shown on the e-mail step, not the last one. Pressing next there again
		// confirms it and registration goes on.
		assertEquals("E-Mail-Adresse", title());
		assertEquals("Mit dieser Adresse gibt es schon ein Konto. Weiter, um trotzdem ein neues anzulegen.", error().getText().toString());
		step().findViewById(R.id.nextButton).performClick();
		assertEquals("Zweitkonto", finishRegistration().getUserInfo().getLogin());
	}

	@Test
	public void theOtherDeviceWarningLogsInWhenConfirmedAndNotWhenCancelled() throws Exception {
		// Holds a chat connection for the account before it logs in here, which brings up the
		// warning.
		otherDevice = new ChatPeer("bob", "bobpass1");
		login = App.loginScreen();
		App.typeAndLogin(login, "bob", "bobpass1");
		AlertDialog warning = awaitWarning();
		// Cancelling starts nothing, sets no user, closes the progress dialog and keeps the typed
		// name.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(login.getUserInfo());
		assertTrue(login.progressDialog == null || !login.progressDialog.isShowing());
		assertEquals("bob", ((EditText) login.findViewById(R.id.loginField)).getText().toString());

		// A new attempt asks again; confirming opens the main screen.
		login.attemptLogin(null);
		awaitWarning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("bob", awaitMain().getUserInfo().getLogin());
	}

	@Test
	public void aRememberedAccountIsOfferedAndFilledInUntilItIsForgotten() {
		loginAndLeave("alice", "alice123", true);
		loginAndLeave("bob", "bobpass1", true);
		login = App.loginScreen();
		final AutoCompleteTextView name = login.findViewById(R.id.loginField);
		EditText password = login.findViewById(R.id.passwordField);
		// The last remembered account is filled in.
		assertEquals("bob", name.getText().toString());
		assertEquals("bobpass1", password.getText().toString());

		// typing offers the matching remembered name; taking it fills its password
		name.requestFocus();
		name.setText("a");
		TestSupport.waitFor("alice offered", () -> offered(name).equals(List.of("alice")));
		name.setText("alice "); // keyboards add a space after a word
		// Its password is filled in when focus leaves the name field.
		password.requestFocus();
		assertEquals("alice123", password.getText().toString());

		// unchecking "remember" forgets the account
		loginAndLeave("alice", "alice123", false);
		login = App.loginScreen();
		AutoCompleteTextView after = login.findViewById(R.id.loginField);
		EditText pwAfter = login.findViewById(R.id.passwordField);
		assertFalse(((CheckBox) login.findViewById(R.id.rememberCreds)).isChecked());
		// After forgetting, the field starts empty and only the other remembered name is offered.
		assertEquals("", after.getText().toString());
		assertEquals(List.of("bob"), offered(after));
		after.requestFocus();
		after.setText("alice");
		pwAfter.requestFocus();
		assertEquals("", pwAfter.getText().toString());
	}

	// ---- registration: the login screen's button, the terms, the wizard

	private void openWizard() {
		login = App.loginScreen();
		button(login.getWindow().getDecorView(), login.getString(R.string.button_register)).performClick();
		// Login and terms start the next screen for a result; finishRegistration passes the
		// results back by hand.
		tosIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		tos = Robolectric.buildActivity(TosActivity.class, tosIntent).setup().get();
		assertEquals(MonoApplication.BASE_URL + "/help/tos", shadowOf((MonoWebView) tos.findViewById(R.id.webView)).getLastLoadedUrl());
		tos.findViewById(R.id.tosAccept).performClick();
		regIntent = shadowOf(tos).getNextStartedActivityForResult().intent;
		regController = Robolectric.buildActivity(RegistrationActivity.class, regIntent).setup();
		reg = regController.get();
	}

	private void fillWizard(String email, String password, String nickname) {
		next("E-Mail-Adresse", email);
		next("Passwort", password);
		step().findViewById(R.id.genderFemale).performClick();
		next("Geschlecht", null);
		next("Geburtsdatum", null); // the picker starts 20 years back
		next("Spitzname", nickname);
	}

	/** Types text into the shown step's field (null: leaves it) and presses next. */
	private void next(String title, String text) {
		assertEquals(title, title());
		if (text != null)
			input().setText(text);
		step().findViewById(R.id.nextButton).performClick();
		// Lets posted UI changes finish before the next step's title is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the wizard's result and hands it back as the system does, up to the main screen. */
	private MainActivity finishRegistration() {
		TestSupport.waitFor("the registration's result", () -> reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// Results go back along the chain, wizard to terms to login; the terms screen finishes on
		// the wizard's result.
		shadowOf(tos).receiveResult(regIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(tos.isFinishing());
		shadowOf(login).receiveResult(tosIntent, shadowOf(tos).getResultCode(), shadowOf(tos).getResultIntent());
		return awaitMain();
	}

	private View step() {
		return ((CustomViewSwitcher) reg.findViewById(R.id.inputSwitcher)).getCurrentView();
	}

	private String title() {
		return ((TextView) step().findViewById(R.id.title)).getText().toString();
	}

	private TextView error() {
		return step().findViewById(R.id.error);
	}

	private EditText input() {
		// The first EditText of the shown step, found depth first.
		return (EditText) find(step(), EditText.class, null);
	}

	private static Button button(View root, String text) {
		return (Button) find(root, Button.class, text);
	}

	private static View find(View v, Class<?> type, String text) {
		// Text is compared only when given, and then type must be a kind of TextView.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	// ---- login

	private MainActivity awaitMain() {
		Intent[] main = {null};
		TestSupport.waitFor("MainActivity started", () -> {
			// Takes every started activity and keeps the last main screen; other intents are
			// skipped.
			for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
				if (MainActivity.class.getName().equals(i.getComponent().getClassName()))
					main[0] = i;
			}
			return main[0] != null;
		});
		return App.startMain(main[0]);
	}

	private AlertDialog awaitWarning() {
		// The latest dialog may still be another one, or not showing yet.
		TestSupport.waitFor("the warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = d.findViewById(android.R.id.message);
		assertTrue(message.getText().toString(), message.getText().toString().contains("anderen Gerät"));
		return d;
	}

	private void loginAndLeave(String name, String password, boolean remember) {
		login = App.loginScreen();
		CheckBox box = login.findViewById(R.id.rememberCreds);
		// A click toggles the box, so it happens only when the state differs.
		if (box.isChecked() != remember)
			box.performClick();
		App.typeAndLogin(login, name, password);
		// Peek leaves the intent: the main screen is not built here. reset then lets the login's
		// requests finish.
		TestSupport.waitFor("MainActivity started", () -> shadowOf(login).peekNextStartedActivity() != null);
		App.reset();
	}

	private static List<String> offered(AutoCompleteTextView name) {
		List<String> l = new ArrayList<>();
		ListAdapter a = name.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			l.add((String) a.getItem(i));
		// Sorted, so the comparison does not hang on the adapter's order.
		l.sort(null);
		return l;
	}
}
