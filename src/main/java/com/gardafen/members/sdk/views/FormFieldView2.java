/*
 * Builds a read-only vertical block for a form field, with an optional title label and an optional
 * value line. Before display, the raw text is converted according to the field params. At most one
 * of three conversions applies (full-date formatting, a Y-to-Yes/No mapping, or a state-code
 * lookup from a bundled asset), followed by optional upper-casing. A link param builds the value
 * label from the field and the screen actions. Margins come from the field padding scaled to
 * screen density plus the app screen margin, and bindFieldView hands the finished view to the
 * screen renderer.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import res.ColorRes;
import res.DimenRes;

import app.screens.ScreenActions;

import fieldlayout.ScreenFieldRenderer;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * A plain LinearLayout used to display non-editable information (a title label and a value text) in a Screen form.
 * */
public final class FormFieldView2 extends LinearLayout implements FormFieldView {

    public static String labelTag = "formTextLabel";
    private FormField field;

    /**
     * Creates a read-only text field view
     */
    public FormFieldView2(MainActivity2 context, FormField field, ScreenActions screenActions) {
        super(context);
        this.field = field;
        this.field.view = this;
        setOrientation(LinearLayout.VERTICAL);

        if (field.params.contains("TDFieldOptionRight")) {
            setGravity(Gravity.RIGHT);
        }

        // Density converts the padding values to pixels; for example, padding.left 10 at density 2
        // gives 20 px.
        final float scale = getResources().getDisplayMetrics().density;

        if (!field.title.isEmpty()) {
            labelView = new FormTextLabelTextView(context);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Leaves a 1.25 dp gap under the title, for example 3 px at density 2 (2.5 rounded).
            layoutParams.bottomMargin = Math.round(1.25F * scale);
            labelView.setLayoutParams(layoutParams);
            labelView.setText(field.title);
            labelView.setFormTextLabelAccessibilityDelegate(field);
            addView(labelView);

            labelView.setTextColor(ColorUtils.parseColor(context, "darkGray"));
        }

        // Conversions work on this copy and field.text is left unchanged, so getFieldValue still
        // returns the unconverted value.
        String fieldText = field.text;

        if (!field.text.isEmpty()) {
            // Only the first matching conversion param applies, checked in this order.
            if (field.params.contains("TDFieldOptionConvertFullDate")) {
                boolean convert24Hr = field.params.contains("TDFieldOption24HoursFormat");
                String source = screenActions.getScreenId();
                // The formatter receives the screen id along with the 24-hour flag.
                String readableDate = AppUtils.formatFullDate(source, field.text, convert24Hr);
                fieldText = readableDate;
            }
            else if (field.params.contains("TDFieldOptionConvertBool")) {
                // Any text other than exactly "Y" becomes the localized No, including "y".
                if (fieldText.equals("Y"))
                    fieldText = GardafenSdk.localizer.localize("Yes");
                else
                    fieldText = GardafenSdk.localizer.localize("No");
            }
            else if (field.params.contains("TDFieldOptionConvertState")) {
                // change code to state
                try {
                /* Reads state_strings from the SDK Assets directory */
                    JSONArray json = new JSONArray(AppUtils.readAsset(context,"gardafen_sdk/state_strings.txt"));
                    // The asset is an array of objects with "value" and "text" keys, and the first
                    // matching value replaces the code. An unmatched code or an unreadable asset
                    // leaves the text as it was.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject state = json.getJSONObject(i);
                        if (fieldText.equals(state.optString("value"))) {
                            fieldText = state.optString("text");
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    // no state conversion
                }
            }

            // Upper-casing runs after conversion, so converted words such as the localized Yes are
            // capitalized too.
            if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
                fieldText = fieldText.toUpperCase();
            }

            if (field.params.contains("TDFieldOptionIsLink")) {
                valueView = new FormTextLabelTextView(context, field, screenActions);
            } else {
                valueView = new FormTextLabelTextView(context);
            }

            valueView.setBold(true); // set default to bold

            valueView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            valueView.setText(fieldText);

            // A field textColor overrides the fixed default color.
            if (!field.textColor.isEmpty()) {
                valueView.setTextColor(ColorUtils.parseColor(context, field.textColor));
            }
            else {
                valueView.setTextColor(-15197927);
            }

            addView(valueView);
        }

        // apply margins
        contentLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // With a divider, the padding and topMargin move onto the divider's margins, with 7.5
        // added on top and 3 added at the bottom before scaling. The view itself then gets only
        // horizontal screen margins, or none when the field is a footer.
        if (field.params.contains("TDFieldOptionHasBottomDivider")){

            View divider = new View(context);
            LayoutParams dividerLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenRes.dividerHeight));
            // For example, padding.top 4 and topMargin 10 at density 2 give a top margin of
            // round(11.5 x 2) + 10 = 33 px.
            dividerLayoutParams.setMargins(Math.round(field.padding.left * scale), (Math.round(((field.padding.top) + 7.5f) * scale) + field.topMargin), Math.round(field.padding.right * scale), Math.round((field.padding.bottom + 3f) * scale));

