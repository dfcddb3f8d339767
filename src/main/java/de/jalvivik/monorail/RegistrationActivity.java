/*
 * Registration screen that collects email, password, gender, birth date and nickname in a Wizard,
 * checks email and password locally before the wizard moves on, and posts all values to the
 * register API in one request. On an error response the per-field errors and warnings go back to
 * the wizard; on success the nickname and password are returned as the activity result in an
 * Intent aimed at LoginActivity, and the activity finishes. The forward menu item, the up button
 * and back all drive the wizard, and its state is saved with the activity.
 */
package de.jalvivik.monorail;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toolbar;

import androidx.core.view.MenuItemCompat;

import de.jalvivik.http.HttpClient;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONObject;
import de.jalvivik.util.LoginFilter;
import de.jalvivik.wizard.DateStep;
import de.jalvivik.wizard.GenderStep;
import de.jalvivik.wizard.Step;
import de.jalvivik.wizard.TextStep;
import de.jalvivik.wizard.Wizard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationActivity extends BasicActivity {

    /**
     * Matches one character outside the allowed set of ASCII letters, digits, German umlauts and
     * ß, space and the listed punctuation, so find() locates the first disallowed character.
     */
    private final Pattern passwordPattern = Pattern.compile("([^a-zA-Z0-9&+\\-\\@\\$_\\/\\(\\)\\?!\\%äöüÖÄÜß\\^\\*§#|\\\\ ~{}\\[\\]\"=.,:<>])");

    /**
     * Built with savedInstanceState, which onSaveInstanceState fills through the wizard.
     */
    private Wizard wizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            // A failing setActionBar is reported and the screen still opens.
            setActionBar(toolbar);
        } catch (Exception e) {
            MonoApplication.reportException("setSupportActionBar", e);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setSubtitle(R.string.title_register);

        wizard = new Wizard(this, savedInstanceState);

        // Each step's key becomes a parameter name in the registration request: email, cr, gender,
        // birthdate and name. The validator must call onSuccess for the wizard to accept the
        // value.
        wizard.addStep(new TextStep(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).setTitle("E-Mail-Adresse").setKey("email").
                setExplanation("An diese Adresse schicken wir eine Bestätigungsmail mit einem Link, den du anklicken musst. Wir geben deine Adresse nicht weiter, verschicken keinen Spam und sie erscheint auch nirgends in deinem Profil gegen deinen Willen.\n\nVerwende bitte eine eigene E-Mail-Adresse auf die niemand sonst (Freunde, Verwandte usw.) Zugriff hat.").
                setMinLength(5).setMaxLength(255).setValidator(new Step.Validator() {
            @Override
            public void validate(Step step, String value, Runnable onSuccess) {
                validateEmail(step, value, onSuccess);
            }
        }));

        wizard.addStep(new TextStep(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setTitle("Passwort").setKey("cr").
                setExplanation("Mindestens 6 Zeichen").setMinLength(6).setMaxLength(255).setValidator(new Step.Validator() {
            @Override
            public void validate(Step step, String value, Runnable onSuccess) {
                validatePassword(step, value, onSuccess);
            }
        }));

        wizard.addStep(new GenderStep().setTitle("Geschlecht").setKey("gender").
                setExplanation("Bitte wähl dein Geschlecht aus"));

        wizard.addStep(new DateStep().setTitle("Geburtsdatum").setKey("birthdate").
                setExplanation("Dein Geburtsdatum. Du entscheidest später selbst, ob andere Nutzer es sehen dürfen oder nicht. Gib dein korrektes Geburtsdatum an, schließlich möchtest du ja auch am richtigen Tag deine Geschenke erhalten ;-)"));

        // The nickname is limited to 3 to 20 characters, and LoginFilter filters what can be
        // typed.
        wizard.addStep(new TextStep(InputType.TYPE_CLASS_TEXT).setTitle("Spitzname").setKey("name").
                setExplanation("Der öffentlich sichtbare Spitzname, unter dem du auf spin.de bekannt sein möchtest.").setInputFilter(new LoginFilter()).setMinLength(3).setMaxLength(20));

        // Runs after the last step has been accepted.
        wizard.setFinalAction(new Runnable() {
            @Override
            public void run() {
                attemptRegistration();
            }
        });

        wizard.switchToStep(0, false);
    }

    private void validateEmail(Step step, String value, Runnable onSuccess) {
        String localPart, domain;
        String[] parts = value.split("@");
        localPart = parts[0];
        domain = null;
        if (parts.length >= 2) domain = parts[1];
        if ((localPart==null || domain==null) || (localPart.length() < 1 || domain.length() < 4 || domain.length() > 64 ||
                !localPart.matches("^[a-zA-Z=.0-9_\\-+*%\\$\\&]+$") ||
                !domain.matches("^[a-zA-Z0-9][a-zA-Z0-9.-]+\\.[a-zA-Z]{2,20}$"))) {
            step.showValidationError("Gib bitte eine gültige E-Mail-Adresse an.");
            return;
        }
        onSuccess.run();
    }

    /**
     * Reports only the first disallowed character; for "pass;word" the error names ';'.
     */
    private void validatePassword(Step step, String value, Runnable onSuccess) {
        Matcher m = passwordPattern.matcher(value);
        if (m.find()) {
            step.showValidationError("Das Zeichen '" + m.group(0) + "' ist nicht zulässig in Passwörtern.");
            return;
        }
        onSuccess.run();
    }

    private void attemptRegistration() {
        hideKeyboard();

        // Example: stored install "abc" gives source "app-android-abc"; with no install it stays
        // "app-android".
        SharedPreferences creds = getSharedPreferences("LoginCreds", Context.MODE_PRIVATE);
        String install =creds.getString("install", null);
        String source = "app-android";
        if (install!=null) source += "-" + install;

        // tos and dp are always sent as 1, and the wizard values are added after these fixed
        // parameters.
        HttpParams params = new HttpParams("action", "register", "tos", "1", "dp", "1", "fr", source);

        final Bundle values = wizard.values();

        for (String key : values.keySet()) params.put(key, values.get(key));

        // The request returned by requestApi is handed to the progress dialog, and both callbacks
        // dismiss it.
        showProgressDialog("Registrierung...", MonoApplication.requestApi(HttpClient.HttpMethod.POST, "register", params, this, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseBody) {
                dismissProgressDialog();
                if (responseBody.has("error")) {
                    JSONObject error = responseBody.getJSONObject("error");
                    // Both errors and warnings are read from the error object and passed to the
                    // wizard together.
                    JSONObject errors = error.getJSONObject("errors");
                    JSONObject warnings = error.getJSONObject("warnings");
                    wizard.setErrorsAndWarnings(errors, warnings);
                } else if (responseBody.has("result")) {
                    Intent data = new Intent(RegistrationActivity.this, LoginActivity.class);
                    // Nickname and password go back to the caller under the login and password
                    // extras.
                    data.putExtra("de.jalvivik.monorail.login", values.getString("name"));
                    data.putExtra("de.jalvivik.monorail.password", values.getString("cr"));
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // A body with neither error nor result is logged and the user sees a generic
                    // error.
                    debug(responseBody.toJSONString());
                    toast("Es ist ein Fehler aufgetreten. Bitte versuche es später noch einmal.");
                }
            }

            @Override
            public void onException(Throwable e) {
                super.onException(e);
                debug(Utils.toString(e));
                dismissProgressDialog();
                toast("Es ist ein Fehler aufgetreten. Bitte versuche es später noch einmal.");
            }
        }));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each prepare, so it always holds exactly one forward item shown
        // in the action bar.
        menu.clear();
        MenuItem item = menu.add(R.string.menuitem_next);
        item.setIcon(R.drawable.ab_forward).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                wizard.nextStep(false);
                return true;
            }
        });
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            // The up arrow takes the same path as back, so the wizard gets the first chance to
            // handle it.
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // When the wizard reports it handled back, the activity stays; otherwise the default back
        // finishes it.
        if (wizard.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The wizard writes its state into the same bundle that onCreate later passes to the
        // Wizard constructor.
        wizard.onSaveInstanceState(outState);
    }

}
