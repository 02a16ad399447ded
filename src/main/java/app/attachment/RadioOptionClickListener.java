/*
 * Holds up to two radio buttons, each paired with a Runnable, plus a fallback Runnable and an
 * activity. On a click it picks one action from the radios' checked state at that moment and runs
 * it.
 */
package app.attachment;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

/**
 * The confirm button of the attachment dialog: runs the action of the checked option (take a
 * photo when the first radio is checked, choose an existing photo for the second, otherwise
 * choose a file) on the activity's UI thread.
 */
public final class RadioOptionClickListener implements View.OnClickListener {

    private final RadioButton firstOption;
    private final Runnable firstAction;
    private final RadioButton secondOption;
    private final Runnable secondAction;
    private final Runnable otherAction;
    private final Activity activity;

    public RadioOptionClickListener(RadioButton firstOption, Runnable firstAction, RadioButton secondOption,
                                    Runnable secondAction, Runnable otherAction, Activity activity) {
        this.firstOption = firstOption;
        this.firstAction = firstAction;
        this.secondOption = secondOption;
        this.secondAction = secondAction;
        this.otherAction = otherAction;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Runnable action;
        // The first radio wins when both read as checked, and a null radio counts as unchecked, so
        // with both radios null the other action always runs. A null chosen action makes the click
        // do nothing.
        if (firstOption != null && firstOption.isChecked()) {
            action = firstAction;
        } else if (secondOption != null && secondOption.isChecked()) {
            action = secondAction;
        } else {
            action = otherAction;
        }
        if (action == null) {
            return;
        }
        if (activity != null) {
            // runOnUiThread runs the action at once when called on the UI thread, as click
            // handlers are, and posts it otherwise; without an activity it runs on the calling
            // thread.
            activity.runOnUiThread(action);
        } else {
            action.run();
        }
    }
}