            divider.setLayoutParams(dividerLayoutParams);

            if (!field.color.isEmpty()) {
                divider.setBackgroundColor(ColorUtils.parseColor(context, field.color));
            } else {
                divider.setBackgroundColor(getResources().getColor(ColorRes.divider));
            }

            addView(divider);
            if(field.isFooter()){
                //App-defined margins should not apply on segmented footers.
            } else {
                int screenMargin = getResources().getDimensionPixelSize(DimenRes.screenMargin);
                contentLayoutParams.setMargins(screenMargin, 0, screenMargin, 0);
            }

        } else {

            // Without a divider, the padding becomes outer margins with the screen margin added on
            // both sides and topMargin added unscaled; for example, padding.left 8 at density 2
            // with a screen margin of 16 gives 32.
            int screenMargin = getResources().getDimensionPixelSize(DimenRes.screenMargin);
            contentLayoutParams.setMargins(
                    Math.round(field.padding.left * scale) + screenMargin,
                    Math.round(field.padding.top * scale) + field.topMargin,
                    Math.round(field.padding.right * scale) + screenMargin,
                    Math.round(field.padding.bottom * scale)
            );
        }

        // get margins prior to re-configuration so they can be used in the adjusted layout
        int leftMargin = contentLayoutParams.leftMargin;
        int topMargin = contentLayoutParams.topMargin;
        int rightMargin = contentLayoutParams.rightMargin;
        int bottomMargin = contentLayoutParams.bottomMargin;

        // set locked indicator
        if (field.params.contains("TDFieldOptionLocked")) {
            locked = true;
        }

        // Width and zero weight are set on the same params object before the margins are reapplied
        // and the params are installed.
        contentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        contentLayoutParams.weight = 0f; // set to zero for TDFieldOptionRight so the field takes the space of the text

        contentLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        // apply layout params to the FormFieldView
        setLayoutParams(contentLayoutParams);
        // The 8 dp bottom padding is subtracted back out by getBaseline.
        setPadding(0, 0, 0, display.DensityUtils.dpToPx(8));

        applyFonts();
    }

    private boolean locked = false;
    private FormTextLabelTextView labelView;
    private FormTextLabelTextView valueView;
    private LinearLayout.LayoutParams contentLayoutParams;

    /**
     * Returns whatever the renderer reports for the add. Constraints are applied afterwards, and
     * only when the parent is a ConstraintLayout.
     */
    public static boolean bindFieldView(MainActivity2 activity,
                                        ViewGroup parentViewGroup,
                                        FormField formField,
                                        int viewIndex,
                                        ScreenActions screenActions) {
        FormFieldView2 view = new FormFieldView2(activity, formField, screenActions);
        ScreenFieldRenderer.Helper binder = ScreenFieldRenderer.Helper;
        boolean added = binder.addToParent(activity, parentViewGroup, viewIndex, view, formField);
        if (parentViewGroup instanceof ConstraintLayout) {
            binder.applyConstraints(activity, formField);
        }
        return added;
    }

    @Override
    public int getBaseline() {
        //used for alignment of multiple views
        float y = ((float) getMeasuredHeight() - display.DensityUtils.dpToPx(8)) / 2;
        // The baseline is the vertical middle of the content above the 8 dp padding; for example,
        // a measured height of 100 px with 16 px of padding gives 42.
        return Math.round(y);
    }

    /**
     * Replaces the title label's text, not the value, and does nothing when the field had no
     * title.
     */
    public void setText(String text) {
        if (labelView == null) {
            return;
        }
        labelView.setText(text);
    }

    @Override
    public void refresh() {
        // Only fonts are reapplied; texts, colors and margins stay as they were built.
        applyFonts();
    }

    private void applyFonts() {
        if (labelView != null) {
            FontUtils.setFont(labelView, AppFonts.fieldTitleLabelFont());
        }

        if (valueView == null) {
            return;
        }

        // The header font is checked first and also lifts the value 6 dp with negative top
        // padding. The bold branch picks the body font and so skips the medium-header check when
        // both params are set.
        if (field.params.contains("TDFieldOptionFontHeader")) {
            FontUtils.setFont(valueView, AppFonts.fieldHeaderFont());
            float scale = getResources().getDisplayMetrics().density;
            valueView.setPadding(0, -Math.round(6 * scale), 0, 0);
        } else if (field.params.contains("TDFieldOptionBold") && !field.params.contains("TDFieldOptionFontPharmacy")) {
            FontUtils.setFont(valueView, AppFonts.fieldBodyFont());
        } else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
            FontUtils.setFont(valueView, AppFonts.fieldHeaderFont());
        } else {
            FontUtils.setFont(valueView, AppFonts.fieldBodyFont());
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    /**
     * Returns null for empty text; otherwise it returns the raw, unconverted field text with every
     * "$" removed, so "$1,200.00" gives "1,200.00".
     */
    @Override
    public String getFieldValue() {
        // returns the field text without "$" characters
        if (field.text.isEmpty()) {
            return null;
        }

        return field.text.replace("$", "");
    }
}
