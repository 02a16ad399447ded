/*
 * Builds one editable form row from a FormField: the title, the input container that
 * FormFieldFactory chooses, and the error line, stacked vertically. Most accessors forward to the
 * container and act only when it is of the matching kind (text, dropdown, loading or time). For
 * other kinds they return null or do nothing. The form status alone drives the error line, the
 * container's error look and the accessibility description, and every error path goes through
 * setFormStatus. Validation combines the container's bypass flag, the field's regex and the
 * container's async error, and getFieldErrorMessage picks its message in the matching order.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.field.container.DropdownField;
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.LoadingFieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.TimeFieldContainer;

import app.accessibility.LabelledCompat;
import app.attachment.AccessibilityConfig;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ErrorAwareField;
import app.attachment.TimedEventListener;
import app.form.support.FormFieldFactory;
import app.screen.BaseScreen;
import app.util.CallState;
import fieldlayout.ScreenFieldRenderer;
import res.DimenRes;
import res.IdRes;

/**
 * Editable form field: an optional title above the input container that FormFieldFactory picks
 * for the field's params and options (text, dropdown, date, phone, card number ...), and an error
 * line below it. The form status (Idle or Error with its message) drives the error line.
 */
public class FormFieldView extends LinearLayout implements app.attachment.FormFieldView, ErrorAwareField {

    /**
     * Status of the field within its form: Idle, or Error with the message shown under the field.
     */
    public static abstract class FormStatus {
        public static final FormStatus Idle = new FormStatus() {};

        public static final class Error extends FormStatus {
            private final String message;

            public Error(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    private final FormField field;
    private final TextView titleView;
    private final TextView errorView;
    private final FieldContainer container;
    /**
     * Starts Idle, so a new field shows no error until setFormStatus or setErrorStatus is called.
     */
    private FormStatus formStatus = FormStatus.Idle;
    /**
     * Holds the last message that an Error status carried or that setErrorMessage stored. It is
     * kept after the field goes back to Idle, so setErrorStatus(true) shows it again.
     */
    private String errorMessage;

    public FormFieldView(MainActivity2 activity, FormField field, BaseScreen screen) {
        super(activity);
        this.field = field;
        // Back-reference so that code holding only the FormField can reach its view.
        field.view = this;
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A field without a title gets no title view; callers check getTitleView for null.
        if (!TextUtils.isEmpty(field.title)) {
            titleView = new TextView(activity);
            titleView.setId(IdRes.fieldTitle);
            titleView.setText(field.title);
            FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont());
            addView(titleView);
        } else {
            titleView = null;
        }

        // The error line exists before the container is built, since the container may report a
        // status while it is set up; it is placed below the container.
        errorView = new TextView(activity);
        errorView.setTextColor(Color.RED);
        FontUtils.setFont(errorView, AppFonts.fieldBodyFont());
        errorView.setVisibility(GONE);

        // The factory receives this view while container is still unassigned, which is why
        // setFormStatus checks container for null.
        container = FormFieldFactory.INSTANCE.create(field, activity, this, screen);
        addView((View) container);
        // The input id can only be assigned once the container exists; dropdown and picker
        // containers have no EditText, so nothing is tagged for them.
        EditText input = getEditText();
        if (input != null) {
            input.setId(IdRes.field_input);
        }
        // Added last so the error line sits under the container; the child order is title,
        // container, error.
        addView(errorView);

        ViewCompat.setAccessibilityDelegate(this, new FieldAccessibility(this));
    }

    /** Builds the view for [field]; the screen, when given, receives its key and focus events. */
    public static FormFieldView createForField(MainActivity2 activity, FormField field, BaseScreen screen) {
        return new FormFieldView(activity, field, screen);
    }

    /** Builds a plain text field holding [text], with [placeholder] as its hint. */
    public static FormFieldView createWithValue(MainActivity2 activity, String text, String placeholder, BaseScreen screen) {
        FormField field = new FormField();
        field.type = "formTextField";
        // Nulls become empty strings, so the built field never holds a null text or placeholder.
        field.text = text != null ? text : "";
        field.placeholder = placeholder != null ? placeholder : "";
        return new FormFieldView(activity, field, screen);
    }

