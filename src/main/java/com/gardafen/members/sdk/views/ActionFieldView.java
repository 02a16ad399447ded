/*
 * Renders a tappable action row: an icon on the left, a title, and on the right a forward caret
 * that shares its slot with a hidden progress spinner. The constructor first reads optional size,
 * colour and font overrides from the field's "field_data" JSON, then builds the children in a
 * fixed order, because the title's position rules point at the image and caret ids. Taps go to the
 * field's click listener. showLoading and hideLoading swap the caret and the spinner, and refresh
 * reapplies the font and every margin from the current scale factor and font size.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.attachment.AppFonts;
import app.attachment.BackgroundHelper;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;
import app.attachment.StateListener;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;
import res.DrawableRes;

import org.json.JSONObject;

public class ActionFieldView extends RelativeLayout implements FormFieldView, StateListener {

    public static String TYPE_NAME = "iconButton";
    public ImageView caretView;
    private ImageView imageView;
    private RelativeLayout.LayoutParams imageLayoutParams;
    private int imageResId;
    private Context context;
    private FormField field;
    private LinearLayout.LayoutParams layoutParams;
    private TextView titleView;
    private RelativeLayout.LayoutParams titleLayoutParams;
    private ProgressSpinner spinner;
    private RelativeLayout.LayoutParams spinnerLayoutParams;
    private RelativeLayout.LayoutParams caretLayoutParams;
    /**
     * Stays null unless "iconColor" is given, in which case the icon keeps its own colours.
     */
    private Integer iconColor;
    /**
     * White doubles as "not set": a caret explicitly coloured white gets the default tint instead
     * (see addCaret).
     */
    private int caretColor = Color.WHITE;
    /**
     * Unscaled units, multiplied by GardafenSdk.scaleFactor when applied to the icon's minimum
     * height.
     */
    private final int defaultHeight = 80;
    private int height = defaultHeight;
    private final int defaultHPadding = 10;
    private int hPadding = defaultHPadding;
    /**
     * -1 means no override, so the bold font keeps its own size.
     */
    private float fontSize = -1;
    private String fontWeight = null;
    /**
     * Builds the view, inserts it into parent at index through the renderer helper, then applies
     * the field padding; it returns true in every case.
     */
    public static boolean create(Context context, ViewGroup parent, FormField field, int index) {
        ActionFieldView actionFieldView = new ActionFieldView(context, field);
        ScreenFieldRenderer.Helper.addFieldView(actionFieldView, parent, index);
        ScreenFieldRenderer.Helper.applyFieldPadding(context, field);
        return true;
    }

    /**
     * The order matters: readFieldData must run before the add methods, which read height,
     * hPadding and the colours. The image and caret must exist before addTitle, whose RIGHT_OF and
     * LEFT_OF rules use their ids. updateMargins runs last and also reapplies the children's
     * layouts.
     */
    public ActionFieldView(Context context, FormField field) {
        super(context);
        this.context = context;
        this.field = field;
        this.field.view = this;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        readFieldData();
        addImage();
        addSpinner();
        addCaret();
        addTitle();
        applyBackground();
        updateMargins();
        setOnClickListener(view -> handleClick(field, view));
    }

    private void updateMargins() {
        if (layoutParams == null) {
            return;
        }

        // The side margin comes from the form padding dimension and drops to 0 for footer fields
        // or the edge-to-edge option.
        int side_margin = getResources().getDimensionPixelSize(DimenRes.form_field_padding);
        if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")) {
            side_margin = 0;
        }

        // Field padding is scaled and the side margin is added, e.g. padding.left 8, scaleFactor
        // 2, side_margin 16 gives a left margin of 32 px. topMargin is added unscaled to the top
        // only.
        layoutParams.setMargins(Math.round(field.padding.left * GardafenSdk.scaleFactor) + side_margin,
            Math.round(field.padding.top * GardafenSdk.scaleFactor) + field.topMargin,
            Math.round(field.padding.right * GardafenSdk.scaleFactor) + side_margin,
            Math.round(field.padding.bottom * GardafenSdk.scaleFactor));
        setLayoutParams(layoutParams);
        updateImage();
        updateTitleMargins();
        // caretView is null for HUD actions, and so is caretLayoutParams, so both caret-related
        // updates must be skipped.
        if (caretView != null) {
            updateSpinnerSize();
            updateCaretMargins();
        }

    }

    private static void handleClick(FormField field, View view) {
        if (field.clickActionListener != null) {
            field.clickActionListener.onClick(field);
        }
    }

    /**
     * When the action data has showHUD as true or as 1, no caret is created. That leaves caretView
     * null, which turns showLoading and hideLoading into no-ops and lets the title run to the
     * right edge.
     */
    private void addCaret() {
        // No caret when the action shows a HUD
        if (field.action.data != null &&
            (field.action.data.optBoolean("showHUD") || field.action.data.optInt("showHUD", 0) == 1)) {
            return;
        }
        caretView = new ImageView(context);
        caretView.setId(View.generateViewId());
        // With the no-image option the caret view still exists and keeps its margins; it just has
        // no drawable.
        if (!field.params.contains("TDFieldOptionNoImage")) {
            caretView.setImageResource(DrawableRes.ic_forward);
        }
        if (caretColor != Color.WHITE) {
            caretView.setColorFilter(caretColor);
        } else {
            caretView.setColorFilter(ColorUtils.defaultTintColor(context));
        }
        caretLayoutParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        caretLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        caretLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        updateCaretMargins();
        addView(caretView);
    }

    private void updateCaretMargins() {
        int h = getHorizontalPadding();
        // Left gap is hPadding and right gap is a fixed 15 units, e.g. scaleFactor 2 with hPadding
        // 10 gives 20 px left and 30 px right.
        caretLayoutParams.setMargins(h, 0, Math.round(GardafenSdk.scaleFactor * 15), 0);
        caretView.setLayoutParams(caretLayoutParams);
    }

    private void applyBackground() {
        int bgColor = Color.WHITE;
        // An empty colour string keeps a white background.
        if (!field.color.isEmpty()) {
            bgColor = ColorUtils.parseColor(context, field.color);
        }

        setBackground(BackgroundHelper.createBackground(bgColor, 0));
    }

    private void addImage() {
        imageView = new ImageView(context);
        imageView.setId(View.generateViewId());
        if (iconColor != null) {
            imageView.setColorFilter(iconColor);
        }
        if (!field.image.isEmpty()) {
            // The image name is lower-cased and hyphens become underscores before a drawable
            // lookup in the app package, e.g. "Arrow-Right" looks up "arrow_right".
            int resourceId = context.getResources().getIdentifier(
                field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());

            // resourceId is 0 when no drawable has this name
            if (resourceId != 0) {
                // Kept so updateImage can set it again; it stays 0 when nothing matched, and
                // setting resource 0 leaves the view without an image.
                imageResId = resourceId;
                imageView.setImageResource(resourceId);
            }
        }
        imageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        imageLayoutParams
            .addRule(RelativeLayout.CENTER_VERTICAL);
        updateImage();
        addView(imageView);
    }

    private void updateImage() {
        // The row wraps its content, so this minimum height sets the row's minimum height, e.g. 80
        // × 2 = 160 px.
        imageView.setMinimumHeight(Math.round(GardafenSdk.scaleFactor * height));
        imageView.setImageResource(imageResId);
        int h = getHorizontalPadding();
        imageLayoutParams.setMargins(h, 0, h, 0);
        imageView.setLayoutParams(imageLayoutParams);
    }

    private void addTitle() {
        titleView = new TextView(context);
        titleLayoutParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The title fills the space between the icon and the caret; with no caret, MATCH_PARENT
        // stretches it to the right edge.
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        if (caretView != null) {
            titleLayoutParams.addRule(RelativeLayout.LEFT_OF, caretView.getId());
        }

        if (field.textColor.isEmpty()) {
            titleView.setTextColor(Color.BLACK);
        } else {
            titleView.setTextColor(ColorUtils.parseColor(context, field.textColor));
        }

        updateTitleMargins();
        titleView.setText(field.title);
        titleView.setId(View.generateViewId());
        this.setLabelFor(titleView.getId());
        applyFont();
        addView(titleView);
    }

    private void updateTitleMargins() {
        // The same small padding goes above and below, so the title stays vertically centred.
        int padding = getResources().getDimensionPixelSize(DimenRes.small_form_field_padding);
        titleLayoutParams.setMargins(0, padding, 0, padding);
        titleView.setLayoutParams(titleLayoutParams);
    }

    private void addSpinner() {
        spinner = new ProgressSpinner(context);
        spinner.setId(View.generateViewId());
        spinnerLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Hidden at first; it takes the caret's right-aligned slot only while loading.
        spinner.setVisibility(GONE);
        updateSpinnerSize();
        addView(spinner);
    }

    private void updateSpinnerSize() {
        int size = getResources().getDimensionPixelSize(
            DimenRes.value_field_action_spinner_size);
        spinnerLayoutParams.width = size;
        spinnerLayoutParams.height = size;
        // The spinner's right margin uses hPadding, unlike the caret's fixed 15 units.
        spinnerLayoutParams.setMargins(0, 0, getHorizontalPadding(), 0);
        spinner.setLayoutParams(spinnerLayoutParams);
    }

    private void applyFont() {

        // Bold is the base font. A fontSize override is multiplied by the global font size, e.g.
        // 16 × 1.25 = 20. Only "medium" and "light" change the weight, and any other value stays
        // bold.
        FontUtils fontUtils = AppFonts.boldFont();
        if (fontSize != -1) {
            fontUtils.setSize(fontSize * GardafenSdk.currentFontSize);
        }
        if (fontWeight != null && !fontWeight.isEmpty()) {
            switch(fontWeight) {
                case "medium":
                    fontUtils.inMedium();
                    break;
                case "light":
                    fontUtils.inLight();
                    break;
                default:
                    break;
            }
        }

        FontUtils.setFont(titleView, fontUtils);
    }

    private void readFieldData() {
        // Overrides apply only when "field_data" is a JSONObject; otherwise every default stays.
        Object fieldDataObj = field.data.get("field_data");
        if (fieldDataObj != null && fieldDataObj instanceof JSONObject) {
            JSONObject fieldJson = (JSONObject) fieldDataObj;
            // Missing or non-numeric values fall back to 80 and 10.
            height = fieldJson.optInt("height", defaultHeight);
            hPadding = fieldJson.optInt("hPadding", defaultHPadding);
            // optString returns the null fallback when the key is missing, so applyFont then skips
            // the weight switch.
            fontWeight = fieldJson.optString("fontWeight", null);

            if (fieldJson.has("iconColor")) {
                iconColor = ColorUtils.parseColor(context, fieldJson.optString("iconColor"));
            }
            if (fieldJson.has("caretColor")) {
                caretColor = ColorUtils.parseColor(context, fieldJson.optString("caretColor"));
            }
            if (fieldJson.has("fontSize")) {
                fontSize = (float) fieldJson.optDouble("fontSize");
            }
        }
    }

    @Override
    public void showLoading() {
        // Rows without a caret (HUD actions) never show the spinner.
        if (caretView == null) {
            return;
        }

        caretView.setVisibility(INVISIBLE);
        if (field != null) {
            // The spinner colour is picked from the row's background colour string.
            spinner.setColorByFieldColor(field.color);
        }
        spinner.setVisibility(VISIBLE);
        // Screen readers hear a spoken cue, since the spinner change alone is only visual.
        announceForAccessibility("Loading.");
    }

    @Override
    public void hideLoading() {
        if (caretView == null) {
            return;
        }

        caretView.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    /**
     * An action row holds no value, so reset, getFieldValue and setFieldValue do nothing or return
     * null.
     */
    @Override
    public void reset() {
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled row returns false without letting the superclass handle the touch, so no
        // click is performed and the event stays unconsumed.
        if (isEnabled()) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void refresh() {
        // Font first, then margins, so the layout is recomputed with the new text size.
        applyFont();
        updateMargins();
    }

    /**
     * Scaled and rounded, e.g. 10 × 1.5 = 15 px.
     */
    private int getHorizontalPadding() {
        return Math.round(GardafenSdk.scaleFactor * hPadding);
    }
}
