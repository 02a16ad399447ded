/*
 * Builds a multi-line text input row: an optional title label, a divider, an editor row pairing an
 * EditText with an initially hidden error icon, a closing divider and an optional character
 * counter. Locked fields show their text as a bold read-only label instead and have no EditText;
 * the validation, error and setter methods check for that. Each edit writes the text into
 * field.text and clears any shown error. isValid checks presence and then an optional regex
 * through CallState. Error flags and messages live in a FieldErrorState, while setErrorStatus
 * shows or hides the icon and resizes the editor to make room.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.ErrorAwareField;
import app.attachment.FieldErrorState;
import app.attachment.FieldLabels;
import app.attachment.FormFieldView;

import app.util.CallState;

import display.DensityUtils;

import fieldlayout.ScreenFieldRenderer;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;

import java.util.Locale;

public final class FormTextField extends LinearLayout implements FormFieldView, ErrorAwareField
{
    public static String viewType = "formTextView";
    private FormField field;
    private final FieldErrorState errorState;

    /**
     * A full-width strip in the text-field divider color, dividerHeight tall; a new one is made
     * for each of the two dividers, since a view can have only one parent.
     */
    private View createDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(ColorRes.textFieldDivider));
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenRes.dividerHeight)));
        return divider;
    }

    public FormTextField(final Activity activity, final FormField field)
    {
        super(activity);

        final EditText editText;
        final float density = getResources().getDisplayMetrics().density;
        this.field = field;
        field.view = this;
        // mainActivity stays null for other Activity types. Error-cleared callbacks are then
        // skipped.
        if(activity instanceof MainActivity) this.mainActivity = (MainActivity)activity;
        errorState = new FieldErrorState(field);
        setOrientation(VERTICAL);

        // Layout Params
        getResources().getDimensionPixelSize(DimenRes.formFieldMargin);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Query
        final String fieldTitle = field.title;
        // With TDFieldOptionCapitalizeCharacters only this initial text is upper-cased, not later
        // typing; Locale.ENGLISH gives the same result on any device locale, e.g. "i" never
        // becomes a dotted capital.
        String fieldQuery = field.text;
        String fieldPlaceholder = field.placeholder;

        //CapitalizeCharacters
        if(field.params.contains("TDFieldOptionCapitalizeCharacters")) fieldQuery = fieldQuery.toUpperCase(Locale.ENGLISH);

        // Padding
        int padding = Math.round(8f * density);

        // Question
        if(! fieldTitle.isEmpty()) {
            final TextView textView = new FormTextLabelTextView(activity);
            textView.setText(fieldTitle);
            textView.setPadding(0, 0, 0, padding);
            FontUtils.setFont(textView, AppFonts.fieldTitleLabelFont());
            addView(textView);
        }

        // Divider
        addView(createDivider(activity));

        // Error Icon
        int width = getResources().getDimensionPixelSize(DimenRes.errorIconWidth);
        // The icon container is built before the locked check so clearErrorState can test its
        // visibility; it is placed in the layout only for editable fields.
        iconContainer = new FrameLayout(activity);
        iconContainer.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        iconContainer.setVisibility(GONE);
        errorIcon = new ImageView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Math.round(9.5f * density);
        errorIcon.setLayoutParams(lp);
        errorIcon.setVisibility(GONE);
        errorIcon.setImageResource(DrawableRes.errorIcon);
        iconContainer.addView(errorIcon);

        // EditText
        boolean isLocked = field.params.contains("TDFieldOptionLocked");
        // Editable fields get the editor row; locked fields with text get a read-only label;
        // locked fields with empty text show nothing between the two dividers. In both locked
        // cases editText stays null.
        if(! isLocked)
        {
            LinearLayout linearLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams linearLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setOrientation(HORIZONTAL);
            linearLayout.setLayoutParams(linearLayoutLp);


            editText = new EditText(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(params);
            // padding is 8dp, e.g. 16px at density 2; the same value pads the read-only label and
            // sits under the title.
            editText.setPadding(padding, padding, padding, padding);
            editText.setBackgroundColor(getResources().getColor(ColorRes.textFieldBackground));
            // The container shares the editor's background, so the icon appears inside the same
            // box.
            iconContainer.setBackgroundColor(getResources().getColor(ColorRes.textFieldBackground));
            // Fixed six-line height with text pinned to the top, so the box keeps its size as
            // lines are added.
            editText.setLines(6);
            editText.setTextColor(Color.BLACK);
            editText.setGravity(Gravity.TOP);

            // Autofill flags exist from API 26; the editor opts in only with
            // TDFieldOptionNativeAutofill and is excluded otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (field.params.contains("TDFieldOptionNativeAutofill")) {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                } else {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
            }

            FontUtils.setFont(editText, AppFonts.fieldBodyFont());
            ColorUtils.applyAccentColor(editText, field.screen == null ? null : field.screen.barColor);

            if(! fieldPlaceholder.isEmpty()) editText.setHint(fieldPlaceholder);
            // The initial text is set before the watcher is attached, so filling it neither clears
            // an error nor touches the counter.
            editText.setText(fieldQuery);

            // Listeners
            editText.addTextChangedListener(new TextWatcher() {

                // Every edit first clears a shown error, so the icon goes away as soon as the user
                // types.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { clearErrorState(); }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps the model in step with the editor on each change; the counter stays
                    // null unless TDFieldOptionShowCharacterCounter is set.
                    field.text = s.toString();
                    if (characterCounter != null) {
                        characterCounter.updateCounter(s.toString().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            this.editText = editText;
            linearLayout.addView(this.editText);
            linearLayout.addView(iconContainer);

            addView(linearLayout);

            // The content description is "_FormTextField_" plus the field name, plus "|" and the
            // hint when one is set; e.g. name notes and hint Add details give
            // _FormTextField_notes|Add details.
            if(GardafenSdk.isInForeground && field.name != null) {

                String initialContentDescription = "";
                if(editText.getHint() != null && editText.getHint().length() > 0) initialContentDescription = "|" + editText.getHint();
                editText.setContentDescription("_FormTextField_" + field.name + initialContentDescription);
            }


        }
        else if(! fieldQuery.isEmpty())
        {
            final FormTextLabelTextView textView = new FormTextLabelTextView(activity);
            textView.setBold(true);
            textView.setText(fieldQuery);
            textView.setPadding(padding, padding, padding, padding);
            textView.setBackgroundColor(getResources().getColor(ColorRes.textFieldBackground));
            addView(textView);
        }

        // Divider
        addView(createDivider(activity));

        // Character Counter
        if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
            // createCounter appends the counter after the closing divider, so it becomes the last
            // child.
            characterCounter = createCounter(activity, field);
        }
    }

    @Override
    public void refresh() { }

    @Override
    public void reset() { }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(DimenRes.textFieldBottomMargin);
    }

    @Override
    public boolean isValid() {

        // A locked field has no editor, so it passes the presence check and goes straight to the
        // regex step.
        boolean valid = true;

        final EditText editText = this.editText;
        if(editText != null) {
            final String query = editText.getText().toString();
            valid = ! query.isEmpty();

            // Optional
            if(! valid && field.params.contains("TDFieldOptionIsOptional")) {
                // An empty optional field returns true at once and skips the regex; e.g. "" passes
                // when optional and fails otherwise.
                return true;
            }
        }
        // Regex, checked only when something was entered
        if(field.params.contains("TDFieldOptionRegexValidation") && valid) {
            // The regex runs only on a value that passed the presence check, and its boolean
            // becomes the result.
            final Object query = this.getFieldValue();
            final Pair<Boolean, String> status = CallState.validateRegex(field, (String)query);
            valid = status.first;
        }

        return valid;
    }

    public String getRegexErrorMessage() {

        // Returns null when the field is valid or has no regex option; otherwise it returns
        // validateRegex's message, which an empty required field with the regex option also
        // reaches.
        if(isValid()) return null;
        if(! field.params.contains("TDFieldOptionRegexValidation")) return null;
        final Object query = this.getFieldValue();
        final Pair<Boolean, String> status = CallState.validateRegex(field, (String)query);
        return status.second;
    }

    @Override
    public String getFieldErrorMessage() {

        // Starts from the localized missing-field text built from the formatted title; when a
        // regex message exists and the regex option is set, that message replaces it, otherwise it
        // is appended after a colon.
        final String fieldTitle = AppUtils.formatFieldTitle(this.getField().title);
        String message = GardafenSdk.Localizer.localize("%s field is missing", fieldTitle);

        // Regex
        final String regexErrorMessage = getRegexErrorMessage();
        if(regexErrorMessage != null) {
            final boolean isMessageOnly = getField().params.contains("TDFieldOptionRegexValidation");
            if(isMessageOnly) {
                message = regexErrorMessage;
            }
            else {
                message += ": " + regexErrorMessage;
            }
        }

        return message;
    }

    @Override
    public Object getFieldValue() {
        // Reads the editor text when field.view is an EditText; otherwise returns field.text,
        // which the text watcher updates on each edit.
        FormField field = this.field;
        View view = field.view;
        if(view != null && view instanceof EditText) {
            EditText editText = (EditText) view;
            String query = editText.getText().toString();
            return query;
        }
        return field.text;
    }

    /**
     * errorIcon and iconContainer are created in every case; editText is null for locked fields,
     * characterCounter unless its option is set, and mainActivity for other Activity types.
     */
    private ImageView errorIcon;
    private FrameLayout iconContainer;
    private MainActivity mainActivity;
    private EditText editText;
    private CharacterCounterView characterCounter;

    private void clearErrorState()
    {
        // Acts only while the error icon is showing, so repeat calls do nothing and the activity
        // hears once per cleared error; the editor returns to full width.
        if(iconContainer.getVisibility() == VISIBLE) {
            iconContainer.setVisibility(GONE);
            errorIcon.setVisibility(GONE);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if(this.mainActivity != null) {
                this.mainActivity.onFieldErrorCleared();
            }
        }
    }

    private void showErrorState()
    {
        // Narrows the editor by the icon width so both fit on one row; e.g. a 1000px-wide field
        // with a 60px icon leaves 940px.
        int width = this.getWidth() - getResources().getDimensionPixelSize(DimenRes.errorIconWidth);
        editText.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        if(iconContainer != null) { iconContainer.setVisibility(VISIBLE); }
        if(errorIcon != null) { errorIcon.setVisibility(VISIBLE); }
    }

    @Override
    public boolean hasError() {
        return errorState.hasError();
    }

    @Override
    public void setErrorMessage(String message) {
        errorState.setErrorMessage(message);
    }

    @Override
    public boolean hasErrorStatus() { return errorState.hasErrorStatus(); }

    @Override
    public void setErrorStatus(boolean hasError) {
        // Records the flag in errorState first, then updates the visible icon and editor width to
        // match.
        errorState.setErrorStatus(hasError);
        if (hasError) {
            showErrorState();
        } else {
            clearErrorState();
        }
    }

    @Override
    public void setFieldValue(Object value) {
        // Ignored for locked fields and for values that are not Strings.
        if (this.editText == null || !(value instanceof String)) {
            return;
        }

        String text = (String)value;
        // setText also fires the text watcher, which clears a shown error and writes field.text
        // before the counter is updated here.
        editText.setText(text);
        if (characterCounter != null) {
            characterCounter.updateCounter(text.length());
        }
    }

    @Override
    public FormField getField() { return field; }

    public static boolean createAndAdd(Activity activity, ViewGroup container, FormField field, int insertAt)
    {
        // Builds the row, lets ScreenFieldRenderer.Helper insert it at insertAt, then applies the
        // field padding; the result is addToParent's flag.
        FormTextField textField = new FormTextField(activity, field);
        ScreenFieldRenderer.Helper helper = ScreenFieldRenderer.Helper;
        boolean result = ScreenFieldRenderer.Helper.addToParent(activity, container, insertAt, textField, field);
        helper.applyFieldPadding(activity, field);

        return result;
    }

    private CharacterCounterView createCounter(Activity activity, FormField field) {
        // A missing maximum is passed to the counter as 0, while the minimum is passed as
        // returned.
        Integer minimumCharacters = FieldLabels.getMinCharacters(field);
        Integer maximumCharacters = FieldLabels.getMaxCharacters(field);
        CharacterCounterView characterCounter = new CharacterCounterView(activity,
                minimumCharacters,
                maximumCharacters == null ? 0 : maximumCharacters);

        ((ViewGroup)field.view).addView(characterCounter);

        // The counter is added to field.view, which the constructor set to this row; it is aligned
        // to the end, with a 4dp top margin below the divider.
        characterCounter.setGravity(Gravity.END);
        ViewGroup.MarginLayoutParams counterLayoutParams = (ViewGroup.MarginLayoutParams) characterCounter.getLayoutParams();
        counterLayoutParams.topMargin = DensityUtils.dpToPx(4);
        return characterCounter;
    }
}
