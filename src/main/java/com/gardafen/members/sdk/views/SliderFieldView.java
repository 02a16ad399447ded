/*
 * A vertical form field that wraps an OptionSlider built from a FormField's options, with an
 * optional title row above it. It registers itself as the field's view, keeps error state in a
 * FieldErrorState, and passes value, score, validity and error status through to the slider. A
 * value is set by option value: the matching option's index is mapped proportionally onto the
 * slider's range. When the measured size changes after a layout pass, margins, title font and
 * slider are refreshed. onDraw lets the slider paint its labels on this view's canvas.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ErrorAwareField;
import app.attachment.FieldErrorState;
import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;

import widgets.ActionButton;

public final class SliderFieldView extends LinearLayout implements FormFieldView, ErrorAwareField {

    public static String SLIDER_TYPE = "slider";

    private FormField field;

    private final FieldErrorState errorHandler;

    private ActionButton textField;

    private OptionSlider slider;

    public SliderFieldView(Context context, FormField data) {
        super(context);

        field = data;
        field.view = this;
        errorHandler = new FieldErrorState(field);

        this.setOrientation(VERTICAL);

        // applyMargins reads field, so it must run after field is assigned.
        applyMargins();

        slider = new OptionSlider(context, data);

        if (GardafenSdk.isInForeground) {
            slider.setContentDescription("_Slider_" + data.name);
        }

        data.view = this;

        addView(slider);

        // The title, if any, is inserted at index 0, which places it above the slider added just
        // before.
        addTitle();

        /* Needed to invoke drawLabels in OptionSlider*/
        this.setWillNotDraw(false);

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            });
    }

    /**
     * Size recorded at the last refresh. Both start at 0, so the first layout with a non-zero size
     * triggers a refresh.
     */
    private int lastWidth;
    private int lastHeight;

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Compares measured size, not position, so a layout that only moves the view does not
        // refresh it.
        if (lastWidth != this.getMeasuredWidth() || lastHeight != this.getMeasuredHeight()) {
            refresh();
            lastWidth = this.getMeasuredWidth();
            lastHeight = this.getMeasuredHeight();
        }
    }

    private void applyTextFont() {
        if (textField != null && textField.label != null) {
            Typeface selectedFont = AppFonts.boldFont().getTypeface();
            FontUtils.setFont(textField.label, selectedFont);
        }
    }

    /**
     * Always returns true. Extra field padding is applied only when the parent is a
     * ConstraintLayout.
     */
    public static boolean insertInto(Context context,
                                     final ViewGroup parent,
                                     final FormField data,
                                     int vertiacalPosition) {

        LinearLayout layout = new SliderFieldView(context, data);

        ScreenFieldRenderer.Helper.addFieldView(layout, parent, vertiacalPosition);

        if (parent instanceof ConstraintLayout) {
            ScreenFieldRenderer.Helper.applyFieldPadding(context, data);
        }

        layout.invalidate();

        return true;
    }

    private void addTitle() {

        // With no title, textField stays null, and applyTextFont skips its work.
        if (field.title == null || field.title.isEmpty())
            return;

        textField = new ActionButton(getContext(), field);

        textField.setFocusable(false);

        if (field.params.contains("TDFieldOptionTextAlignCenter"))
            textField.setGravity(Gravity.CENTER_HORIZONTAL);

        textField.label.setTextColor(Color.BLACK);

        applyTextFont();

        addView(textField, 0);

        field.view = this;
    }

    protected void applyMargins() {

        // Footer fields drop the edge margin and keep only the padding-based margins.
        int edgeMargin = getResources().getDimensionPixelSize(DimenRes.fieldEdgeMargin);

        if (field.isFooter()) {
            edgeMargin = 0;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Padding values are multiples of defaultFontSize. For example, with a size of 16 px, an
        // edge margin of 12 and a left padding of 1, the left margin is 28. The bottom margin
        // always gets an extra 5 × 16 = 80 px. topMargin is added unscaled.
        layoutParams.setMargins(edgeMargin + Math.round(field.padding.left * GardafenSdk.defaultFontSize),
                Math.round(field.padding.top * GardafenSdk.defaultFontSize) + field.topMargin,
                edgeMargin + Math.round(field.padding.right * GardafenSdk.defaultFontSize),
                Math.round(field.padding.bottom * GardafenSdk.defaultFontSize) + Math.round(GardafenSdk.defaultFontSize * 5f));

        setLayoutParams(layoutParams);
    }

    @Override
    public int getBottomMargin() {
        // Reads the bottom margin from the LinearLayout params that applyMargins installs,
        // including the five-font-size gap.
        return ((LinearLayout.LayoutParams) getLayoutParams()).bottomMargin;
    }

    @Override
    public void refresh() {
        applyTextFont();

        applyMargins();

        if (slider != null)
            slider.refresh();
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public String getFieldErrorMessage() {
        return GardafenSdk.Localizer.localize("%s field is missing", AppUtils.formatFieldTitle(getField().title));
    }

    @Override
    public boolean hasError() {
        return this.errorHandler.hasError();
    }

    @Override
    public boolean hasErrorStatus() { return errorHandler.hasErrorStatus(); }

    @Override
    public void setErrorStatus(boolean isError) {
        // The error flag is stored here and also pushed to the slider, which is redrawn to show
        // it.
        this.errorHandler.setErrorStatus(isError);

        slider.setErrorStatus(isError);
        slider.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (slider != null) {
            // Labels are drawn by the slider onto this layout's canvas, offset by the slider's
            // top. This is why setWillNotDraw(false) is needed.
            slider.drawLabels(field, canvas, slider.getTop());
        }
    }

    @Override
    public void setErrorMessage(String message) {
        this.errorHandler.setErrorMessage(message);
    }

    public void setCheckOnForOptionValue(String value) {
        // Guards the division by size - 1 below, which would be zero with a single option.
        if (field.options.size() < 2)
            return;

        for (int i=0; i<field.options.size(); i++) {
            FieldOption option = field.options.get(i);

            if (! option.value.equals(value)) {
                continue;
            }

            // Maps the option's index onto the slider range. For example, with 5 options and a max
            // of 100, index 2 gives 2 / 4 × 100 = 50.
            int seekBarPosition = Math.round((field.options.indexOf(option) / (float) (field.options.size() - 1)) * slider.getMax());

            slider.answered = true;
            slider.setProgress(seekBarPosition);

            // The first matching option wins. If no option matches, the slider is left unchanged.
            break;
        }
    }

    @Override
    public void reset() {
    }

    public int getFieldScore() {
        return slider.getFieldScore();
    }

    @Override
    public Object getFieldValue() {
        return slider.getFieldValue();
    }

    @Override
    public void setFieldValue(Object value) {
        // Only String values are applied. Other types are ignored.
        if (value instanceof String) {
            setCheckOnForOptionValue((String) value);
        }
    }

    public void setOnSeekBarProgressChangeListener(SeekListener listener) {
        slider.setOnSeekBarProgressChangeListener(listener);
    }

    @Override
    public boolean isValid() {
        // Validity is delegated to the slider's isSelectable.
        return slider.isSelectable();
    }
}
