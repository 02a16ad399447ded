/*
 * Non-input heading for forms, with dark text in the header font, side margins from dimension
 * resources and the accessibility heading flag set. It has no bound field and no value. refresh
 * re-applies the font and margins so later changes to those resources take effect.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.attachment.AppFonts;
import app.attachment.FormFieldView;

import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import res.DimenRes;

public final class LabelView extends TextView implements FormFieldView {
  private LinearLayout.LayoutParams layoutParams;

  @Override
  public void reset() {
  }

  public LabelView(Context context) {
    super(context);
    this.init();
  }

  /**
   * Applies equal left and right margins with no vertical margin, reusing the stored layout
   * params.
   */
  private void applyMargins() {
    int margin = getResources().getDimensionPixelSize(DimenRes.labelSideMargin);
    layoutParams.setMargins(margin, 0, margin, 0);
    setLayoutParams(layoutParams);
  }

  private void init() {
    // Opaque near-black, given as an ARGB int.
    setTextColor(0xFF181919);
    applyFont();
    // Must be created before applyMargins, which writes into these params.
    layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    applyMargins();
    ViewCompat.setAccessibilityDelegate(
        this,
        new AccessibilityDelegateCompat() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              View view, AccessibilityNodeInfoCompat info) {
            super.onInitializeAccessibilityNodeInfo(view, info);
            // Lets screen readers treat the label as a section heading.
            info.setHeading(true);
          }
        });
  }

  @Override
  public void refresh() {
    applyFont();
    applyMargins();
  }

  private void applyFont() {
    FontUtils.setFont(this, AppFonts.fieldHeaderFont());
  }

  @Override
  public int getBottomMargin() {
    // Unlike the other fields here, labels report a bottom gap taken from a dimension resource.
    return getResources().getDimensionPixelSize(DimenRes.labelBottomMargin);
  }

  @Override
  public FormField getField() {
    // Labels are not bound to any form field.
    return null;
  }

  @Override
  public String getFieldValue() {
    return null;
  }

  @Override
  public void setFieldValue(Object value) {
  }
}