    /** Builds the view for a "formTextField" and adds it to [root] at [index] (-1 appends). */
    public static boolean addToRoot(MainActivity2 activity, ViewGroup root, FormField field, int index, BaseScreen screen) {
        FormFieldView view = new FormFieldView(activity, field, screen);
        // Padding is applied after the view is placed, and the result reports whether addToParent
        // added it.
        boolean added = ScreenFieldRenderer.Helper.addToParent(activity, root, index, view, field);
        ScreenFieldRenderer.Helper.applyFieldPadding(activity, field);
        return added;
    }

    // region app.attachment.FormFieldView

    @Override
    public FormField getField() {
        return field;
    }

    /** The container's value; an empty string when it has none. */
    @Override
    public String getFieldValue() {
        String value = container.getFieldValue();
        // Null is mapped to an empty string so callers such as isValid can trim the value without
        // a null check.
        return value != null ? value : "";
    }

    @Override
    public void setFieldValue(Object value) {
        // Unlike setTextValue, a null value reaches the container as null rather than as an empty
        // string.
        container.setFieldValue(value != null ? value.toString() : null);
    }

    @Override
    public void refresh() {
        if (titleView != null) {
            // Only the title font is reapplied; the container and the error line keep theirs.
            FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont());
        }
    }

    @Override
    public void reset() {
        // errorMessage is not cleared, so a later setErrorStatus(true) shows the previous message
        // again.
        container.setText("");
        setFormStatus(FormStatus.Idle);
    }

    @Override
    public int getBottomMargin() {
        // Only a field flagged as last in its form gets the extra bottom margin; every other field
        // reports 0.
        if (field.params.contains("TDFieldOptionIsLast")) {
            return getResources().getDimensionPixelSize(DimenRes.lastFieldBottomMargin);
        }
        return 0;
    }

    // endregion

    // region text and views

    public String getText() {
        return container.getText();
    }

    public void setTextValue(String value) {
        container.setText(value != null ? value : "");
    }

    /** Shows styled text in the input without going through the container's formatting. */
    public void setDecoratedText(SpannableStringBuilder text) {
        EditText input = getEditText();
        if (input == null) {
            return;
        }
        input.setText(text);
        // Puts the cursor after the last character so typing continues at the end of the styled
        // text.
        input.setSelection(input.getText().length());
    }

