/*
 * A yes/no row built on FormFieldBase: a ToggleSwitch pinned right and the title to its left, both
 * centred vertically, with transparent dividers. The state lives in the switch and is copied into
 * the field's text as "Y" or "N". A user change goes through onToggled, which writes the text and
 * then tells the optional outside listener, the host and the field's click action, in that order.
 * setChecked detaches onToggled first, so changes made from code tell none of them. initialChecked
 * is read once from the field's text and is what reset restores.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;

import accessibility.SwitchAccessibilityDelegate;
import app.screens.ScreenActions;
import fieldlayout.ScreenFieldRenderer;

/**
 * A yes/no row: the field's title with an on/off switch at its right. The value is "Y" when the
 * switch is on and "N" when it is off; each change by the user goes to the screen.
 */
public class SwitchFieldView extends FormFieldBase {
    public static final String TYPE = "switch";

    private final ToggleSwitch toggleSwitch;
    private final ScreenActions host;
    private ToggleSwitch.OnCheckedChangeListener checkedChangeListener;
    private final boolean initialChecked;

    public static boolean addToRoot(MainActivity activity, ViewGroup root, FormField field, int index, ScreenActions host) {
        return ScreenFieldRenderer.Helper.addToParentPadded(activity, root, index, new SwitchFieldView(activity, field, host), field);
    }

    public SwitchFieldView(MainActivity activity, FormField field, ScreenActions host) {
        super(activity, field);
        this.host = host;

        applyLayoutMargins();

        toggleSwitch = new ToggleSwitch(activity);
        // An id is required because the title's LEFT_OF rule refers to the switch by id.
        toggleSwitch.setId(generateViewId());
        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switchParams.addRule(RelativeLayout.CENTER_VERTICAL);
        toggleSwitch.setLayoutParams(switchParams);
        addView(toggleSwitch);

        initTitle();
        // The cast relies on initTitle having given the title RelativeLayout parameters.
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // Keeping the title left of the switch stops a long title from running underneath it.
        titleParams.addRule(RelativeLayout.LEFT_OF, toggleSwitch.getId());
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleView.setLayoutParams(titleParams);
        titleView.setText(field.title);

        addTopDivider();
        addBottomDivider();
        topDivider.setBackgroundColor(Color.TRANSPARENT);
        // The dividers still exist, but with no visible line.
        bottomDivider.setBackgroundColor(Color.TRANSPARENT);

        initialChecked = isYes(field);
        // The listener is attached only after this, so setting the starting state does not reach
        // the host.
        toggleSwitch.setChecked(initialChecked);
        toggleSwitch.setOnCheckedChangeListener(this::onToggled);
        // A tap anywhere on the row flips the switch.
        setOnClickListener(v -> {
            // A disabled switch also ignores taps on the rest of the row.
            if (toggleSwitch.isEnabled()) toggleSwitch.toggle();
        });

        ViewCompat.setAccessibilityDelegate(this,
                new SwitchAccessibilityDelegate(this, field, titleView, toggleSwitch));
    }

    /** On when the field's text is yes ("Y", "YES", "true"), or names its "Y" option. */
    private static boolean isYes(FormField field) {
        String text = field.text;
        if (text == null) return false;
        // The check ignores case, so "yes" and "True" count; "1" does not.
        if (text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("YES") || text.equalsIgnoreCase("true")) {
            return true;
        }
        for (FieldOption option : field.options) {
            // An option named "Y" turns the switch on when its text equals the field's text
            // exactly. For example, with options Y "Agree" and N "Disagree", the text "Agree"
            // gives on. Empty text never matches.
            if ("Y".equals(option.name) && text.equals(option.text) && !text.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void onToggled(ToggleSwitch toggle, boolean checked) {
        // The stored value is always "Y" or "N", even when the options give other texts.
        String value = checked ? "Y" : "N";
        // The text is written before anyone is told, so listeners that read the field see the new
        // value.
        field.text = value;
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(toggle, checked);
        }
        if (host != null) {
            host.onFieldValueChanged(value, field);
        }
        if (field.clickActionListener != null) {
            field.clickActionListener.onClick(field);
        }
    }

    public void setOnCheckedChangeListener(ToggleSwitch.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public ToggleSwitch.OnCheckedChangeListener getCheckedChangeListener() {
        return checkedChangeListener;
    }

    public void setChecked(boolean checked) {
        // The listener is detached around the change so that a change made from code reaches no
        // listener, host or click action; the field's text is still updated below.
        toggleSwitch.setOnCheckedChangeListener(null);
        toggleSwitch.setChecked(checked);
        toggleSwitch.setOnCheckedChangeListener(this::onToggled);
        field.text = checked ? "Y" : "N";
    }

    public boolean isChecked() {
        return toggleSwitch.isChecked();
    }

    public boolean isSwitchChecked() {
        return toggleSwitch.isChecked();
    }

    /** Whether the question the switch answers is answered yes. */
    public boolean isAnswerYes() {
        return toggleSwitch.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        toggleSwitch.setEnabled(enabled);
        // The title is dimmed to half opacity while disabled.
        titleView.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public Object getFieldValue() {
        // This is read from the switch, not from the field's text.
        return toggleSwitch.isChecked() ? "Y" : "N";
    }

    @Override
    public void setFieldValue(Object value) {
        boolean checked;
        // A Boolean is used as it is. Other values count as on only for Y, YES or true, ignoring
        // case; null and "1" give off. Option texts are not consulted here, unlike isYes.
        if (value instanceof Boolean) {
            checked = (Boolean) value;
        } else {
            String text = value == null ? "" : value.toString();
            checked = text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("YES") || text.equalsIgnoreCase("true");
        }
        setChecked(checked);
    }

    @Override
    public void reset() {
        // This goes through setChecked, so returning to the starting state notifies nobody.
        setChecked(initialChecked);
    }
}
