/*
 * Single-line text entry step whose value is trimmed unless the "no_trim" option is set. The value
 * is checked against optional minimum and maximum lengths before the shared step validation runs.
 * The setters must be called before the step is added to the wizard, because onCreateView reads
 * maxLength and the input filter only once, when it installs the view's filters. Pressing the
 * keyboard's Next action advances the wizard the same way as the next button.
 */
package de.jalvivik.wizard;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.jalvivik.monorail.BasicActivity;
import de.jalvivik.monorail.R;

/**
 * Allows the user to enter text into a line of text edit.
 */
public class TextStep extends Step<TextStep, TextView> implements TextView.OnEditorActionListener {

    /**
     * A value of 0 turns a limit off; validateAndGoTo only checks limits that are nonzero.
     */
    private int maxLength = 0;
    private int minLength = 0;
    private int inputType;
    private InputFilter inputFilter;

    public TextStep (int inputType) {
        this.inputType = inputType;
    }

    // Setters ////////////////////////////////////////////////////////////////

    public TextStep setMaxLength (int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public TextStep setMinLength (int minLength) {
        this.minLength = minLength;
        return this;
    }

    public TextStep setInputFilter (InputFilter filter) {
        this.inputFilter = filter;
        return this;
    }


    // Self ///////////////////////////////////////////////////////////////////

    @Override
    void validateAndGoTo (int step) {
        int len = saveValue().length();
        // Length is measured on the trimmed value, so with minLength 3 the input "  ab  " counts
        // as 2 and is rejected unless no_trim is set.
        if (maxLength != 0 && len > maxLength) {
            showValidationError(wizard.activity.getString(R.string.error_max_length, maxLength));
        } else if (minLength != 0 && len < minLength) {
            showValidationError(wizard.activity.getString(R.string.error_min_length, minLength));
        } else {
            super.validateAndGoTo(step);
        }
    }

    @Override
    String saveValue () {
        if (options != null && Boolean.TRUE.equals(options.get("no_trim"))) {
            return inputView.getText().toString();
        } else {
            return inputView.getText().toString().trim();
        }
    }

    @Override
    void restoreValue (String value) {
        inputView.setText("");
        inputView.append(value);
    }


    // Wizard /////////////////////////////////////////////////////////////////

    @Override
    void onShow () {
        super.onShow();

        // Show our keyboard.
        if (inputType != 0) {
            inputView.requestFocus();
            wizard.activity.showKeyboard(inputView);
        }
    }

    @Override
    void onCreateView (BasicActivity activity) {
        TextView inputView = (TextView) View.inflate(activity, R.layout.wizard_textstep, null);
        inputView.setInputType(inputType);
        inputView.setTypeface(Typeface.DEFAULT);
        inputView.setOnEditorActionListener(this);

        // setFilters replaces any filters set in the layout, so the length filter and the custom
        // filter are installed together in one array rather than one replacing the other.
        if (maxLength > 0 && inputFilter != null) {
            inputView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength), inputFilter });
        } else if (maxLength > 0) {
            inputView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
        } else if (inputFilter != null) {
            inputView.setFilters(new InputFilter[]{ inputFilter });
        }

        this.inputView = inputView;
    }


    // Listen to Keys /////////////////////////////////////////////////////////

    @Override
    public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
        // Only the Next action is handled here; returning false leaves other actions such as Done
        // to the default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            wizard.nextStep(true);
            return true;
        }
        return false;
    }
}
