/*
 * Builds a fixed-height, tappable menu row from a FormField. The row has a hidden tinted bar on
 * its left edge, an optional tinted icon, the title, an optional new-message badge on the right,
 * and grey separators. The constructor parses the tint once and adds the children in an order that
 * matters, because the title positions itself against the icon's generated id. Taps go to the
 * field's clickActionListener, and setActive shows or hides the left bar. refresh reapplies the
 * title font and the margins; the row holds no value, so getFieldValue returns null.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.accessibility.FieldAccessibilityDelegate;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;

public final class MenuButtonView extends RelativeLayout implements FormFieldView {
    public static String typeName = "menuButton";
    private View divider;
    private ImageView icon;
    /**
     * Stays -1 when no icon was added, and addTitle uses this to choose where the title goes.
     */
    private int iconId = -1;
    protected LinearLayout.LayoutParams layoutParams;
    private TextView title;
    private Context context;
    private FormField field;
    private FormTextLabelTextView newMessageIndicator;
    /**
     * Parsed once from field.color and shared by the icon's colour filter and the left bar, so it
     * must be set before addDivider and addIcon run.
     */
    private int tintColor;

    public MenuButtonView(Context context, FormField field) {
        super(context);
        this.context = context;
        this.field = field;
        field.view = this;
        tintColor = ColorUtils.parseColor(context, field.color);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are padding units times GardafenSdk.defaultFontSize, not display density. For
        // example, padding.b of 1.5 with a default font size of 16 gives a 24 px top margin, plus
        // field.topMargin.
        updateLayoutParams();
        setBackgroundResource(DrawableRes.selector_transparent_bg);
        // addIcon must run before addTitle, because addTitle reads iconId to place the title to
        // the right of the icon.
        addDivider();
        addIcon();
        addTitle();
        addNewMessageIndicator();
        // The number is passed straight to addRule as this separator's RelativeLayout rule. A
        // second separator with another rule is added only for a field marked TDFieldOptionIsLast.
        addView(createSeparator(10));
        if (field.params.contains("TDFieldOptionIsLast")) {
            addView(createSeparator(12));
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set on the field after construction
                // is still used. With no listener set, a tap does nothing.
                FormField f = field;
                ClickActionListener l = f.clickActionListener;
                if (l != null) {
                    l.onFieldClick(f);
                }
            }
        });
        // The delegate receives the badge, which is null unless the field has
        // TDFieldOptionNewMessageIndicator, and the left bar.
        ViewCompat.setAccessibilityDelegate(this, new FieldAccessibilityDelegate(this, field, newMessageIndicator, divider));
    }

    private void updateLayoutParams() {
        // The height comes from a dimension resource and replaces the WRAP_CONTENT set in the
        // constructor. Runs from the constructor and again from refresh.
        layoutParams.height = getResources().getDimensionPixelSize(DimenRes.forms_nav_cell_height);
        layoutParams.setMargins(Math.round(field.padding.left * GardafenSdk.defaultFontSize), Math.round(field.padding.top * GardafenSdk.defaultFontSize) + field.topMargin, Math.round(field.padding.right * GardafenSdk.defaultFontSize), Math.round(field.padding.bottom * GardafenSdk.defaultFontSize));
        setLayoutParams(layoutParams);
    }

    /**
     * Builds the row and lets the shared renderer helper place it at index. Field padding is
     * applied only when the parent is a ConstraintLayout, and the method always reports success.
     */
    public static boolean attachTo(Context context, ViewGroup parent, FormField field, int index) {
        MenuButtonView menuButtonView = new MenuButtonView(context, field);
        ScreenFieldRenderer.Helper helper = ScreenFieldRenderer.Helper;
        helper.addFieldView(menuButtonView, parent, index);
        if (parent instanceof ConstraintLayout) {
            helper.applyFieldPadding(context, field);
        }
        return true;
    }

    private View createSeparator(int rule) {
        View view = new View(context);
        view.setBackgroundColor(getResources().getColor(ColorRes.light_gray));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenRes.record_divider));
        // Separators are inset from both sides by the default field padding and are as thick as
        // the record divider dimension.
        params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(DimenRes.default_field_padding);
        params.addRule(rule);
        view.setLayoutParams(params);
        return view;
    }

    private void addIcon() {
        int drawableId = AppUtils.getDrawableId(context, field.image);
        // A zero id means no drawable was found for field.image. In that case no icon is made and
        // iconId stays -1.
        if (drawableId == 0) {
            return;
        }
        icon = new ImageView(context);
        icon.setImageResource(drawableId);
        icon.setColorFilter(tintColor);
        // The icon is 25 dp square, for example 50 px at density 2, pinned to the left edge and
        // centred vertically.
        int size = Math.round(25 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(DimenRes.default_field_padding);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        icon.setLayoutParams(params);
        iconId = View.generateViewId();
        icon.setId(iconId);
        addView(icon);
    }

    private void addTitle() {
        title = new TextView(context);
        if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
            // toUpperCase here uses the device's default locale.
            title.setText(field.title.toUpperCase());
        } else {
            title.setText(field.title);
        }
        applyTitleFont();
        title.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(CENTER_VERTICAL);
        // With an icon, the title sits 12 dp to the right of it. Without one, the title is inset
        // from the left edge by the default field padding.
        if (iconId != -1) {
            textParams.leftMargin = Math.round(12*getResources().getDisplayMetrics().density);
            textParams.addRule(RIGHT_OF, iconId);
        } else {
            textParams.leftMargin = getResources().getDimensionPixelSize(DimenRes.default_field_padding);
        }
        title.setLayoutParams(textParams);
        title.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));
        addView(title);
    }

    private void addDivider() {
        divider = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(DimenRes.forms_nav_cell_divider), ViewGroup.LayoutParams.MATCH_PARENT);
        params.bottomMargin = params.topMargin = getResources().getDimensionPixelSize(DimenRes.record_divider);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(tintColor);
        // INVISIBLE rather than GONE, so toggling the bar in setActive never shifts the other
        // children.
        divider.setVisibility(View.INVISIBLE);
        addView(divider);
    }

    private void addNewMessageIndicator() {
        // Only fields with TDFieldOptionNewMessageIndicator get a badge; for any other field,
        // getNewMessageIndicator returns null.
        if (!field.params.contains("TDFieldOptionNewMessageIndicator")) {
            return;
        }
        newMessageIndicator = new FormTextLabelTextView(context);
        int size = getResources().getDimensionPixelSize(DimenRes.forms_nav_cell_notification);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = getResources().getDimensionPixelSize(DimenRes.task_cell_image_padding);
        newMessageIndicator.setLayoutParams(params);
        newMessageIndicator.setBackgroundResource(DrawableRes.ic_tdforms_nav_cell_notification);
        // The badge starts hidden, and nothing in this class shows it. Making it visible is left
        // to code that obtains it through getNewMessageIndicator.
        newMessageIndicator.setVisibility(View.GONE);
        newMessageIndicator.setGravity(Gravity.CENTER);
        addView(newMessageIndicator);
    }

    private void applyTitleFont() {
        FontUtils.setFont(title, AppFonts.cellActionButtonFont());
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return field;
    }

    public FormTextLabelTextView getNewMessageIndicator() {
        return newMessageIndicator;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void refresh() {
        // Reapplies the font and recomputes the margins from the current
        // GardafenSdk.defaultFontSize.
        applyTitleFont();
        updateLayoutParams();
    }

    @Override
    public void reset() {
    }

    @Override
    public void setFieldValue(Object value) {
    }

    public void setActive(boolean active) {
        // Only the left bar's visibility changes; its space in the layout is kept either way.
        divider.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }
}
