package de.jalvivik.wizard;

import android.view.View;

import de.jalvivik.monorail.BasicActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class Step<T, I extends View> {

    /**
     * Passed in place of a step index to run validation without saving or moving.
     */
    static final int VALIDATION_ONLY = -1;

    /** Pointer to our parent. */
    Wizard wizard;

    I inputView;
    Map<String, Boolean> options;

    // Data ///////////////////////////////////////////////////////////////////

    private String title;

    private String explanation;

    private Validator validator;

    private String key;

    private Wizard.RemoteValidationError remoteError;


    // Interface //////////////////////////////////////////////////////////////

    void validateAndGoTo (final int step) {
        String value = saveValue();
        // An unresolved remote error blocks the move before the validator runs.
        if (remoteError != null && !checkIfErrorIsSolved(value)) {
            return;
        }

        if (validator != null) {
            validator.validate(this, value, new Runnable() {
                @Override
                public void run() {
                    goTo(step);
                }
            });
        } else {
            goTo(step);
        }
    }

    /**
     * Updates the remote error's solved state as a side effect. If it is still unsolved, it shows
     * the error again.
     */
    private boolean checkIfErrorIsSolved (String value) {
        if (remoteError != null && !remoteError.checkIfSolved(value)) {
            showRemoteError();
            return false;
        } else {
            return true;
        }
    }

    private void goTo (int step) {
        // Don't save value on validation.
        if (step == VALIDATION_ONLY) {
            return;
        }

        wizard.hideError();

        // The value is read again here and not passed in. An asynchronous validator may continue
        // after the user has edited the input.
        String value = saveValue();
        wizard.values.putString(key, value);

        // Extract and save additional error message params for the next request.
        if (remoteError != null && remoteError.hasAdditionalParams()) {
            Map<String, String> params = remoteError.getAdditionalParams();
            for (String paramKey : params.keySet()) {
                wizard.values.putString(paramKey, params.get(paramKey));
            }
        }

        // -2 tells the wizard to run its final action in place of switching.
        wizard.switchToStep(step, true);
    }

    /**
     * Callback which gets called when the user switches to this step to fill it.
     */
    void onShow () {
        String value;
        // Only a previously stored value is restored and re-validated. That way, returning to a
        // filled step shows its validation error again.
        if ((value = wizard.values.getString(key)) != null) {
            restoreValue(value);
            validateAndGoTo(VALIDATION_ONLY);
        }
    }

    /**
     * Callback which gets called when the wizard leaves this step.
     */
    void onHide () {
    }


    // Getters ////////////////////////////////////////////////////////////////

    public View getView () {
        return inputView;
    }

    public String getTitle () {
        return title;
    }

    public String getExplanation () {
        return explanation;
    }

    public String getKey () {
        return key;
    }


    // Various ////////////////////////////////////////////////////////////////

    public void showValidationError (String msg) {
        if (remoteError != null) {
            remoteError.hide();
        }
        wizard.showError(msg);
    }


    // Warnings and Errors ////////////////////////////////////////////////////

    void setWizard (Wizard wizard) {
        this.wizard = wizard;
    }

    void setRemoteError (Wizard.RemoteValidationError error) {
        this.remoteError = error;
    }

    void showRemoteError () {
        if (remoteError != null) {
            // A warning counts as solved once the user has seen it, so the next attempt passes.
            remoteError.show();

            if (remoteError.isWarning()) {
                remoteError.setSolved();
            }
        }
    }

    /**
     * Tells whether this step is currently 'in error.'
     */
    public boolean hasUnsolvedError () {
        return remoteError != null && !remoteError.isSolved();
    }


    // Abstract ///////////////////////////////////////////////////////////////

    /**
     * Returns the value currently entered in this step as a string.
     */
    abstract String saveValue ();

    /**
     * Reset the internal state of this step and put in the given value so
     * the user must possibly only fix a few things and click next (for
     * example in error situations).
     */
    abstract void restoreValue (String value);

    /**
     * Construct the initial screen and prepare the input views necessary
     * to query the data.
     */
    abstract void onCreateView (BasicActivity activity);


    // Setters ////////////////////////////////////////////////////////////////

    public T setTitle (String title) {
        this.title = title;
        return self();
    }

    public T setExplanation (String explanation) {
        this.explanation = explanation;
        return self();
    }

    public T setKey (String key) {
        this.key = key;
        return self();
    }

    public T setValidator (Validator validator) {
        this.validator = validator;
        return self();
    }

    /**
     * The map is created lazily and stays null until the first option is set. Subclasses must
     * check for null before reading it.
     */
    public T setOption (String key, Boolean value) {
        if (options == null) {
            options = new HashMap<String, Boolean>();
        }
        options.put(key, value);
        return self();
    }


    // Callback and Helpers ///////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public T self () {
        return (T) this;
    }

    public static interface Validator {
        /**
         * Will be called when the step is validated.
         */
        public void validate (Step step, String val, Runnable continuationOnSuccess);
    }
}
