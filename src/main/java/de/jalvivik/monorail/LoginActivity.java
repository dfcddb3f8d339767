/*
 * Shows the login form and logs in through MonoApplication, prefilling it from the private
 * "LoginCreds" preferences. Those preferences hold a set of remembered user names, the last user
 * name, one password per lowercase name under "pw-<name>", a "dontremember" flag and a one-time
 * install timestamp. A successful login with remember checked updates these entries; with remember
 * unchecked the name and its password are removed. The activity then either just finishes with
 * RESULT_OK for a caller or starts MainActivity, passing a start URL and JS patch through its
 * static fields. Registration returns new credentials through onActivityResult, which fills the
 * form and logs in at once.
 */
package de.jalvivik.monorail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONObject;
import de.jalvivik.widget.PasswordFontfaceWatcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class LoginActivity extends BasicActivity {

	/**
	 * Request code of the registration flow; onActivityResult reacts only to this code combined
	 * with RESULT_OK.
	 */
	private final static int REGISTER = 1;

	/**
	 * Boolean intent EXTRA: if set, the activity only returns to its caller after a
	 * successful login instead of starting the main activity.
	 */
	static final String EXTRA_RETURN_AFTER_LOGIN = "de.jalvivik.monorail.returnAfterLogin";

	private AutoCompleteTextView loginField;
	private EditText passwordField;
	private CheckBox rememberCreds;
	private SharedPreferences prefs;
	/**
	 * The password last filled in from storage; it lets loadPasswordField tell an auto-filled
	 * password apart from one the user typed.
	 */
	private String lastPasswordSet = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Blocker for the case if the user launches our LoginActivity directly
        // into the back stack (eg. by starting from systems app list)
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a launcher MAIN intent is finished here; other intents into a non-root instance
            // proceed normally.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                    && action.equals(Intent.ACTION_MAIN) ) {
                warn("LoginActivity was not task root");
                finish();
                return;
            }
        }

		UserInfo userInfo = getUserInfo();
		if (userInfo != null && userInfo.getSessionId() != null) {
			// Already logged in
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		// Without a session id, any partial user info is discarded before the form is shown.
		MonoApplication.instance.setUserInfo(null);

		setContentView(R.layout.activity_login);

		loginField = (AutoCompleteTextView) findViewById(R.id.loginField);

		passwordField = (EditText) findViewById(R.id.passwordField);
		PasswordFontfaceWatcher.register(passwordField);
		
		final TextView ls_version = (TextView) findViewById(R.id.ls_version);
		ls_version.setText("Version " + MonoApplication.instance.getVersionName()
				+ " (" + MonoApplication.instance.getVersionCode() + ")");
		
		prefs = getSharedPreferences("LoginCreds", MODE_PRIVATE);

		// The timestamp is written only when absent, so it keeps the first launch's time; the US
		// locale yields ASCII digits.
		if (prefs.getString("install", null) == null) {
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
					.format(new Date());
			prefs.edit().putString("install", timeStamp).apply();
		}

		Set<String> nameSet = Utils.getStringSet(prefs, "usernames");
		String defName = prefs.getString("lastUsername", "");
        String[] nameArray = new String[nameSet.size()];
        nameSet.toArray(nameArray);
        loginField.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, nameArray));
		loginField.setText(defName);
		// Leaving the name field or picking a suggestion looks up a stored password for the chosen
		// name.
		loginField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					loadPasswordField();
				}
			}
		});
		loginField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				loadPasswordField();
			}
		});

		rememberCreds = (CheckBox) findViewById(R.id.rememberCreds);
		// The box starts unchecked only when no last user name exists and the user opted out
		// earlier. For example, after a login with remember unchecked, lastUsername is "" and
		// dontremember is true.
		if (defName.equals("") && prefs.getBoolean("dontremember", false)) {
			rememberCreds.setChecked(false);
		} else {
			rememberCreds.setChecked(true);
			loadPasswordField();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REGISTER) {
			// attemptLogin ignores its View argument, so passing null lets the new credentials log
			// in directly.
			loginField.setText(data.getStringExtra("de.jalvivik.monorail.login"));
			passwordField.setText(data.getStringExtra("de.jalvivik.monorail.password"));
			attemptLogin(null);
		}
	}

	private void loadPasswordField() {
		// The key is built from the trimmed, lowercased name, e.g. " Alice " becomes "pw-alice",
		// matching the key written by updateStoredPassword.
		String accountName = loginField.getText().toString().trim().toLowerCase();
		String stored = prefs.getString("pw-" + accountName, "");
		if (!stored.equals("")) {
			lastPasswordSet = stored;
			passwordField.setText(lastPasswordSet);
			rememberCreds.setChecked(true);
		} else {
			// The field is cleared only if it still holds the auto-filled value, so a password the
			// user typed is kept when switching names.
			if (lastPasswordSet != null
					&& lastPasswordSet.equals(passwordField.getText()
							.toString())) {
				passwordField.setText("");
			}
		}
	}

	private void updateStoredPassword(String accountName, String password) {

		// Compare lowercase names to allow case insensitive matching
        Set<String> storedNames = Utils.getStringSet(prefs, "usernames");
		String lowerName = accountName.toLowerCase();
		// Every stored name equal to the account ignoring case is removed first. For example,
		// {"alice"} plus a login as "Alice" ends as {"Alice"} when remembered, or {} when not.
		for (Iterator<String> iterator = storedNames.iterator(); iterator
				.hasNext();) {
			final String s = iterator.next().toLowerCase();
			if (s.equals(lowerName)) {
				iterator.remove();
			}
		}

		SharedPreferences.Editor edit = prefs.edit();
		if (rememberCreds.isChecked()) {
			storedNames.add(accountName);
			edit.putString("lastUsername", accountName)
					.putBoolean("dontremember", false)
					.putString("pw-" + lowerName, password);
		} else {
			edit.putString("lastUsername", "")
					.putBoolean("dontremember", true)
					.remove("pw-" + lowerName);
		}
		// The pruned set is written in both branches, so unchecking remember also drops the name
		// from the suggestions.
		Utils.putStringSet(edit, "usernames", storedNames);
		edit.apply();
	}

	public void attemptLogin(View v) {
		hideKeyboard();
        // Session cookies in the WebView cookie store are cleared before a new login is started.
        CookieManager.getInstance().removeSessionCookie();

		final String accountName = loginField.getText().toString().trim();
		final String password = passwordField.getText().toString().trim();

		showProgressDialog("Anmeldung...", MonoApplication.instance.login(this,
				accountName, password, new JsonResponseHandler() {
					@Override
					public void onCancelled() {
						dismissProgressDialog();
					}

					@Override
					public void onException(Throwable error) {
						dismissProgressDialog();
						String errorMsg = getString(R.string.login_failed_network,
								error.toString());
						toast(errorMsg);
						debug(Utils.toString(error));
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						dismissProgressDialog();
						// A success response without "username" only dismisses the dialog; the
						// form stays open and no message is shown.
						if (jsonObject.has("username")) {
							// Login done
							// Update user name list
							updateStoredPassword(accountName, password);

							// Finish login activity
							setResult(RESULT_OK);
							// With the return-after-login extra set, the caller only receives
							// RESULT_OK and MainActivity is not started.
							if (!getIntent().getBooleanExtra(EXTRA_RETURN_AFTER_LOGIN, false)) {
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								// A non-empty "url" from the server takes precedence over a link
								// handed in via EXTRA_URL_AFTER_START, such as one forwarded by
								// LinkDispatcherActivity.
								final String linkTo = jsonObject.optString("url", "");
								MainActivity.JS_PATCH = jsonObject.optString("js", null);
								if (linkTo != null && linkTo.length() > 0) {
									MainActivity.URL_AFTER_START = linkTo;
								} else {
									MainActivity.URL_AFTER_START = getIntent().getStringExtra(
											MonoApplication.EXTRA_URL_AFTER_START);
								}
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
							finish();
						}
					}
				}));
	}

	@SuppressWarnings("unused")
	public void openImprint(View v) {
		Intent intent = new Intent(this, ExtWebActivity.class);
		intent.putExtra("de.jalvivik.monorail.loadUrl", "https://mobile.chatsite.example/help/5000?_appbrowser=1");
		startActivityForResult(intent, 0);
	}

	@SuppressWarnings("unused")
	public void openResendForm(View v) {
		Intent intent = new Intent(this, ExtWebActivity.class);
		
		String login = loginField.getText().toString();
		
		// The entered login is appended URL-encoded only when non-empty; otherwise the plain
		// resend form opens.
		intent.putExtra("de.jalvivik.monorail.loadUrl", 
			login.isEmpty() ?
			"https://mobile.chatsite.example/account/resend?_appbrowser=1" :
			"https://mobile.chatsite.example/account/resend?_appbrowser=1;name=" + Utils.urlEncode(login));
		startActivityForResult(intent, 0);
	}
	
	@SuppressWarnings("unused")
	public void openRegistrationForm(View v) {
		// The terms of service are shown first; the result carries the new credentials
		Intent intent = new Intent(this, TosActivity.class);
		// On RESULT_OK the result's login and password extras are used for an immediate login.
		startActivityForResult(intent, REGISTER);
	}

	@SuppressWarnings("unused")
	public void openPrivacyPolicy(View v) {
		Intent intent = new Intent(this, ExtWebActivity.class);
		intent.putExtra("de.jalvivik.monorail.loadUrl", "https://mobile.chatsite.example/help/1030?_appbrowser=1");
		startActivityForResult(intent, 0);
	}
}
