/*
 * Shows a form field as a cell with an upper-cased title, field.text as a subtitle, and a status
 * icon on the right. The user can switch the cell between the options named "Y" and "N" through a
 * dialog. The active flag mirrors that choice: it sets the title's opacity, whether the icon
 * shows, and, for medicine fields, whether the cell can still be toggled. selectYes and selectNo
 * keep the options, the visuals and the accessibility description in step, and getFieldValue reads
 * the result back from the options. titleView, activity, density and the layout helpers come from
 * FormFieldBase.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import accessibility.ButtonAccessibilityDelegate;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.TypefaceSpan;

import fieldlayout.ScreenFieldRenderer;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

public final class OptionCellView extends FormFieldBase {
    public static String typeName = "cellWithSubtitle";
    /**
     * Accessibility delegate for the cell. It is told whether the cell can toggle and which option
     * is currently selected.
     */
    private final ButtonAccessibilityDelegate optionPicker;
    /**
     * True by default. Only a selected option whose value is "N" starts the cell inactive.
     */
    private boolean active = true;
    private ImageView statusIcon;

    public OptionCellView(final MainActivity activity, final FormField field) {
        super(activity, field);

        for (FieldOption option : field.options) {
            if (option.value.equals("N") && option.selected) {
                // optionPicker is not yet assigned at this point, so setActive skips its delegate
                // update. The delegate receives canToggle directly when it is created below.
                setActive(false);
            }
        }

        applyLayoutMargins();
        initTitle();
        updateText();

        statusIcon = new ImageView(activity);
        int size = getResources().getDimensionPixelSize(DimenRes.cell_status_icon_size);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
        // The right margin equals the icon size, which leaves a gap one icon wide at the right
        // edge.
        iconParams.rightMargin = size;
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        statusIcon.setLayoutParams(iconParams);
        addView(statusIcon);
        updateStatusIcon();
        addTopDivider();
        addBottomDivider();
        // A tap opens the dialog only while canToggle holds.
        setOnClickListener(this::onRowClick);

        optionPicker = new ButtonAccessibilityDelegate(this, field, titleView, canToggle());
        optionPicker.setExtraDescription(getCurrentSelectedOption());
        ViewCompat.setAccessibilityDelegate(this, optionPicker);

    }

    private void onRowClick(View v) {
        if (!canToggle()) {
            return;
        }
        showDialog();
    }

    /**
     * Marks the cell inactive, refreshes the title and icon, and closes the dialog. It then
     * selects every option named "N" and clears every option named "Y"; options with other names
     * are left unchanged.
     */
    private void selectNo() {
        active = false;
        updateText();
        updateStatusIcon();
        activity.dismissDialog();
        for (FieldOption option : field.options) {
            if (option.name.equals("Y")) {
                option.selected = false;
            }
            if (option.name.equals("N")) {
                option.selected = true;
            }
        }
        optionPicker.setExtraDescription(getCurrentSelectedOption());
    }

    private void updateStatusIcon() {
        // The icon is cleared to a transparent colour when the cell is inactive or has no title.
        if (!active || field.title.isEmpty()) {
            statusIcon.setImageResource(android.R.color.transparent);
        } else if (active) {
            statusIcon.setImageResource(DrawableRes.ic_form_field_cell_status);
        }
    }

    private void updateText() {
        // titleView is set up by initTitle; without it there is nothing to update.
        if (titleView == null) {
            return;
        }

        // Example: the title "Aspirin" with the text "1 tablet, daily" gives "ASPIRIN\n1 tablet,
        // daily". The body font covers positions 0 to 7 and the subtitle font covers 7 to 23.
        SpannableStringBuilder ssb = new SpannableStringBuilder(field.title.toUpperCase());
        ssb.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().getTypeface()), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!field.text.isEmpty()) {
            int length = ssb.length();
            String text = "\n" + field.text;
            // With an empty title, every newline is removed, including any inside field.text, so
            // the subtitle starts at position 0.
            if (length == 0) {
                text = text.replace("\n", "");
            }

            ssb.append(text);
            ssb.setSpan(new TypefaceSpan(AppFonts.formCellSubtitleFont().getTypeface()), length, text.length() + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Relies on the cell already holding LinearLayout.LayoutParams. A cell with no title
            // is fixed at 40 dp, for example 120 px at density 3.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();

            if (field.title.isEmpty()) {
                params.height = Math.round(density * 40);
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Half opacity marks a cell that is inactive or has no title.
        if (!active || field.title.isEmpty()) {
            titleView.setAlpha(0.5f);
        } else if (active) {
            titleView.setAlpha(1.0f);
        }

        // setFont runs before setText, and the spans carry their own typefaces over the title and
        // subtitle ranges.
        FontUtils.setFont(titleView, AppFonts.formCellSubtitleFont());
        titleView.setText(ssb);
    }

    private String getCurrentSelectedOption() {
        String unknown = GardafenSdk.analytics.localize("Unknown status");
        String selectedOption = unknown;
        // If several options are selected, the last one's text wins. With none selected, the
        // localized "Unknown status" is returned.
        for (FieldOption option : field.options) {
            if (option.selected) {
                selectedOption = option.text;
            }
        }
        return selectedOption;
    }

    /**
     * Mirror of selectNo: marks the cell active, selects every option named "Y" and clears every
     * option named "N".
     */
    private void selectYes() {
        active = true;
        updateText();
        updateStatusIcon();
        activity.dismissDialog();
        for (FieldOption option : field.options) {
            if (option.name.equals("Y")) {
                option.selected = true;
            }
            if (option.name.equals("N")) {
                option.selected = false;
            }
        }
        optionPicker.setExtraDescription(getCurrentSelectedOption());
    }

    public static boolean attachTo(MainActivity activity, ViewGroup parent, FormField field, int index) {
        OptionCellView cell = new OptionCellView(activity, field);
        ScreenFieldRenderer.Helper helper = ScreenFieldRenderer.Helper;
        helper.addFieldView(cell, parent, index);
        if (parent instanceof ConstraintLayout) {
            helper.applyFieldPadding(activity, field);
        }
        return true;
    }

    private void showDialog() {
        // No dialog is shown for a cell without a title.
        if (field.title.isEmpty()) {
            return;
        }

        String yesOptionText = "";
        String noOptionText = "";
        // The "Y" option's text labels the yes button. Every other option overwrites noOptionText,
        // so the last option not named "Y" labels the no button.
        for (FieldOption option : field.options) {
            if (option.name.equals("Y")) {
                yesOptionText = option.text;
            } else {
                noOptionText = option.text;
            }
        }
        // Both labels are required; without them, no dialog is shown.
        if (yesOptionText.isEmpty() || noOptionText.isEmpty()) {
            return;
        }

        final Dialog dialog = activity.createDialog();
        dialog.show();

        ((TextView) dialog.findViewById(IdRes.cbx_message)).setText(getDialogMessage());

        TextView button = (TextView) dialog.findViewById(IdRes.right_button);
        final String buttonLabel = getDialogButtonLabel();
        // The right button is shown only for allergy or medicine fields, which get a label, and it
        // is announced as a heading.
        if ((button != null) && (buttonLabel != null)) {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonLabel);
            ViewCompat.setAccessibilityDelegate(button, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setHeading(true);
                }
            });
        }

        ((TextView) dialog.findViewById(IdRes.left_button)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left button only closes the dialog and leaves the selection unchanged.
                activity.dismissDialog();
            }
        });
        // No is added before Yes, so it appears first in the group.
        RadioGroup rg = (RadioGroup) dialog.findViewById(IdRes.cbx_group);
        RadioButton buttonNo = AppUtils.createRadioButton(activity);
        buttonNo.setText(noOptionText);
        buttonNo.setTextColor(getResources().getColor(ColorRes.text));
        rg.addView(buttonNo);
        RadioButton buttonYes = AppUtils.createRadioButton(activity);
        buttonYes.setText(yesOptionText);
        rg.addView(buttonYes);

        // With the voice assistant on, choosing a radio only reveals the confirm button, and the
        // choice is applied on confirm. Otherwise, a tap on either radio applies it at once.
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            TextView nextButton = (TextView) dialog.findViewById(IdRes.dialogButton);
            rg.setOnCheckedChangeListener((group, checkedId) -> updateNoteVisibility(nextButton, group, checkedId));
            nextButton.setOnClickListener(v -> onDialogConfirm(buttonNo, v));
        } else {
            buttonNo.setOnClickListener(this::onNoClick);
            buttonYes.setOnClickListener(this::onYesClick);
        }

        // The current state is checked after the listeners are set. In the voice assistant case,
        // the group's change listener therefore fires and shows the confirm button straight away.
        if (active) {
            buttonYes.setChecked(true);
        } else {
            buttonNo.setChecked(true);
        }
    }

    /**
     * Besides storing the flag, this tells the delegate whether to include its default hint,
     * following canToggle.
     */
    private void setActive(boolean active) {
        this.active = active;
        if (optionPicker != null) {
            optionPicker.setIncludeDefaultHint(canToggle());
        }
    }

    /**
     * Allergy takes precedence over medicine. Other fields get null, which keeps the right button
     * hidden.
     */
    private String getDialogButtonLabel() {
        if (field.params.contains("TDFieldOptionIsAllergy")) {
            return GardafenSdk.analytics.localize("Update Allergy");
        }
        if (field.params.contains("TDFieldOptionIsMedicine")) {
            return GardafenSdk.analytics.localize("Update Medication");
        }
        return null;
    }

    private String getDialogMessage() {
        String message = "";

        if (field.params.contains("TDFieldOptionIsAllergy")) {
            message = field.title + "\n" + GardafenSdk.analytics.localize("Reaction") + ": " + field.text;
        } else {
            // Other fields read field.text as a dosage and then a frequency, separated by ", ".
            // For example, "2 tablets, twice daily" gives Quantity "2 tablets" and Frequency
            // "twice daily". Text without that separator leaves the message empty, and any parts
            // after the second are ignored.
            String[] freqdosage = field.text.split(", ");

            if (freqdosage.length > 1) {
                String dosage = freqdosage[0];
                String frequency = freqdosage[1];
                message = field.title + "\n" + GardafenSdk.analytics.localize("Quantity") + ": " + dosage + "\n" + GardafenSdk.analytics.localize("Frequency") + ": " + frequency;
            }
        }

        return message;
    }

    private static void updateNoteVisibility(TextView nextButton, RadioGroup group, int checkedId) {
        // The confirm button shows only while a radio is checked; a checkedId of -1 means none is
        // checked.
        if (checkedId != -1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    private void onDialogConfirm(RadioButton button, View source) {
        // A checked No radio selects No; anything else, including no choice at all, selects Yes.
        if (button.isChecked()) {
            selectNo();
        } else {
            selectYes();
        }
        activity.dismissDialog();
    }

    @Override
    public Object getFieldValue() {
        // Treatment fields that have an action report the action's data instead of the options.
        if (field.params.contains("TDFieldOptionIsTreatment")) {
            if (field.action != null) {
                return field.action.data;
            }
        }
        // Otherwise the first selected option's value is returned, or "Y" when no option is
        // selected.
        for (FieldOption option : field.options) {
            if (option.selected) {
                return option.value;
            }
        }
        return "Y";
    }

    @Override
    public void reset() {

    }

    @Override
    public void setFieldValue(Object value) {

    }

    private boolean canToggle() {
        // An inactive medicine can no longer be toggled
        return active || !field.params.contains("TDFieldOptionIsMedicine");
    }

    private void onNoClick(View v) {
        selectNo();
    }

    private void onYesClick(View v) {
        selectYes();
    }
}
