/*
 * Presents a radio group for choosing female or male and stores the choice as "f", "m", or an
 * empty string when nothing is checked. The user cannot move on until one of the two is chosen.
 */
package de.jalvivik.wizard;

import android.view.View;
import android.widget.RadioGroup;

import de.jalvivik.monorail.BasicActivity;
import de.jalvivik.monorail.R;

public class GenderStep extends Step<GenderStep, RadioGroup> {
    private BasicActivity activity;

    @Override
    void onShow () {
        super.onShow();
        if (activity != null) {
            activity.hideKeyboard();
        }
    }

    @Override
    String saveValue () {
        int checked = inputView.getCheckedRadioButtonId();
        return  checked == R.id.genderFemale ? "f" :
               (checked == R.id.genderMale   ? "m" : "");
    }

    @Override
    void validateAndGoTo (int step) {
        // An empty value means no known button is checked, so the error is shown instead of
        // calling super, and no validator runs and nothing is stored.
        if (saveValue().equals("")) {
            showValidationError(wizard.activity.getString(R.string.error_choose_gender));
        } else {
            super.validateAndGoTo(step);
        }
    }

    @Override
    void restoreValue (String value) {
        if ("m".equals(value)) {
            inputView.check(R.id.genderMale);
        } else if ("f".equals(value)) {
            inputView.check(R.id.genderFemale);
        } else {
            // Any other value, including an empty string, clears the group so that no earlier
            // choice stays checked.
            inputView.clearCheck();
        }
    }

    @Override
    void onCreateView (BasicActivity activity) {
        this.activity = activity;
        inputView = (RadioGroup) View.inflate(activity, R.layout.wizard_gender, null);
    }
}
