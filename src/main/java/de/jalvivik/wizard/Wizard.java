package de.jalvivik.wizard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.jalvivik.monorail.BasicActivity;
import de.jalvivik.monorail.R;
import de.jalvivik.widget.CustomViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Controller for consecutive user interface interrogation dialogs. The
 * wizard works as follows:
 *
 * (1) The user has access to a finite number of wizard steps.
 * (2) Each single wizard step might be responsible for a certain sub data set.
 * (3) Multiple wizard steps can fill sub data sets of the same data type.
 */
public class Wizard implements View.OnClickListener, CustomViewSwitcher.Listener {

    /**
     * Holds all the steps of this wizard.
     */
    private List<Step> steps = new ArrayList<Step>();

    /**
     * Index to the currently active step.
     */
    private int currentStep = -1;

    /**
     * Once set, the currentStep will be switched here.
     */
    private int firstStep = -1;

    /**
     * Holds the values we gathered so far. Saved in the instance state
     * by onSaveInstanceState.
     */
    final Bundle values = new Bundle();

    /**
     * Called after the last step was filled, i.e. when the action needs to
     * be performed.
     */
    private Runnable finalAction;

    /**
     * Points to the currently active BasicActivity and therefore the base layout
     * of that activity.
     */
    final BasicActivity activity;

    /**
     * Tells whether remote errors or warnings were reported and may still
     * be unsolved.
     */
    private boolean hasErrors;

    /**
     * Layout elements to animate the switching.
     * Stored here in order to not allocate them in each step switch.
     */
    private final Animation slideInFromLeft;

    /**
     * Layout elements to animate the switching.
     * Stored here in order to not allocate them in each step switch.
     */
    private final Animation slideInFromRight;

    /**
     * Layout elements to animate the switching.
     * Stored here in order to not allocate them in each step switch.
     */
    private final Animation slideOutToLeft;

    /**
     * Layout elements to animate the switching.
     * Stored here in order to not allocate them in each step switch.
     */
    private final Animation slideOutToRight;

    /**
     * Switcher holding the views of all wizard steps.
     */
    private final CustomViewSwitcher inputSwitcher;


    // Constructor ////////////////////////////////////////////////////////////

    public Wizard (BasicActivity activity) {
        // Starts the wizard fresh, with no saved state.
        this(activity, null);
    }

