/*
 * Renders a checkbox-style form cell whose checked state owns a growable list of text entries,
 * each paired with a relationship dropdown when the field carries TDFieldOptionIsFamilyHistory. At
 * construction the stored field.text is split on "|" into entries, and each entry on "/" into text
 * and relationship; getFieldValue joins them back in the same shape. Entries are stacked in a
 * ConstraintLayout, with an "Add new" button and a trailing separator below it. Checking the box
 * creates the first entry, and unchecking or clearing removes them all. Remove buttons show on
 * entries only while two or more exist.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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

import app.accessibility.LabelledCompat;
import accessibility.RemoveButtonAccessibilityDelegate;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ErrorAwareField;
import app.attachment.FieldErrorState;
import attachment.RefreshableField;
import widgets.ActionButton;
import accessibility.CheckBoxDetailsAccessibilityDelegate;
import display.DensityUtils;
import fieldlayout.ScreenFieldRenderer;
import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import app.screen.BaseScreen;
import app.util.ViewAccessibilityKt;
import app.form.support.ErrorMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

/**
 * Every FormFieldView in fieldViews is also a child of fieldContainer; in family-history mode its
 * dropdown is a sibling child, reachable only through the entry's IdRes.relationshipField tag.
 */
public final class MultiValueFormField extends CellWithCheckView implements ErrorAwareField {
    public static String MULTI_TYPE_NAME = "cellWithCheckMultiple";

    private final FieldErrorState errorHelper;
    private final ConstraintLayout fieldContainer;
    private int horizontalMargin;
    private int fieldStartMargin;
    private ActionButton addButton;
    /**
     * Entries in visual order; each is constrained below the one before it, so removing one needs
     * the constraints relinked as removeField does.
     */
    private List<FormFieldView> fieldViews = new ArrayList<>();
    private BaseScreen formListener;
    /**
     * Shown and hidden with the add button only when the field has TDFieldOptionIsLast; otherwise
     * it stays invisible as created.
     */
    private View lastSeparator;

