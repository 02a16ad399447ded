/*
 * Draws a discrete choice slider on top of a SeekBar: the field's options sit at evenly spaced
 * steps along the bar, drawLabels paints their labels, and the thumb snaps to the nearest step
 * when a drag ends or an accessibility scroll arrives. getCurrentFieldOption maps progress to an
 * option, and getFieldValue and getFieldScore read from it. The answered flag gates what is shown
 * and read: until it is set, no thumb is drawn and value and score report nothing. Sizes come from
 * SDK font-size settings and refresh recomputes them; paints get their colours once, in the
 * constructor.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import res.DrawableRes;

public final class OptionSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, FormFieldView {

    FormField field;
    Context context;
    Paint grayPaint = new Paint();
    Paint errorPaint = new Paint();
    Paint whitePaint = new Paint();
    Paint fillPaint = new Paint();
    Paint strokePaint = new Paint();
    Paint trackPaint = new Paint();
    Paint labelPaint = new Paint();

    /**
     * Progress distance between adjacent options; the constructor overwrites it from the option
     * count.
     */
    int stepSize = 33;
    /**
     * Animation time for each half step moved; see animateTo.
     */
    int animationMillisPerStep = 400;

    private int horizontalPadding;
    private int thumbInset;
    private int topMargin;

    /**
     * While false, the thumb is hidden, getFieldValue returns null and getFieldScore returns 0.
     */
    boolean answered;
    /**
     * Set by setErrorStatus and cleared when a drag starts; switches onDraw to the error bar and
     * rings.
     */
    boolean hasError = false;
    private LinearLayout.LayoutParams layoutParams;
    private SeekListener progressListener;

    public OptionSlider(Context context, FormField field) {
        super(context);
        this.context = context;
        this.field = field;

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        applyLayout();

        applyPadding();
        applyThumbOffset();

        // TDFieldOptionDefaultEmpty starts the slider with no answer; otherwise it counts as
        // answered at progress 0.
        if (field.params.contains("TDFieldOptionDefaultEmpty")) {
            answered = false;
        } else {
            answered = true;
        }

        // With the default maximum of 100 and four options, 100/3 is 33 in integer division, so
        // options sit at 0, 33, 66 and 99; animateTo maps 99 to 100. The division needs at least
        // two options. The same step is used as the key increment.
        setKeyProgressIncrement(stepSize = Math.round(getMax()/(field.options.size() - 1)));

        setOnSeekBarChangeListener(this);
        // The stock progress drawable is made invisible because onDraw paints its own track.
        getProgressDrawable().setAlpha(0);

        applyColors();
        setBackgroundResource(DrawableRes.background);
    }

    /**
     * Checks whether the labels, each centred at its step position, fit without overlap: the first
     * must start at least 5 px in, the last must end at least 5 px before the right bound, and
     * neighbours need a 10 px gap. Each row of labelSizes holds a centre x and half the text
     * width.
     */
    private boolean labelsFit() {
        //compute pixel size of the slider bar
        float sliderWidth = getWidth() - horizontalPadding * 2;

        float[][] labelSizes = new float[field.options.size()][2];
        //loop through each option and attempt to put it at the right spot on the slider bar
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption fo = field.options.get(i);
            labelSizes[i][0] = (float)thumbInset + (float)(snapToStep(stepSize * i) / (double)getMax() * sliderWidth) + horizontalInset();
            labelSizes[i][1] = labelPaint.measureText(fo.text)/2f;
        }

        // Runs one past the last option so the final pass can check the right-hand edge.
        for (int i = 0; i < field.options.size() + 1; i++) {

            if ( i == 0 ) {
                float lhBound = (labelSizes[i][0] - labelSizes[i][1] - 5);

                if ( lhBound < 0 ) return false;
            } else if ( i == field.options.size() ) {
                float rhBound = getWidth() + horizontalInset() * 2 - ( labelSizes[field.options.size() - 1][0] + labelSizes[field.options.size() - 1][1]);

                if ( rhBound - 5 < 0 ) return false;
            } else {
                float delta = ( labelSizes[i][0] - labelSizes[i][1] ) - ( labelSizes[i - 1][0] + labelSizes[i - 1][1]);
                if ( delta - 10 < 0 ) return false;
            }
        }

        return true;
    }

    private FieldOption getCurrentFieldOption() {
        // Integer math: with four options and a max of 100, progress 66 gives 4*65/100 = 2 and
        // progress 100 gives 3, while progress 0 gives -4/100, which truncates to 0.
        int opt = field.options.size() * (getProgress() - 1)/getMax();
        return field.options.get(opt);
    }
    private void applyLayout() {
        // Height follows the default font size while the top margin follows the current font size;
        // horizontalInset is used on both sides.
        layoutParams.height = Math.round(GardafenSdk.defaultFontSize * 32);
        topMargin = Math.round(20 * GardafenSdk.currentFontSize);
        layoutParams.setMargins(horizontalInset(), topMargin, horizontalInset(), 0);

        this.setLayoutParams(layoutParams);
    }

    private void applyPadding() {
        horizontalPadding = Math.round(GardafenSdk.defaultFontSize * 16);
        this.setPadding( horizontalPadding, 0, horizontalPadding, 0);
    }

    /**
     * Shrinks the label text one unit at a time until labelsFit passes or the size reaches 15.
     * Before the view has a parent only the font is applied; once it has one, the parent is
     * invalidated so it redraws with the new size.
     */
    private void fitLabelText() {
        FontUtils.setFont(labelPaint, AppFonts.sliderOptionFont());

        if ( getParent() == null ) return;

        float fontSize = AppFonts.sliderOptionFont().getSize();
        while( !labelsFit() && fontSize > 15 ) {
            fontSize -= 1;
            labelPaint.setTextSize(fontSize);
        }

        if ( getParent() != null )
            ((View) getParent()).invalidate();
    }

    private void applyThumbOffset() {
        thumbInset = Math.round(GardafenSdk.defaultFontSize * 16);

        setThumbOffset(thumbInset);
    }

    private void applyColors() {
        // Falls back to lightBlue when the field has no colour; that one colour drives the stroke,
        // fill, track and label paints.
        String colorName = "lightBlue";

        if (field.color != null && !field.color.isEmpty())
            colorName = field.color;

        int ccc = ColorUtils.getColor(context, colorName);

        strokePaint.setStyle(Paint.Style.STROKE);
        applyStrokeWidth();
        strokePaint.setColor(ccc);
        strokePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(ccc);
        fillPaint.setAntiAlias(true);

        grayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        grayPaint.setColor(ColorUtils.getColor(context, "gray"));
        grayPaint.setAntiAlias(true);

        errorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        errorPaint.setColor(ColorUtils.getErrorColor(context));
        errorPaint.setAntiAlias(true);

        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whitePaint.setColor(ColorUtils.getColor(context, "white"));
        whitePaint.setAntiAlias(true);

        trackPaint.setColor(ccc);
        trackPaint.setAntiAlias(true);

        labelPaint.setColor(ccc);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);

        fitLabelText();
    }

    /**
     * Marks the slider answered and animates progress to the target. Duration is diff /
     * (stepSize/2) * 400 ms, with stepSize/2 in integer division: one step of 33 gives 33/16 * 400
     * = 825 ms.
     */
    public void animateTo(int value) {
        answered = true;

        int oldValue = getProgress();

        // With a step of 33 the last step lands on 99 (three steps of 33), so it is pushed to the
        // end of the bar.
        if ( value == 99 ) value = 100;

        int diff = oldValue - value;

        if ( diff < 0 ) diff *= -1;

        long duration = (long)(diff / (double)(stepSize / 2 ) * (double)animationMillisPerStep);

        ValueAnimator animation = ValueAnimator.ofInt(oldValue, value);
        animation.setDuration(duration);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                setProgress(val);
            }
        });
        animation.start();
    }

    /**
     * Rounds to the nearest step before animating; for example 50/33 ≈ 1.52 rounds to 2, so the
     * thumb goes to 66.
     */
    public void snapTo(int value) {
        animateTo(snapToStep(value));
    }

    /**
     * Draws each label centred at its step position on baseline y, using the same x formula as
     * labelsFit. An option flagged selected while the slider is still unanswered becomes the first
     * answer, and its flag is cleared so this happens only once.
     */
    public void drawLabels(FormField field, Canvas canvas, int y) {

        float sliderWidth = getWidth() - horizontalPadding * 2;

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption fo = field.options.get(i);
            float fieldWidth = (float)thumbInset + (float)(snapToStep(stepSize * i) / (double)getMax() * sliderWidth) + horizontalInset();

            canvas.drawText(fo.text, fieldWidth, y, labelPaint);

            if (fo.selected && !answered) {
                answered = true;
                snapTo(stepSize * i);
                fo.selected = false;
            }
        }
    }

    /**
     * The listener gets every progress change, including those driven by animation.
     */
    public void setOnSeekBarProgressChangeListener(SeekListener listener) {
        progressListener = listener;
    }

    @Override
    public void refresh() {
        applyLayout();
        applyPadding();
        applyThumbOffset();
        applyStrokeWidth();

        fitLabelText();
    }

    @Override
    public void setFieldValue(Object value) {

    }

    /**
     * Unanswered gives 0; with options, the current option's score; without options, the raw
     * progress.
     */
    public int getFieldScore() {
        if (!answered)
            return 0;

        if (field.options.size() > 0) {

            FieldOption fo = getCurrentFieldOption();
            return fo.score;
        }
        
        return this.getProgress();
    }

    /**
     * Same branches as getFieldScore but returns the option's value, or null while unanswered.
     */
    @Override
    public Object getFieldValue() {
        if (!answered)
            return null;

        if (field.options.size() > 0) {
            FieldOption o = getCurrentFieldOption();
            return o.value;
        }

        return this.getProgress();
    }

    @Override
    public void reset() {
    }

    /**
     * Paints the whole control: a coloured track up to the progress with a thinner gray remainder
     * (or an error bar when hasError), a marker per option step, then the thumb if answered.
     * fillSize divides progress by 100, which matches the default range.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float sliderWidth = getWidth() - horizontalPadding * 2;

        int height = getHeight();

        int thumbX = thumbInset + (int)(getProgress()/(double)getMax() * sliderWidth);

        float middle = (float)height / 2f;

        float centerCircleSize = height / 6f;
        float innerCircleSize = height / 3f;
        float outerCircleSize = height / 5f;

        float fillSize = (getProgress() / 100f) * sliderWidth;

        //draw filled in track up until thumb
        if (!hasError) {
            // The filled part is 6 × defaultFontSize tall, twice the gray remainder, both centred
            // on the middle line.
            canvas.drawRect(getLeft(), middle - (float)GardafenSdk.defaultFontSize * 3, getLeft() + fillSize, middle + (float)GardafenSdk.defaultFontSize * 3, trackPaint);
            canvas.drawRect(getLeft() + fillSize, middle - (float)GardafenSdk.defaultFontSize * 1.5f, getRight() - getThumbOffset() * 2, middle + (float)GardafenSdk.defaultFontSize * 1.5f, grayPaint);
        } else {
            canvas.drawRect(getLeft() + fillSize, middle - (float)GardafenSdk.defaultFontSize * 3, getRight() - getThumbOffset() * 2, middle + (float)GardafenSdk.defaultFontSize * 1.5f, errorPaint);
        }

        for (int i = 0; i < field.options.size(); i++) {
            int fx = thumbInset + (int)(((stepSize * i)/(double)getMax() * sliderWidth));

            // The step at the current progress gets a ring and a filled dot, steps behind it a
            // filled circle, and later steps, or every step while unanswered, a small gray dot.
            // Exact equality means the ring only shows once progress sits exactly on the step.
            if (getProgress() == stepSize * i && answered) {
                canvas.drawCircle(fx, middle, outerCircleSize, strokePaint);
                canvas.drawCircle(fx, middle, centerCircleSize, fillPaint);
            } else if (getProgress() >= stepSize * i && answered) {
                canvas.drawCircle(fx, middle, outerCircleSize, fillPaint);
            } else {
                canvas.drawCircle(fx, middle, centerCircleSize, grayPaint);
            }

            if (hasError) {
                canvas.drawCircle(fx, middle, outerCircleSize, errorPaint);
            }
        }

        // The thumb is a ring, a white disc inside it and a coloured centre.
        if (this.answered) {
            canvas.drawCircle(thumbX, middle, innerCircleSize, strokePaint);
            canvas.drawCircle(thumbX, middle, innerCircleSize, whitePaint);
            canvas.drawCircle(thumbX, middle, centerCircleSize, fillPaint);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        if (progressListener != null) {
            progressListener.onProgressChanged(seekBar, progress);
        }
    }

    /**
     * Touching the slider counts as answering it and clears any error shown.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!answered) answered = true;

        hasError = false;
    }

    /**
     * Releasing snaps to the nearest option step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = getProgress();
        snapTo(progress);
    }

    public void setErrorStatus(boolean value) {
        hasError = value;
    }

    /**
     * Lets the SeekBar handle the action, then snaps to a step: scrolling forward on an unanswered
     * slider picks the first option, otherwise it moves one step up; scrolling backward moves one
     * step down. snapTo marks the slider answered.
     */
    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {

        boolean ret = super.performAccessibilityAction(action, arguments);
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ) {
            if (!isAnswered()) {
                snapTo(0);
            } else {
                snapTo(getProgress() + stepSize);
            }
        } else if ( action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ) {
            snapTo(getProgress() - stepSize);
        }

        return ret;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Replaces selection and focus events with a spoken summary. Positions count from 1: with
        // a step of 33, progress 66 reads as option 3 of 4 (66/33 + 1 and 100/33 + 1). Underscores
        // in the value are read as spaces. Other event types go to the SeekBar unchanged.
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (isAnswered() ) {
                String hint = GardafenSdk.analytics.localize("Use volume keys to change selection.");
                String option = GardafenSdk.analytics.localize("Option %s of %s.", ((getProgress()/stepSize) + 1), (Math.round(100/stepSize) + 1) );
                option += " ";
                String value = GardafenSdk.analytics.localize("Value") + ": " + getFieldValue().toString().replaceAll("_", " ") + ". ";

                String data = GardafenSdk.analytics.localize("Seekbar.") + " " + value + option + hint;

                announceForAccessibility(data);
            } else {
                String hint = GardafenSdk.analytics.localize("Press volume up to make a selection.");
                String option = GardafenSdk.analytics.localize("No selection.");

                String data = GardafenSdk.analytics.localize("Seekbar.") + " " + option + " " + hint;

                announceForAccessibility(data);
            }
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    private boolean isAnswered() {
        return answered;
    }

    /**
     * True only when answered and not flagged as an error.
     */
    public boolean isSelectable() {
        return isAnswered() && !hasError;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return field;
    }

    /**
     * Side margin set in applyLayout, also added to each label's x so labels line up with the bar
     * inside that margin.
     */
    public int horizontalInset() {
        return Math.round(GardafenSdk.defaultFontSize * 15);
    }
    public void setValue(int value) {
        snapTo(value);
    }

    /**
     * Rounds to the nearest multiple of stepSize, with halfway values rounding up.
     */
    private int snapToStep(int value) {
        return Math.round((float)value/stepSize) * stepSize;
    }
    private void applyStrokeWidth() {
        strokePaint.setStrokeWidth(GardafenSdk.defaultFontSize * 2);
    }
}