    public Wizard (BasicActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.inputSwitcher = activity.findViewById(R.id.inputSwitcher);
        this.slideInFromLeft = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_from_left);
        this.slideInFromRight = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_from_right);
        this.slideOutToLeft = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_to_left);
        this.slideOutToRight = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_to_right);

        if (savedInstanceState != null) {
            // When restoring, the saved index becomes the step setup() opens first. Its default is
            // the current value of currentStep, which is -1 here.
            firstStep = savedInstanceState.getInt("currentStep", currentStep);
            // This assumes the saved state holds a "values" Bundle, which onSaveInstanceState
            // always writes.
            values.putAll(savedInstanceState.<Bundle>getParcelable("values"));
        }
    }


    // Setup //////////////////////////////////////////////////////////////////

    public Wizard addStep (Step step) {
        // The view is created right away, so the activity's layout must be available when the step
        // is added.
        steps.add(step);
        step.setWizard(this);
        step.onCreateView(activity);
        return this;
    }

    public Wizard setFinalAction (Runnable finalAction) {
        this.finalAction = finalAction;
        return this;
    }


    // User Interaction ///////////////////////////////////////////////////////

    public boolean onBackPressed () {
        // On the first step, or before setup, this returns false so that the activity can handle
        // back itself.
        if (currentStep > 0) {
            switchToStep(currentStep - 1, true);
            return true;
        }
        return false;
    }

    /**
     * Adds all the step and input views to the wizard switcher and
     * initializes the switcher to the beginning of the wizard.
     */
    private void setup (int currentStep) {
        inputSwitcher.removeAllViews();

        for (Step step : steps) {
            View stepView = View.inflate(activity, R.layout.wizard_step, null);

            // Prepare our main view with step configuration.
            View inputView = step.getView();
            ((TextView) stepView.findViewById(R.id.title)).setText(step.getTitle());
            ((TextView) stepView.findViewById(R.id.explanation)).setText(step.getExplanation());
            stepView.findViewById(R.id.nextButton).setOnClickListener(this);

            // Replace the placeholder from the generic step layout with
            // our step's custom "view" (layout).
            View placeholder = stepView.findViewById(R.id.placeholder);
            ViewGroup container = (ViewGroup) placeholder.getParent();
            int position = container.indexOfChild(placeholder);
            // removeViewInLayout skips an extra layout request. The input view then goes into the
            // placeholder's exact index.
            container.removeViewInLayout(placeholder);
            container.addView(inputView, position);

            // Finally put this step into our switcher.
            inputSwitcher.addView(stepView);
        }

        // Begin with the first input step.
        this.currentStep = firstStep >= 0 ? firstStep : currentStep;
        // A restored index that is out of range falls back to the first step.
        if (this.currentStep >= steps.size()) {
            this.currentStep = 0;
        }
        inputSwitcher.switchTo(this.currentStep);
        steps.get(this.currentStep).onShow();
    }

    public void switchToStep (int step, boolean animate) {
        // -2 means past the last step: it runs the final action and stays on the current page.
        if (step == -2) {
            if (finalAction != null) {
                finalAction.run();
            }
            return;
        }

        // Initially set up the switcher.
        if (currentStep < 0) {
            setup(step);
            return;
        }

        // Avoid possibly white-ing out on switches to the same step.
        if (currentStep == step) {
            return;
        }

        steps.get(currentStep).onHide();

        // Slide config.
        int oldStep = currentStep;
        currentStep = step;
        Step nextStep = steps.get(step);

        if (animate) {
            // Going back slides in from the left. Going forward, or jumping ahead, slides in from
            // the right.
            if (oldStep > currentStep) {
                inputSwitcher.setAnimations(slideInFromLeft, slideOutToRight);
            } else {
                inputSwitcher.setAnimations(slideInFromRight, slideOutToLeft);
            }

            inputSwitcher.animateTo(step);
            nextStep.onShow();
        } else {
            inputSwitcher.switchTo(step);
            nextStep.onShow();
        }
    }

    public void nextStep (boolean validate) {
        int size = steps.size();
        int nextStep = currentStep+1;

        // While remote problems are pending, Next or finishing jumps to the next step with an
        // unsolved error. The scan starts after the current step and wraps around. For example,
        // with size 5 and current step 3 it checks 4, 0, 1, 2, 3.
        if (hasErrors && (validate || nextStep >= size)) {
            hasErrors = false;
            for (int i=1; i <= size; i++) {
                if (steps.get((currentStep+i)%size).hasUnsolvedError()) {
                    hasErrors = true;
                    nextStep = (currentStep+i)%size;
                    break;
                }
            }

            // Only the current step is still in error, or no step is, so the wizard is treated as
            // finished.
            if (!hasErrors || nextStep == currentStep) {
                nextStep = size;
            }
        }

        Step current = steps.get(currentStep);
        if (nextStep < size) {
            current.validateAndGoTo(nextStep);
        } else {
            current.validateAndGoTo(-2);
        }
    }

    /**
     * Returns a bundle with the current state of this wizard.
     */
    public Bundle values () {
        return values;
    }

    /**
     * To be called if the back end has detected sub data set problems.
     */
    public void setErrorsAndWarnings (Map<String, Object> errors, Map<String, Object> warnings) {
        final int size = steps.size();

        Map<String, Integer> stepIndexMapping = new HashMap<String, Integer>();
        for (int i=0; i < size; i++) {
            stepIndexMapping.put(steps.get(i).getKey(), i);
        }

        Integer firstWarningIndex = size;
        for (String key : warnings.keySet()) {
            Integer pos = stepIndexMapping.get(key);

            if (pos != null) {
                if (pos < firstWarningIndex) {
                    firstWarningIndex = pos;
                }

                String msg = warnings.get(key).toString();
                Step step = steps.get(pos);
                step.setRemoteError(new RemoteValidationError(step, values.getString(key), msg, true));
            }
        }

        Integer firstErrorIndex = size;
        for (String key : errors.keySet()) {
            Integer pos = stepIndexMapping.get(key);

            if (pos != null) {
                if (pos < firstErrorIndex) {
                    firstErrorIndex = pos;
                }

                String msg = errors.get(key).toString();
                Step step = steps.get(pos);
                step.setRemoteError(new RemoteValidationError(step, values.getString(key), msg));
            }
        }

        // The first error position wins over the first warning position. The wizard goes to that
        // step without animation and shows the message.
        if (firstErrorIndex < size || firstWarningIndex < size) {
            hasErrors = true;
            if (firstErrorIndex < size) {
                firstWarningIndex = firstErrorIndex;
            }

            if (firstWarningIndex != currentStep) {
                switchToStep(firstWarningIndex, false);
            }

            steps.get(firstWarningIndex).showRemoteError();
        } else {
            hasErrors = false;
        }
    }


    // Listener ///////////////////////////////////////////////////////////////

    @Override
    public void onViewSwitcherAnimationEnd () {
    }

    /**
     * Listen for the next button click and delegate to our wizard step.
     */
    @Override
    public void onClick (View view) {
        nextStep(true);
    }

    /**
     * The current step is written out first, because steps only store their value when the user
     * leaves them.
     */
    public void onSaveInstanceState (Bundle savedInstanceState) {
        Step step = steps.get(currentStep);
        values.putString(step.getKey(), step.saveValue());
        savedInstanceState.putParcelable("values", values);
        savedInstanceState.putInt("currentStep", currentStep);
    }

    void showError (String errorMsg) {
        // Uses the parent of the current input view, so this must only be called after setup().
        ViewGroup container = (ViewGroup) steps.get(currentStep).getView().getParent();
        TextView error = container.findViewById(R.id.error);
        error.setText(errorMsg);
        error.setVisibility(View.VISIBLE);

        // Hide the explanation if we have something to present.
        container.findViewById(R.id.explanation).setVisibility(View.GONE);
    }

    void hideError () {
        ViewGroup container = (ViewGroup) steps.get(currentStep).getView().getParent();
        container.findViewById(R.id.error).setVisibility(View.GONE);

        // Show the explanation section as required.
        container.findViewById(R.id.explanation).setVisibility(View.VISIBLE);
    }


    // Error Section //////////////////////////////////////////////////////////

    /**
     * Represents a warning or error that came from a remote step validation on the server.
     */
    class RemoteValidationError {

        private View additionalView;

        private final Pattern inputPattern = Pattern.compile("<input\\s+(.+?)>");
        private final Pattern namePattern = Pattern.compile("name=\"(.+?)\"");
        private final Pattern valuePattern = Pattern.compile("value=\"(.+?)\"");

        private String msg;
        private Map<String, String> additionalParams;

        private boolean isWarning;
        private boolean isSolved;
        private String value;

        /**
         * Turns the bare error message from the server into its final form which
         * also includes any items necessary to allow the user to fix this error.
         */
        RemoteValidationError (Step step, String value, String msg, boolean warn) {
            this.value = value;
            this.isWarning = warn;
            this.isSolved = false;
            // The text is parsed before the parameters, but both read the raw message.
            // parseInputText also builds the options list in the step's view.
            this.msg = parseInputText(msg, step);
            this.additionalParams = parseInputParams(msg);
        }

        RemoteValidationError (Step step, String value, String msg) {
            this(step, value, msg, false);
        }

        void show () {
            showError(msg);

            if (additionalView != null) {
                additionalView.setVisibility(View.VISIBLE);
            }
        }

        void hide () {
            if (additionalView != null) {
                additionalView.setVisibility(View.GONE);
            }
        }

        boolean isWarning () {
            return isWarning;
        }

        boolean isSolved () {
            return isSolved;
        }

        void setSolved () {
            this.isSolved = true;
        }

        /**
         * If this is a warning we don't care, otherwise the value must have changed from
         * the time when we got the error, so we assume that the user has fixed the problem.
         */
        boolean checkIfSolved (String value) {
            // A warning always counts as solved. An error counts as solved only once the value is
            // non-null and differs from the one sent. With a null original value, any non-null
            // input counts.
            this.isSolved = (isWarning || (value != null && !value.equals(this.value)));
            return isSolved;
        }

        boolean hasAdditionalParams () {
            return additionalParams != null;
        }

        Map<String, String> getAdditionalParams () {
            return additionalParams;
        }

        /**
         * Returns null, not an empty map, when no <input> has both name and value.
         * hasAdditionalParams depends on this.
         */
        private Map<String, String> parseInputParams (String msg) {
            Matcher inputMatcher = inputPattern.matcher(msg);
            Map<String, String> params = null;

            while (inputMatcher.find()) {
                Matcher nameMatcher = namePattern.matcher(inputMatcher.group(1));
                Matcher valueMatcher = valuePattern.matcher(inputMatcher.group(1));

                if (nameMatcher.find() && valueMatcher.find()) {
                    if (params == null) {
                        params = new HashMap<String, String>();
                    }
                    params.put(nameMatcher.group(1), valueMatcher.group(1));
                }
            }

            return params;
        }

        private String parseInputText (String msg, Step step) {
            // All tags are stripped first, so <input> elements never appear in the shown text.
            String newMsg = msg.replaceAll("<.+?>", "");

            // Input element for this?
            int start = newMsg.indexOf("#OPTIONS:");
            if (start >= 0) {
                int end = newMsg.lastIndexOf("#");
                // The text after "#OPTIONS:" (9 characters) up to the last "#" is split on "#".
                // For example, "Pick one #OPTIONS:a#b#" gives ["a", "b"]. The message keeps "Pick
                // one" and drops the character just before the marker.
                final String[] items = newMsg.substring(start+9, end).split("#");
                newMsg = newMsg.substring(0, Math.max(start-1, 0)) + newMsg.substring(end+1);

                // Show the options in the error list and make its items clickable.
                ViewGroup container = (ViewGroup) step.getView().getParent();
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
                ListView list = container.findViewById(R.id.errorList);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick (AdapterView<?> adapterView, View view, int i, long l) {
                        if (i >= 0 && i < items.length) {
                            step.restoreValue(items[i]);
                        }
                    }
                });

                // Resize the list so it shows all its contents at once.
                int totalItemViewsHeight = 0;
                int itemsCount = adapter.getCount();
                for (int itemPos=0; itemPos < itemsCount; itemPos++) {
                    View itemView = adapter.getView(itemPos, null, list);
                    itemView.measure(0, 0);
                    totalItemViewsHeight += itemView.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = list.getLayoutParams();
                // The height is the items' heights plus padding plus one divider between each
                // pair. For three 48px items with 1px dividers, that is 146px plus padding.
                params.height = totalItemViewsHeight +
                        (list.getPaddingTop() + list.getPaddingBottom()) +
                        (list.getDividerHeight() * (itemsCount - 1));
                list.setLayoutParams(params);

                additionalView = list;
            }

            return newMsg;
        }
    }
}