    /**
     * Order matters here: the container needs its generated id before the add button is ruled
     * below it, the add button and separator must exist before setUpResponseFields changes their
     * visibility, and field.text is cleared only after it has been parsed.
     */
    public MultiValueFormField(MainActivity activity, BaseScreen formListener, final FormField field) {
        super(activity, field);

        this.formListener = formListener;

        horizontalMargin = activity.getDimenPx(DimenRes.horizontalMargin);

        fieldStartMargin = activity.getDimenPx(DimenRes.fieldStartMargin);

        errorHelper = new FieldErrorState(field);

        String addNewText = GardafenSdk.analytics.getLocalizedString("Add new");
        FormField addNewField = new FormField();
        addNewField.params.add("TDFieldOptionBold");
        addNewField.params.add("TDFieldOptionAdjustIcon");
        addNewField.name = "addNewResponse";
        addNewField.title = addNewText;
        // The spoken label joins the button text and this cell's title with a space, e.g. "Add new
        // Allergies".
        addNewField.accessibilityLabel = formatLabel(addNewText, field.title);
        addNewField.type = "text";
        if (AppUtils.usePurpleAccent(GardafenSdk.getContext())) {
            addNewField.color = "purple";
            addNewField.textColor = "purple";
        } else {
            addNewField.color = "green";
        }
        addNewField.image = "icn-add-white";
        // addField validates the existing entries first and adds nothing if any is invalid.
        addNewField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                addField();
            }
        };

        fieldContainer = new ConstraintLayout(getContext());
        fieldContainer.setId(generateViewId());
        addView(fieldContainer);
        layoutFieldContainer();

        addButton = new ActionButton(activity, addNewField);
        addButton.setVisibility(View.GONE);
        addButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        addButton.setFocusable(true);
        addView(addButton);
        layoutAddButton();

        // Also assigns the add button's id, which the separator's BELOW rule reads.
        createSeparator();

        setUpResponseFields(field.text);
        // From here on the value lives in the entry views; getFieldValue rebuilds it from them,
        // not from field.text.
        field.text = "";
        updateTitle();

        // The cell is the single accessibility node: icon and title are hidden from the tree and
        // handed to the delegate instead.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewCompat.setAccessibilityDelegate(this, new CheckBoxDetailsAccessibilityDelegate(this, field, titleView, iconView));
    }

    /**
     * Field padding is applied only when the parent is a ConstraintLayout; the method returns true
     * in every case.
     */
    public static boolean attachTo(MainActivity activity, ViewGroup parent, FormField field, int position, BaseScreen screen) {
        MultiValueFormField view = new MultiValueFormField(activity, screen, field);
        ScreenFieldRenderer.Helper renderer = ScreenFieldRenderer.Helper;
        renderer.addFieldView(view, parent, position);

        if (parent instanceof ConstraintLayout) {
            renderer.applyFieldPadding(activity, field);
        }

        return true;
    }

    /**
     * Builds the relationship dropdown for one entry. Its options copy this cell's options,
     * showing localized text and keeping the raw text as the value; text preselects a matching
     * option, and order sets the accessibility index label.
     */
    private FormFieldView createFamilyHistoryField(String text, int order) {
        FormField familyHistoryField = new FormField();
        familyHistoryField.name = "additionalRelationship";
        familyHistoryField.type = "formTextField";
        familyHistoryField.title = GardafenSdk.analytics.getLocalizedString("Relationship");
        // The local named field is declared below, so here field is still the cell's own field;
        // after that declaration the cell's options must be reached as this.field.
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption fieldOption = new FieldOption();
            fieldOption.text = GardafenSdk.analytics.getLocalizedString(field.options.get(i).text);
            fieldOption.value = field.options.get(i).text;
            familyHistoryField.options.add(fieldOption);
        }
        FormFieldView field = FormFieldView.createForField(activity, familyHistoryField, null);

        if (field.getTitleView() != null) {
            setRegularFontLocked(field.getTitleView());
            field.getTitleView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            if (field.getHelperTextView() != null) {
                field.getHelperTextView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        // The arrow's start margin is taken out of the layout: zeroed, and subtracted from the
        // error text margin (not below zero) and from the status container width. Example: arrow
        // margin 12 and error margin 20 leave the error margin at 8.
        if (field.getDownArrow() != null && field.getDropDown() != null && field.getErrorView() != null) {
            //remove the start margin of the arrow
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getDownArrow().getLayoutParams();
            int leftMargin = params.leftMargin;
            params.leftMargin = 0;

            //reduce left margin of error text by the same amount
            LinearLayout.LayoutParams errorParams = (LinearLayout.LayoutParams) field.getErrorView().getLayoutParams();
            errorParams.leftMargin = Math.max(0, errorParams.leftMargin - leftMargin);
            LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) field.getStatusContainer().getLayoutParams();
            statusParams.width -= leftMargin;

            field.getDropDown().setPadding(DensityUtils.dpToPx(8), 0, 0, 0);
        }


        // Preselects the first option whose raw text equals text; with no match, an empty text
        // included, nothing is selected.
        for (int i = 0; i < this.field.options.size(); i++) {
            if (this.field.options.get(i).text.equals(text)) {
                field.setDropdownSelection(i);
                break;
            }
        }

        AccessibilityDelegateCompat accessibilityDelegate = ViewCompat.getAccessibilityDelegate(field);
        // Only a LabelledCompat delegate gets an index, and only for order above 0: order 1 gives
        // the label "2". Entries made by addField pass 0 and get none.
        if (accessibilityDelegate instanceof LabelledCompat && order > 0) {
            ((LabelledCompat) accessibilityDelegate).setIndexLabel(String.valueOf(order + 1));
        }

        return field;
    }

    /**
     * The add button is visible exactly when at least one entry exists; the separator follows it
     * only for a field with TDFieldOptionIsLast.
     */
    private void updateSeparatorVisibility() {
        if (fieldViews.size() == 0) {
            addButton.setVisibility(View.GONE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastSeparator.setVisibility(View.INVISIBLE);
            }
        } else {
            addButton.setVisibility(View.VISIBLE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The cast relies on addView having given the button RelativeLayout params, so this must run
     * after addView. The button sits at the end edge below the entry container.
     */
    private void layoutAddButton() {
        int verticalMargin = activity.getDimenPx(DimenRes.verticalMargin);

        RelativeLayout.LayoutParams separatorLayout = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
        separatorLayout.rightMargin = horizontalMargin;
        separatorLayout.bottomMargin = verticalMargin;
        separatorLayout.topMargin = verticalMargin;
        separatorLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
        separatorLayout.addRule(RelativeLayout.BELOW, fieldContainer.getId());
    }

    /**
     * The container sits below the cell's bottom divider and spans the width minus
     * horizontalMargin on each side.
     */
    private void layoutFieldContainer() {
        RelativeLayout.LayoutParams fieldContainerLayout = (RelativeLayout.LayoutParams) fieldContainer.getLayoutParams();
        fieldContainerLayout.addRule(RelativeLayout.ALIGN_PARENT_START);
        fieldContainerLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
        fieldContainerLayout.addRule(RelativeLayout.BELOW, bottomDivider.getId());
        fieldContainerLayout.leftMargin = fieldContainerLayout.rightMargin = horizontalMargin;
    }

    /**
     * Orders a remove button after its entry for screen-reader traversal. Returns Unit because the
     * Kotlin setAccessibilityBlock expects a function result.
     */
    private static Unit setAccessibilityOwner(FormFieldView view, View host, AccessibilityNodeInfoCompat info) {
        info.setTraversalAfter(view);
        return Unit.INSTANCE;
    }

    /**
     * Drops all entries and dropdowns at once and hides the add button; the check icon and the
     * separator are left as they are.
     */
    private void clearFields() {
        AppUtils.hideKeyboard(activity);
        fieldContainer.removeAllViews();
        fieldViews.clear();
        addButton.setVisibility(View.GONE);
    }

    /**
     * Puts a remove row at the top of an entry: a RelativeLayout with the button right-aligned and
     * the entry's title moved beside it, helper text hidden. The button is kept under the
     * IdRes.removeButton tag, so an entry whose button was hidden just has it shown again instead
     * of getting a second row.
     */
    private void addRemoveButton(final FormFieldView field) {
        if (field.getTag(IdRes.removeButton) != null) {
            ((View) field.getTag(IdRes.removeButton)).setVisibility(View.VISIBLE);
            return;
        }

        String removeText = GardafenSdk.analytics.getLocalizedString("Remove");
        FormField removeField = new FormField();
        removeField.params.add("TDFieldOptionBold");
        removeField.params.add("TDFieldOptionAdjustIcon");
        removeField.name = "remove_field";
        removeField.title = removeText;
        // Uses the entry's text at the moment the button is built, e.g. "Remove Aspirin".
        removeField.accessibilityLabel = formatLabel(removeText, field.getText());
        removeField.type = "text";
        removeField.color = "red";
        removeField.image = "icn-close-white";
        removeField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                removeField(field);
            }
        };


        ActionButton removeButton = new ActionButton(activity, removeField);
        setFieldAccessibility(removeButton, field, removeText, removeField);
        removeButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        removeButton.setFocusable(true);

        FontUtils.setFont(removeButton.label, AppFonts.boldFontLarge());
        removeButton.label.setLetterSpacing(.01f);

        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setId(IdRes.removeRow);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        removeButton.setFocusable(true);
        removeButton.setLayoutParams(params);
        relativeLayout.addView(removeButton);
        field.addView(relativeLayout, 0);
        field.setTag(IdRes.removeButton, removeButton);

        ViewAccessibilityKt.setAccessibilityBlock(removeButton, (host, info) -> setAccessibilityOwner(field, host, info));

        if (field.getTitleView() != null) {
            View helperText = field.getHelperTextView();
            if (helperText != null) {
                helperText.setVisibility(GONE);
            }
            field.removeView(field.getTitleView());
            relativeLayout.addView(field.getTitleView());
        }
    }

    /**
     * Entries without a tagged dropdown, or whose dropdown is already gone from the container, are
     * left untouched.
     */
    private void removeTaggedLayout(FormFieldView field) {
        Object oTaggedField = field.getTag(IdRes.relationshipField);

        if (oTaggedField instanceof FormFieldView) {
            final FormFieldView taggedField = (FormFieldView) oTaggedField;
            if (fieldContainer.indexOfChild(taggedField) != -1) {
                fieldContainer.removeView(taggedField);
            }
        }
    }

    /**
     * Removes an entry and its dropdown, moves focus to the add button and relinks the following
     * entry. Example: with [A, B, C], removing B puts C below A; removing A instead pins B to the
     * container top.
     */
    private void removeField(final FormFieldView field) {
        AppUtils.hideKeyboard(activity);

        if (fieldContainer.indexOfChild(field) != -1) {
            fieldContainer.removeView(field);
            removeTaggedLayout(field);
            addButton.requestFocus();
        }

        int removedIndex = fieldViews.indexOf(field);
        if (removedIndex != -1) {
            fieldViews.remove(removedIndex);
            if (removedIndex < fieldViews.size()) {
                View nextField = fieldViews.get(removedIndex);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) nextField.getLayoutParams();
                if (removedIndex == 0) {
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                } else {
                    params.topToBottom = fieldViews.get(removedIndex - 1).getId();
                }
                nextField.setLayoutParams(params);
            }
        }
        //last remove button, hide it
        if (fieldViews.size() == 1) {
            // The last remaining button is hidden, not removed, so addRemoveButton can show it
            // again when a second entry appears.
            ActionButton lastRemove = (ActionButton) fieldViews.get(0).getTag(IdRes.removeButton);
            if (lastRemove != null) {
                lastRemove.setVisibility(View.GONE);
            }
        }
    }

    private void setFieldAccessibility(ActionButton removeButton, FormFieldView field, String removeText, FormField removeField) {
        ViewCompat.setAccessibilityDelegate(removeButton, createAccessibilityAction(removeButton, field, removeText, removeField));
    }

    /**
     * Regular large font, 0.01 letter spacing and a single line; used for entry and dropdown
     * titles.
     */
    static void setRegularFontLocked(TextView textView) {
        FontUtils.setFont(textView, AppFonts.regularFontLarge());
        textView.setLetterSpacing(.01f);
        textView.setLines(1);
    }

    /**
     * Empty text leaves the box unchecked with no entries. Otherwise the box is marked checked and
     * each "|" piece becomes an entry in order, e.g. "Aspirin|Ibuprofen" gives entries at orders 0
     * and 1.
     */
    private void setUpResponseFields(String text) {
        if (text.isEmpty()) {
            return;
        }

        iconView.setSelected(true);
        iconView.setImageResource(DrawableRes.checkedIcon);
        setAccessibilityState("checked");
        // The pipe is escaped because split takes a regex; split also drops trailing empty pieces,
        // so "a|b|" gives two entries while "|a" gives an empty entry first.
        final String[] fieldValues = text.split("\\|");
        for (int i = 0; i < fieldValues.length; i++) {
            String fieldText = fieldValues[i];
            createField(fieldText, i);
        }
        updateSeparatorVisibility();

        // createField skips the remove button on the first entry, so it is added here once a
        // second exists.
        if (fieldViews.size() > 1) {
            addRemoveButton(fieldViews.get(0));
        }
    }

    /**
     * Assigns the add button's id and adds the separator below it; INVISIBLE keeps its height in
     * the layout, unlike GONE.
     */
    private void createSeparator() {
        addButton.setId(IdRes.addButton);

        lastSeparator = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(DimenRes.separatorHeight));
        params.addRule(RelativeLayout.BELOW, addButton.getId());
        lastSeparator.setLayoutParams(params);
        lastSeparator.setBackgroundColor(getResources().getColor(ColorRes.separator));
        lastSeparator.setVisibility(View.INVISIBLE);
        addView(lastSeparator);
    }

    /**
     * Appends a blank entry, focuses its text box and asks for the soft keyboard. Going from one
     * entry to two gives the first one a remove button; createField gives the new one its own.
     */
    private void addField() {
        if (!validate()) {
            return;
        }

        if (fieldViews.size() == 1) {
            addRemoveButton(fieldViews.get(0));
        }

        final FormFieldView formField = createField("", 0);
        EditText editText = formField.getEditText();
        if (editText != null) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

        updateSeparatorVisibility();
    }

    /**
     * Builds one entry, adds it and any dropdown to the container, constrains it below the
     * previous entry and only then appends it to fieldViews, so fieldViews.size() here counts the
     * entries that existed before.
     */
    private FormFieldView createField(String fieldText, int order) {
        String secondaryValue = "";
        // Entries are stored as "text/relationship"; the -1 limit keeps empty pieces.
        // "Diabetes/Mother" gives text Diabetes and relationship Mother, "Diabetes/" an empty
        // relationship, and any other piece count, such as "Mother", puts the first piece in the
        // relationship and leaves the text empty.
        if (field.params.contains("TDFieldOptionIsFamilyHistory") && !fieldText.isEmpty()) {
            String[] arrFieldValues = fieldText.split("\\/", -1);
            if (arrFieldValues.length == 2) {
                fieldText = arrFieldValues[0];
                secondaryValue = arrFieldValues[1];
            } else if (arrFieldValues.length > 0) {
                secondaryValue = arrFieldValues[0];
                fieldText = "";
            }
        }
        final FormFieldView formField = FormFieldView.createWithValue(activity, fieldText, field.placeholder, formListener);

        if (formField.getTitleView() != null) {
            setRegularFontLocked(formField.getTitleView());
            formField.getTitleView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            if (formField.getHelperTextView() != null) {
                formField.getHelperTextView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        // The count is taken before this entry is added; in family-history mode each entry adds
        // two children, so a field named meds gets meds_addedField_0, then meds_addedField_2.
        if (GardafenSdk.isInForeground) {
            // content description that identifies each added field
            formField.getEditText().setContentDescription(field.name + '_' + "addedField" + '_' + fieldContainer.getChildCount());
        }

        formField.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        fieldContainer.addView(formField);
        // Width 0 lets the start and end constraints set below decide the width.
        ConstraintLayout.LayoutParams formFieldParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        formFieldParams.topMargin = activity.getDimenPx(DimenRes.verticalMargin);

        LinearLayout secondaryLayout = null;
        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            secondaryLayout = createFamilyHistoryField(secondaryValue, order);
            secondaryLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            fieldContainer.addView(secondaryLayout);
            ConstraintLayout.LayoutParams secondaryLayoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // The dropdown is aligned with its entry's top and the container start and takes a
            // third of the container width; the entry then starts after it, offset by
            // fieldStartMargin.
            secondaryLayoutParams.topToTop = formField.getId();
            secondaryLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            secondaryLayoutParams.matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
            secondaryLayoutParams.matchConstraintPercentWidth = 1f / 3;
            secondaryLayout.setLayoutParams(secondaryLayoutParams);
            // This tag is the only link from an entry to its dropdown; removeTaggedLayout,
            // validate and getFieldValue all read it.
            formField.setTag(IdRes.relationshipField, secondaryLayout);
        }


        // Entries chain off the previous entry view, not its dropdown; the first is pinned to the
        // container top.
        if (fieldViews.size() > 0) {
            formFieldParams.topToBottom = fieldViews.get(fieldViews.size() - 1).getId();
        } else {
            formFieldParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        if (secondaryLayout != null) {
            formFieldParams.setMarginStart(fieldStartMargin);
            formFieldParams.startToEnd = secondaryLayout.getId();
        } else {
            formFieldParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        formFieldParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        formField.setLayoutParams(formFieldParams);

        //first field, don't allow remove yet
        if (fieldViews.size() != 0) {
            addRemoveButton(formField);
        }

        if (formField.getEditText() != null) {
            formField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        fieldViews.add(formField);
        return formField;
    }

    /**
     * Walks the tree depth first, refreshing each RefreshableField; a RefreshableField's own
     * children are not visited.
     */
    private void resetChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RefreshableField) {
                ((RefreshableField) child).refresh();
            } else if (child instanceof ViewGroup) {
                resetChildren((ViewGroup) child);
            }
        }
    }

    /**
     * Checks every entry and its dropdown, marking each invalid one and continuing, so all errors
     * show at once. The message comes from ErrorMessages, or "<title> field is missing" when that
     * returns null. With no entries it returns true.
     */
    @Override
    public boolean validate() {
        iconView.isSelected();
        boolean valid = true;
        for (FormFieldView fieldView : fieldViews) {
            if (!fieldView.isValid()) {
                String errorMessage = ErrorMessages.forField(fieldView);
                if (errorMessage == null) {
                    errorMessage = missingFieldMessage(fieldView.getTitle());
                }

                fieldView.setFormStatus(new FormFieldView.FormStatus.Error(errorMessage));
                valid = false;
            }
            Object oTaggedField = fieldView.getTag(IdRes.relationshipField);
            if (oTaggedField instanceof FormFieldView) {
                final FormFieldView taggedField = (FormFieldView) oTaggedField;
                if (!taggedField.isValid()) {
                    String errorMessage = ErrorMessages.forField(taggedField);
                    if (errorMessage == null) {
                        errorMessage = missingFieldMessage(taggedField.getTitle());
                    }

                    taggedField.setFormStatus(new FormFieldView.FormStatus.Error(errorMessage));
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Built from this cell's formatted title, not from any entry.
     */
    @Override
    public String getFieldErrorMessage() {
        return missingFieldMessage(AppUtils.formatTitle(getField().title));
    }

    /**
     * After the superclass refresh, every RefreshableField inside the cell is refreshed too.
     */
    @Override
    public void refresh() {
        super.refresh();
        resetChildren(this);
    }

    /**
     * After the superclass toggle, an empty cell gets its first entry and a cell with entries
     * loses them all.
     */
    @Override
    protected void toggleChecked() {
        super.toggleChecked();
        if (fieldViews.size() == 0) {
            addField();
        } else {
            clearFields();
        }
    }

    /**
     * With no entries, clearing acts as a toggle, which adds an entry; otherwise the entries go
     * and the icon is blanked and deselected here directly.
     */
    @Override
    protected void onClearClick() {
        if (fieldViews.size() == 0) {
            toggleChecked();
        } else {
            clearFields();
            iconView.setImageResource(android.R.color.transparent);
            iconView.setSelected(false);
        }
    }

    @Override
    public HashMap<String, Object> getFieldValue() {
        // The option with empty text is marked when the box is unchecked, and the first option
        // with text is marked when it is checked. All flags are cleared first.
        for (FieldOption option : field.options) {
            option.selected = false;
        }
        for (FieldOption option : field.options) {
            if (option.text.isEmpty()) {
                if (!iconView.isSelected()) {
                    option.selected = true;
                }
            } else {
                // Example: options ["", "Yes"] flag "" when unchecked and "Yes" when checked; the
                // break leaves every later option unflagged.
                if (iconView.isSelected()) {
                    option.selected = true;
                    break;
                }
            }
        }

        HashMap<String, Object> map = super.getFieldValue();

        // Entries are joined with "|", each followed in family-history mode by "/" and its
        // dropdown value, matching what createField parses; if the dropdowns report Mother and
        // Father, entries Diabetes and Asthma give "Diabetes/Mother|Asthma/Father". No entries
        // give "".
        String result = "";
        for (int i = 0; i < fieldViews.size(); i++) {
            FormFieldView fieldView = fieldViews.get(i);
            if (i != 0) {
                result += "|";
            }
            String secondaryValue = "";
            if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                Object oTaggedField = fieldView.getTag(IdRes.relationshipField);
                if (oTaggedField != null) {
                    if (oTaggedField instanceof FormFieldView) {
                        secondaryValue = "/" + ((FormFieldView) oTaggedField).getFieldValue();
                    }
                }
            }
            result += fieldView.getFieldValue() + secondaryValue;
        }

        // Each "_ids" in the name becomes "s", so med_ids is written under meds; names without it
        // are kept.
        map.put(field.name.replace("_ids", "s"), result);
        return map;
    }

    private AccessibilityDelegateCompat createAccessibilityAction(ActionButton removeButton, FormFieldView field, String removeText, FormField removeField) {
        return new RemoveButtonAccessibilityDelegate(removeButton, field, removeText, removeField);
    }

    private String formatLabel(String removeText, String cellText) {
        return String.format("%s %s", removeText, cellText);
    }

    private String missingFieldMessage(String title) {
        return GardafenSdk.analytics.getLocalizedString("%s field is missing", title);
    }

    /**
     * Cell-level error state, kept in errorHelper apart from the status that validate sets on each
     * entry.
     */
    @Override
    public boolean hasErrorStatus() {
        return errorHelper.hasErrorStatus();
    }

    @Override
    public void setErrorMessage(String string) {
        errorHelper.setErrorMessage(string);
    }

    @Override
    public void setErrorStatus(boolean z) {
        errorHelper.setErrorStatus(z);
    }
}