    public String getTitle() {
        return field.title;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /** Helper text shown under the title; a form field has none, so this is always null. */
    public TextView getHelperTextView() {
        return null;
    }

    public TextView getErrorView() {
        return errorView;
    }

    /** The text input of text containers; null for dropdowns and pickers. */
    public EditText getEditText() {
        if (container instanceof TextFieldContainer) {
            return ((TextFieldContainer) container).getTextInputView();
        }
        return null;
    }

    public View getCloseButton() {
        if (container instanceof TextFieldContainer) {
            return ((TextFieldContainer) container).getCloseButton();
        }
        return null;
    }

    public ViewGroup getStatusContainer() {
        return container.getStatusContainer();
    }

    public ImageView getLeftIcon() {
        View icon = container.getLeftIcon();
        // A left icon that is not an ImageView is reported as null, so setLeftIconTint does
        // nothing for it.
        return icon instanceof ImageView ? (ImageView) icon : null;
    }

    /** Shows [drawableRes] as the left icon at [size] px square; a tint of 0 leaves it untinted. */
    public void setLeftIconTint(int drawableRes, int size, int tint) {
        ImageView icon = getLeftIcon();
        if (icon == null) {
            return;
        }
        icon.setImageResource(drawableRes);
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        // The size is applied only when the icon already has layout params; otherwise only the
        // image and tint change.
        if (params != null) {
            params.width = size;
            params.height = size;
            icon.setLayoutParams(params);
        }
        if (tint != 0) {
            icon.setColorFilter(tint);
        } else {
            icon.clearColorFilter();
        }
        icon.setVisibility(VISIBLE);
    }

    public View getDropDown() {
        if (container instanceof DropdownField) {
            return ((DropdownField) container).getDropDown();
        }
        return null;
    }

    public View getDownArrow() {
        if (container instanceof DropdownField) {
            return ((DropdownField) container).getDownArrow();
        }
        return null;
    }

    public void removeDownArrow() {
        View arrow = getDownArrow();
        // Removal needs the parent to be a ViewGroup; an arrow that is already detached is left as
        // it is.
        if (arrow != null && arrow.getParent() instanceof ViewGroup) {
            ((ViewGroup) arrow.getParent()).removeView(arrow);
        }
    }

    public void setDropdownSelection(int selection) {
        if (container instanceof DropdownField) {
            ((DropdownField) container).setDropdownSelection(selection);
        }
    }

    public void showLoading() {
        if (container instanceof LoadingFieldContainer) {
            ((LoadingFieldContainer) container).setLoading(true);
        }
    }

    public void hideLoading() {
        if (container instanceof LoadingFieldContainer) {
            ((LoadingFieldContainer) container).setLoading(false);
        }
    }

    public void setTimeInterval(float timeInterval) {
        if (container instanceof TimeFieldContainer) {
            ((TimeFieldContainer) container).setTimeInterval(timeInterval);
        }
    }

    /** Empties a date picker field; its pickers go back to the next selectable time. */
    public void clearDatePicker() {
        if (container instanceof TimeFieldContainer) {
            // Only time containers are affected; calling this on any other kind of field leaves
            // its text in place.
            container.setText("");
            ((TimeFieldContainer) container).stop();
        }
    }

    // endregion

    // region listeners and focus

    public void setEditTextActionListener(TextFieldContainer.EditTextActionListener listener) {
        if (container instanceof TextFieldContainer) {
            ((TextFieldContainer) container).setEditTextActionListener(listener);
        }
    }

    public void setOnDeactivatedListener(TextFieldContainer.OnDeactivatedListener listener) {
        if (container instanceof TextFieldContainer) {
            ((TextFieldContainer) container).setOnDeactivatedListener(listener);
        }
    }

    public void setOnAsyncValidationListener(TimedEventListener listener) {
        container.setAsyncValidationListener(listener);
    }

    public boolean getBypassIsValid() {
        return container.getBypassIsValid();
    }

    public void setBypassIsValid(boolean bypass) {
        container.setBypassIsValid(bypass);
    }

    /** Lets the field take focus again, or takes it away while the form is disabled. */
    public void handleFocusChange(boolean enable) {
        // Both flags change together, so while disabled the field can be focused neither by key
        // navigation nor by touch.
        container.setContainerFocusable(enable);
        container.setContainerFocusableInTouchMode(enable);
        if (!enable) {
            // Focus is dropped only when disabling; enabling leaves focus where it is.
            clearFocus();
        }
    }

    /** Opens the field: text fields get focus and the keyboard, other fields are tapped. */
    public void onFocused() {
        EditText input = getEditText();
        if (input != null) {
            // The keyboard is requested only when the input actually took focus; a refused focus
            // request shows nothing.
            if (input.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            return;
        }
        View dropDown = getDropDown();
        if (dropDown != null) {
            // Dropdowns open through a click on the dropdown view itself; other containers receive
            // the click directly.
            dropDown.performClick();
        } else {
            ((View) container).performClick();
        }
    }

    /** Puts the container back to its default look and clears the form error. */
    public void resetStatus() {
        // Unlike clearErrorMessage, this forces the container to DEFAULT whatever status it had,
        // not only when it was in ERROR.
        container.setStatus(FieldContainer.FieldStatus.DEFAULT);
        setFormStatus(FormStatus.Idle);
    }

    // endregion

    // region status and errors

    /** Animates the next layout change of the form holding this field. */
    public void animateLayoutChange() {
        ViewParent parent = getParent();
        // Must be called before the change it should animate. It animates the parent so that
        // siblings moved by the error line animate too, and falls back to this view when the
        // parent is not a ViewGroup.
        TransitionManager.beginDelayedTransition(parent instanceof ViewGroup ? (ViewGroup) parent : this);
    }

    public void clearErrorMessage() {
        setFormStatus(FormStatus.Idle);
    }

    public FormStatus getFormStatus() {
        return formStatus;
    }

    /**
     * Error shows its message under the field and puts the container in its error look; Idle hides
     * the message and takes the container out of the error look.
     */
    public void setFormStatus(FormStatus status) {
        // A null status is treated as Idle.
        FormStatus newStatus = status != null ? status : FormStatus.Idle;
        FormStatus oldStatus = formStatus;
        formStatus = newStatus;
        if (newStatus instanceof FormStatus.Error) {
            String message = ((FormStatus.Error) newStatus).getMessage();
            errorMessage = message;
            errorView.setText(message);
            // An Error with an empty message still puts the container in its error look but shows
            // no text line.
            errorView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
            if (container != null) {
                container.setStatus(FieldContainer.FieldStatus.ERROR);
            }
            // Only the switch into Error is announced. Going from Idle to Error("Required") speaks
            // the message, while a later Error("Too short") updates the text silently.
            if (!TextUtils.isEmpty(message) && !(oldStatus instanceof FormStatus.Error)) {
                announceForAccessibility(message);
            }
        } else {
            errorView.setText(null);
            errorView.setVisibility(GONE);
            // Other container statuses are left as they are; only the error look is undone.
            if (container != null && container.getStatus() == FieldContainer.FieldStatus.ERROR) {
                container.setStatus(FieldContainer.FieldStatus.DEFAULT);
            }
        }
    }

    public boolean isErrorStatus() {
        return formStatus instanceof FormStatus.Error;
    }

    public boolean hasErrorStatus() {
        // hasErrorStatus and hasError both give exactly the answer of isErrorStatus.
        return isErrorStatus();
    }

    public boolean hasError() {
        return isErrorStatus();
    }

    /** true shows the last error message given (or the field's own), false clears it. */
    public void setErrorStatus(boolean hasError) {
        if (hasError) {
            // A message from setErrorMessage or from an earlier Error wins; one is built from the
            // validation state only when none was ever given.
            setFormStatus(new FormStatus.Error(errorMessage != null ? errorMessage : getFieldErrorMessage()));
        } else {
            setFormStatus(FormStatus.Idle);
        }
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
        // While Idle the message is only stored. While in error it replaces the shown one without
        // a new announcement, because the old status is already Error.
        if (isErrorStatus()) {
            setFormStatus(new FormStatus.Error(message));
        }
    }

    /**
     * Empty values are invalid unless the field is optional (or validation is bypassed); a value
     * must match the field's regex when it has one, and must not have failed async validation.
     */
    public boolean isValid() {
        String value = getFieldValue();
        // Whitespace counts as empty: "  " trims to "", and the result is then the container's
        // bypass flag alone, so the regex and async checks are skipped.
        if (value.trim().isEmpty()) {
            return container.getBypassIsValid();
        }
        if (field.params.contains("TDFieldOptionRegexValidation")) {
            // The regex check runs only for fields carrying TDFieldOptionRegexValidation, and the
            // pair's first value tells whether the value matched.
            Pair<Boolean, String> status = CallState.validateRegex(field, value);
            if (!status.first) {
                return false;
            }
        }
        // A value that passes the regex is still invalid while the container reports an async
        // validation error.
        return getAsyncValidationError() == null;
    }

    public String getFieldErrorMessage() {
        // The async error comes first, then the regex message, and last the localized
        // missing-field text built from the formatted title.
        String asyncError = getAsyncValidationError();
        if (asyncError != null) {
            return asyncError;
        }
        String value = getFieldValue();
        if (!value.trim().isEmpty() && field.params.contains("TDFieldOptionRegexValidation")) {
            Pair<Boolean, String> status = CallState.validateRegex(field, value);
            // A failed regex that comes without a message falls through to the missing-field text.
            if (!status.first && status.second != null) {
                return status.second;
            }
        }
        String fieldTitle = AppUtils.formatFieldTitle(field.title);
        return GardafenSdk.analytics.getLocalizedString("%s field is missing", fieldTitle);
    }

    private String getAsyncValidationError() {
        // The type is fully qualified because it shares this class's simple name. Containers of
        // any other type report no async error.
        if (container instanceof com.gardafen.members.sdk.views.form.text.field.container.FormFieldView) {
            return ((com.gardafen.members.sdk.views.form.text.field.container.FormFieldView) container).getAsyncValidationError();
        }
        return null;
    }

    // endregion

    /**
     * Reads the field as its title (with the row index MultiValueFormField gives repeated rows)
     * followed by the error message while the field is in error.
     */
    private static final class FieldAccessibility extends LabelledCompat<FormFieldView> {

        FieldAccessibility(FormFieldView view) {
            super(view, AccessibilityConfig.current(), GardafenSdk::isVoiceAssistantEnabled);
        }

        @Override
        protected String getLabel() {
            String title = getView().getTitle();
            // An empty title yields no label rather than an empty one.
            return TextUtils.isEmpty(title) ? null : title;
        }

        @Override
        protected String getDescription() {
            FormStatus status = getView().getFormStatus();
            // The description exists only while in error, so a field that recovers reads its title
            // alone.
            return status instanceof FormStatus.Error ? ((FormStatus.Error) status).getMessage() : null;
        }
    }
}
