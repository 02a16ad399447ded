/*
 * Builds a tappable footer row from a FormField: an optional icon, picked by field name or looked
 * up from the field's image name, followed by an optional bold text label. The constructor does
 * all the building: it sets alignment and margins from the field's params and padding, adds the
 * children, and finally points field.view back at this view. Touch handling dims both children
 * while pressed and runs the field's click action when the finger lifts. setEnabled greys the
 * children out, and the static create method hands a new instance to the screen renderer for
 * insertion.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.accessibility.FormTextLabelAccessibility;
import app.attachment.AppFonts;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import res.DimenRes;
import res.DrawableRes;

import fieldlayout.ScreenFieldRenderer;

public final class FooterIconButton extends LinearLayout implements FormFieldView {
	public static String FOOTER_ICON_BUTTON_TYPE = "footerIconButton";

	private FormField field;

	protected LayoutParams layoutParams;

	private Context context;

	private ImageView icon;
	
	private FormTextLabelTextView label;
	
	private int textColor = Color.BLACK;
	
	/**
	 * The field's listener is read at click time, so one set after construction still fires.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(field.clickActionListener != null)
				field.clickActionListener.onClick(field);
		}
	};

	public FooterIconButton(Context context, FormField field) {
		super(context);
		
		this.context = context;
		this.field = field;

		this.layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Only the first match applies: Center beats Right, Right beats Left; with none of them,
		// gravity stays unset.
		if(field.params.contains("TDFieldOptionCenter"))
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		else if(field.params.contains("TDFieldOptionRight"))
			layoutParams.gravity = Gravity.RIGHT;
		else if(field.params.contains("TDFieldOptionLeft"))
			layoutParams.gravity = Gravity.LEFT;

		// applyMargins returns early without field and layoutParams, so it must follow both
		// assignments.
		applyMargins();

		setGravity(Gravity.CENTER_VERTICAL);

	 	if(field.name.equals("activateButton")){
	 		addIcon(DrawableRes.activate_button_icon);
	 	} else if(field.name.equals("loginButton")){
	 		addIcon(DrawableRes.login_button_icon);
	 	} else {

			// The image name is lowercased and hyphens become underscores, so "Star-Icon" looks up
			// the drawable "star_icon"; getIdentifier returns 0 when none exists, and then no icon
			// is added.
			int resId = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable",
					context.getPackageName());

			 //add icon
			if (resId != 0) {
				addIcon(resId);
			}
		}

		// textColor is settled before the label is built because the label, setPressedState and
		// setEnabled all read it.
		if(!field.textColor.isEmpty())
			this.textColor = ColorUtils.resolveColor(context, field.textColor);if(!field.title.isEmpty()) {
			label = new FormTextLabelTextView(context, field);
			label.setText(field.title);

			if(GardafenSdk.isInForeground)
				label.setContentDescription("_FooterIconButton|" + field.title);

			applyLabelFont();

			label.setPadding(getResources().getDimensionPixelSize(DimenRes.footer_label_padding_start),
							 getResources().getDimensionPixelSize(DimenRes.footer_label_padding_top),
					         0,
					         0);

			label.refreshLinks();

			// The label takes no clicks itself, so taps fall through to this container's listener.
			label.setOnClickListener(null);
			
			addView(label);
			label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			label.setTextColor(textColor);
		}

		// Descendants cannot take focus, so accessibility treats the row as one element, described
		// by the label's text when there is a label.
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);


		if(label != null)
			setContentDescription(label.getContentDescription());
		
		setOnClickListener(clickListener);

		setBackgroundResource(DrawableRes.footer_button_background);

		ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibility(this, field, label));

		this.field.view = this;
	}

	/**
	 * Called at most once from the constructor; the icon field keeps the view so later tinting and
	 * press dimming can reach it.
	 */
	private void addIcon(int resId){
		 icon = new ImageView(context);
		LayoutParams iconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		icon.setLayoutParams(iconLayoutParams);
		icon.setImageResource(resId);
		icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

		applyIconTint();

		addView(icon);
	}
	
	private void applyMargins() {
		// Skipped while the field or the layout params are not set
		if (this.field == null || this.layoutParams == null)
			return;

		// A footer field gets no side margin. Padding values are scaled by the default font size,
		// so padding.left 0.5 at size 16 adds 8 px. The bottom margin has no base part.
		int leftPadding = getResources().getDimensionPixelSize(DimenRes.field_horizontal_margin);
		
		if(field.isFooter())
			leftPadding = 0;

		int topPadding = field.topMargin;

		layoutParams.setMargins(leftPadding + Math.round(this.field.padding.left * GardafenSdk.defaultFontSize),
				                topPadding + Math.round(this.field.padding.top * GardafenSdk.defaultFontSize),
				                leftPadding + Math.round(this.field.padding.right * GardafenSdk.defaultFontSize),
				                Math.round(this.field.padding.bottom * GardafenSdk.defaultFontSize));

		// Chat style replaces the left and right margins computed above, dropping the padding on
		// those sides.
		if(field.params.contains("TDFieldOptionStyleChat")) {
			layoutParams.leftMargin  = ChatBubbleView.getIconMargin() * 2
					                   +

					                   ChatBubbleView.getIconSize();

			layoutParams.rightMargin = ChatBubbleView.getMarginLabel() * 2;
		}

		setLayoutParams(layoutParams);
	}

	/**
	 * The view is added before the ConstraintLayout padding step runs; the result is whether the
	 * renderer added it.
	 */
	public static boolean create(Context context, ViewGroup parent, FormField field, int insertAt) {
		FooterIconButton view = new FooterIconButton(context, field);


		ScreenFieldRenderer.Helper renderer = ScreenFieldRenderer.Helper;
		boolean fieldAdded = renderer.addToParent(context, parent, insertAt, view, field);

		// NOTE: Adjust the padding inside a ConstraintLayout parent
		if ( parent instanceof ConstraintLayout) {
			renderer.applyFieldPadding(context, field);
		}

		return fieldAdded;
	}

	private void applyLabelFont() {
		FontUtils font = AppFonts.fieldBodyFont().inBold();

		// When the field limits font scaling, the label's scale is capped at 1.2.
		if (FontUtils.limitFontScale(field)) {
			FontUtils.setFont(label, font, 1.2f);
		} else {
			FontUtils.setFont(label, font);
		}
	}

	/**
	 * Pressed shows the icon at 0.55 opacity and the label in a pressed variant of textColor;
	 * release restores both.
	 */
	private void setPressedState(boolean isPressed)	{
		if (isPressed) {
			if(icon != null)
			icon.setAlpha(0.55f);

			if(label != null)
				label.setTextColor(ColorUtils.getPressedColor(textColor));
		}
		else	{
			if(icon != null)
			icon.setAlpha(1f);
			if(label != null)
				label.setTextColor(textColor);
		}
	}

	/**
	 * Callers must ensure icon exists; with an empty field color no filter is set.
	 */
	public void applyIconTint()	{
		if (!field.color.isEmpty())
			icon.setColorFilter(ColorUtils.resolveColor(context, field.color));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a click action or while disabled, default handling applies and no pressed look
		// is shown.
		if (field.clickActionListener == null || !isEnabled())
			return super.onTouchEvent(event);

	    // DOWN and MOVE show the pressed look; any other action, including UP and CANCEL, clears
	    // it.
	    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
	        setPressedState(true);
	    }
	    else {
	        setPressedState(false);
	    }
	    
	    // The click fires on every UP without checking where the finger lifted, and returning true
	    // consumes the whole gesture.
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	        callOnClick();
	    }
	    return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			if(label != null) {
				label.setTextColor(textColor);
				label.setClickable(true);
			}

			if(icon != null)
			applyIconTint();
		}
		else	{
			if(label != null) {
				label.setTextColor(Color.LTGRAY);
				label.setClickable(false);
			}

			if(icon != null)
			icon.setColorFilter(Color.LTGRAY);
		}
	}

	@Override
	public void refresh() {
		applyLabelFont();
		applyMargins();
	}

	@Override
	public void reset() {

	}

	@Override
	public void setFieldValue(Object value) {

	}

	public ImageView getIcon()
	{
		return this.icon;
	}

	@Override
	public FormField getField() {
		return this.field;
	}
	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}
}
