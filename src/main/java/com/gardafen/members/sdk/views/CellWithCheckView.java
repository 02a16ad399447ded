/*
 * Shows a form row with an upper-cased title, a check icon pinned to the right and a thin divider
 * along the icon's left edge. Two modes follow from the field params: plain rows toggle between
 * the option named "Y" and the rest, while family-history and includes-options rows open a radio
 * dialog when unchecked and clear the choice when checked. The row's state is held in field.text
 * and in each option's selected flag. setFieldValue and the click handlers write that state, and
 * getFieldValue reads it back into a map. The whole row is exposed to accessibility as one node,
 * described by a CheckBoxAccessibilityDelegate.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.FieldLabels;
import app.attachment.TypefaceSpan;

import accessibility.CheckBoxAccessibilityDelegate;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import fieldlayout.ScreenFieldRenderer;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CellWithCheckView extends FormFieldBase {
  public static String TYPE_NAME = "cellWithCheck";

  /**
   * Sized to the medium check height and recoloured with the highlight colour in setHighlighted.
   */
  private View divider;
  /**
   * When set, icon clicks go to onClearClick, and updateTitle adds a localized "Relationship" line
   * under the title.
   */
  private boolean familyHistory;
  /**
   * Uses the same dialog and clear click path as familyHistory, but the second title line shows
   * field.text unlocalized.
   */
  private boolean includesOptions = false;

  @Override
  public void reset() {
  }

  /**
   * Inserts the row at position indx. Field padding is applied only when the parent is a
   * ConstraintLayout, and the result is always true.
   */
  public static boolean create(
      MainActivity activity, ViewGroup viewGroup, FormField field, int indx) {
    final CellWithCheckView view = new CellWithCheckView(activity, field);
    ScreenFieldRenderer.Helper.addFieldView(view, viewGroup, indx);
    if (viewGroup instanceof ConstraintLayout) {
      ScreenFieldRenderer.Helper.applyFieldPadding(activity, field);
    }

    return true;
  }

  public CellWithCheckView(MainActivity activity, FormField field) {
    super(activity, field);

    // Both flags are read once here, while setFieldValue checks field.params directly.
    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
      familyHistory = true;
    }
    if (field.params.contains("TDFieldOptionIncludesOptions")) {
      includesOptions = true;
    }

    applyLayoutMargins();

    RelativeLayout.LayoutParams params;
    final int mediumCheckSize;
    iconView = new CheckboxImageView(activity);
    iconView.setId(IdRes.checkIcon);

    // The title must exist before the icon and divider layout rules below, since they align to
    // titleView's id.
    initTitle();
    if (!field.title.isEmpty()) {
      updateTitle();
    }

    // The icon is a square of the medium check size, pinned right, and stretched to the title's
    // top and bottom when a title view exists.
    mediumCheckSize = getResources().getDimensionPixelSize(DimenRes.checkSizeMedium);
    params = new RelativeLayout.LayoutParams(mediumCheckSize, mediumCheckSize);
    iconView.setBackgroundResource(DrawableRes.checkBackground);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    if (titleView != null) {
      params.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
      params.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
      // Outside the foreground state the icon's description is the title. Otherwise
      // setAccessibilityState writes "checked"/"not_checked" instead.
      if (!GardafenSdk.isInForeground) {
        iconView.setContentDescription(titleView.getText());
      }
    }
    iconView.setLayoutParams(params);

    iconView.setColorFilter(Color.BLACK);
    iconView.setScaleType(ImageView.ScaleType.CENTER);
    addView(iconView);

    // ALIGN_LEFT to the icon puts this bar's left edge on the icon's left edge, so it marks the
    // boundary between title and check.
    divider = new View(activity);
    int dividerWidth = getResources().getDimensionPixelOffset(DimenRes.dividerWidth);
    int mediumCheckHeight = activity.getDimenPx(DimenRes.checkSizeMedium);
    params = new RelativeLayout.LayoutParams(dividerWidth, mediumCheckHeight);
    params.addRule(RelativeLayout.ALIGN_LEFT, iconView.getId());
    if (titleView != null) {
      params.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
      params.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
    }
    divider.setLayoutParams(params);
    divider.setBackgroundColor(getResources().getColor(ColorRes.dividerColor));
    addView(divider);

    addTopDivider();
    addBottomDivider();

    // The check mark shows at start only when an option named "Y" has text equal to field.text.
    for (FieldOption option : field.options) {
      if (option.text.equals(field.text) && option.name.equals("Y")) {
        iconView.setImageResource(DrawableRes.checkMark);
        iconView.setSelected(true);
        setAccessibilityState("checked");
      } else {
        setAccessibilityState("not_checked");
      }
    }

    // Dialog-based rows open or clear a choice. Plain rows flip between checked and unchecked.
    if (familyHistory || includesOptions) {
      iconView.setOnClickListener(
          new OnClickListener() {
            public void onClick(View v) {
              onClearClick();
            }
          });
    } else {
      iconView.setOnClickListener(
          new OnClickListener() {
            public void onClick(View v) {
              toggleChecked();
            }
          });
    }

    // The icon and title are hidden from accessibility and the row itself is the focusable node,
    // so the delegate set below speaks for all three.
    iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    iconView.setLabelFor(getId());
    iconView.setFocusable(false);
    titleView.setFocusable(false);

    // Row taps do nothing unless the voice assistant is on. Then they forward to the icon's click
    // listener, which toggles or opens the dialog.
    setOnClickListener(
        (view) -> {
            onRowClick(view);
        }
    );

    ViewCompat.setAccessibilityDelegate(
        this, new CheckBoxAccessibilityDelegate(this, field, titleView, iconView));
  }

  /**
   * Only acts when isInForeground is true. The same string is used as both the content description
   * and the view tag.
   */
  protected void setAccessibilityState(String tag) {
    if (GardafenSdk.isInForeground) {
      iconView.setContentDescription(tag);
      iconView.setTag(tag);
    }
  }

  /**
   * Example heading for includes-options: placeholder "Which %@?" with title "Eyes" gives "Which
   * eyes?". With neither mode, or with an empty placeholder, the dialog keeps its default heading.
   */
  protected void showOptionsDialog() {
    final Dialog dialog = activity.createOptionsDialog();
    dialog.show();
    TextView align_heading =
        (TextView) dialog.findViewById(IdRes.dialogTitle);
    if (familyHistory) {
      align_heading.setText(
          GardafenSdk.analytics.localize("Who has %s history in your family?", field.title));
    } else if (includesOptions) {
      if (field.placeholder != null && !field.placeholder.isEmpty()) {
        String heading = field.placeholder;
        if (heading.contains("%@")) {
          heading = heading.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
        }
        align_heading.setText(heading);
      }
    }
    TextView close = (TextView) dialog.findViewById(IdRes.dialogClose);
    close.setOnClickListener(
        new OnClickListener() {
          public void onClick(View v) {
            activity.dismissDialog();
          }
        });
    RadioGroup rg = (RadioGroup) dialog.findViewById(IdRes.dialogOptions);
    // Options with empty text stand for the cleared state (see onClearClick), so they are not
    // offered as choices.
    for (final FieldOption option : field.options) {
      if (option.text.equals("")) {
        continue;
      }
      final RadioButton button = AppUtils.createRadioButton(activity);
      button.setText(GardafenSdk.analytics.localize(option.text));
      button.setOnClickListener(
          new OnClickListener() {
            // Picking an option stores its text as field.text, redraws the title, shows the check
            // and makes this option the only selected one before closing the dialog.
            public void onClick(View v) {
              field.text = option.text;
              updateTitle();
              button.setChecked(true);
              iconView.setImageResource(DrawableRes.checkMark);
              iconView.setSelected(true);
              for (FieldOption o : field.options) {
                o.selected = false;
              }
              option.selected = true;
              activity.dismissDialog();
            }
          });
      rg.addView(button);
      // Re-opens with the previous choice already marked.
      if (option.selected) {
        button.setChecked(true);
      }
    }
    dialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // With the voice assistant on, the icon's description is reset to the title on close
            // and a focus event is sent twice.
            if (!GardafenSdk.isInForeground) {
              if (GardafenSdk.isVoiceAssistantEnabled()) {
                iconView.setContentDescription(titleView.getText());
                iconView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                iconView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
              }
            }
          }
        });
  }

  private void onRowClick(View view) {
    if (GardafenSdk.isVoiceAssistantEnabled()) {
      iconView.callOnClick();
    }
  }

  /**
   * With options Y and N: checking gives Y=true and N=false, and unchecking gives Y=false and
   * N=true. Each change is announced with the field's label.
   */
  protected void toggleChecked() {
    if (!iconView.isSelected()) {
      iconView.setImageResource(DrawableRes.checkMark);
      iconView.setSelected(true);
      for (FieldOption o : field.options) {
        if (o.name.equals("Y")) {
          o.selected = true;
        } else {
          o.selected = false;
        }
      }

      announceForAccessibility(GardafenSdk.analytics.localize("%s checked", FieldLabels.getLabel(field)));
      setAccessibilityState("checked");
    } else {
      iconView.setImageResource(android.R.color.transparent);
      iconView.setSelected(false);
      for (FieldOption o : field.options) {
        if (o.name.equals("Y")) {
          o.selected = false;
        } else {
          o.selected = true;
        }
      }
      announceForAccessibility(
          GardafenSdk.analytics.localize("%s not checked", FieldLabels.getLabel(field)));
      setAccessibilityState("not_checked");
    }
  }

  /**
   * An unchecked row opens the dialog. A checked row clears field.text and selects every
   * empty-text option, so getFieldValue then reports that option's value.
   */
  protected void onClearClick() {
    if (!iconView.isSelected()) {
      showOptionsDialog();
    } else {
      field.text = "";
      iconView.setImageResource(android.R.color.transparent);
      iconView.setSelected(false);
      for (FieldOption o : field.options) {
        if (o.text.equals("")) {
          o.selected = true;
        } else {
          o.selected = false;
        }
      }
      updateTitle();
    }
  }

  /**
   * Example: title "Diabetes" with field.text "Mother" on a family-history row renders "DIABETES",
   * then a light-font line "Relationship: Mother" (both parts localized).
   */
  protected void updateTitle() {
    if (titleView == null) {
      return;
    }
    SpannableStringBuilder styledText = new SpannableStringBuilder(field.title.toUpperCase());
    styledText.setSpan(
        new TypefaceSpan(AppFonts.fieldBodyFont().getTypeface()),
        0,
        styledText.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // familyHistory is tested first, so a field carrying both params gets the "Relationship" form.
    if (!field.text.isEmpty() && familyHistory) {
      int start = styledText.length();
      String relationText = "\n" + GardafenSdk.analytics.localize("Relationship") + ": " + GardafenSdk
              .analytics.localize(field.text);
      styledText.append(relationText);
      styledText.setSpan(
          new TypefaceSpan(AppFonts.fieldBodyFont().inLight().getTypeface()),
          start,
          start + relationText.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else if (!field.text.isEmpty() && includesOptions) {
      int start = styledText.length();
      String relationText = "\n" + field.text;
      styledText.append(relationText);
      styledText.setSpan(
          new TypefaceSpan(AppFonts.fieldBodyFont().inLight().getTypeface()),
          start,
          start + relationText.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // The font is set for the whole view and the spans then override it per range.
    FontUtils.setFont(titleView, AppFonts.formCellSubtitleFont());
    titleView.setText(styledText);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setFieldValue(Object value) {
    // Expects a map keyed by field name. Anything else, a missing key, or a value that is not a
    // String or list is ignored.
    if (!(value instanceof HashMap<?, ?>)) {
      return;
    }
    Object object = ((HashMap<String, Object>) value).get(field.name);
    if (object == null) {
      return;
    }
    String val;
    // Lists are joined into bracketed form so they can match option values. For example, ["2","3"]
    // becomes "[2,3]". Non-string items are skipped.
    if (object instanceof ArrayList<?>) {
      val = "[";
      ArrayList<?> arr = (ArrayList<?>) object;
      for (int i = 0; i < arr.size(); i++) {
        Object item = arr.get(i);
        if (item instanceof String) {
          val += (String) item;
          if (i != arr.size() - 1) {
            val += ",";
          }
        }
      }
      val += "]";
    } else if (object instanceof String) {
      val = (String) object;
    } else {
      return;
    }
    // Only the first option whose value matches is applied.
    for (FieldOption option : field.options) {
      if (option.value.equals(val)) {
        // Dialog-based rows take the matched option's text as field.text and redraw the title.
        if (field.params.contains("TDFieldOptionIncludesOptions")
            || field.params.contains("TDFieldOptionIsFamilyHistory")) {
          field.text = option.text;
          if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            updateTitle();
          } else if (field.params.contains("TDFieldOptionIncludesOptions")) {
            updateTitle();
          }
        }
        // Checked state follows whether field.text is non-empty for dialog-based rows, and whether
        // the matched option is "Y" for plain checkboxes.
        boolean plain = !(familyHistory || includesOptions);
        boolean selected = plain ? option.name.equals("Y") : field.text.length() > 0;
        iconView.setSelected(selected);
        if (selected) {
          iconView.setImageResource(DrawableRes.checkMark);
          iconView.setSelected(true);
        } else {
          iconView.setImageResource(android.R.color.transparent);
          iconView.setSelected(false);
        }
        setAccessibilityState(selected ? "checked" : "not_checked");

        // Plain rows select only the matched option. Dialog rows select every option whose text
        // equals field.text.
        for (FieldOption option2 : field.options) {
          option2.selected = plain ? option2 == option : field.text.equals(option2.text);
        }
        break;
      }
    }
  }

  @Override
  protected void setHighlighted(boolean highlighted) {
    super.setHighlighted(highlighted);
    int color = getHighlightColor(highlighted);
    divider.setBackgroundColor(color);
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public HashMap<String, Object> getFieldValue() {
    HashMap<String, Object> value = new HashMap<>();
    for (FieldOption option : field.options) {
      if (!option.selected) {
        continue;
      }
      String plural_name = field.name.replace("_ids", "s"); // e.g. size_ids -> sizes
      value.put(
          field.name,
          option.value); // Set the id value (e.g. size_ids: [2])
      if (option.value.contains("[")) {
        // Bracketed list value (e.g. [2,3]) is split into its two ids
        value.put(field.name, bracketedIds(option.value));
      }
      // Includes-options rows repeat the id value under the plural key. Other rows put the option
      // text there, but only when the name contained "_ids".
      if (field.params.contains("TDFieldOptionIncludesOptions")) {
        value.put(plural_name, option.value);
        if (option.value.contains("[")) {
          value.put(plural_name, bracketedIds(option.value));
        }
      } else if (!plural_name.equals(field.name)) {
        value.put(plural_name, option.text); // Otherwise use the plural of the field name
      }
      break;
    }
    return  value;
  }

  /**
   * Splits at the first comma: "[2,3]" gives "2" and "3", "[2]" gives "2", and any further commas
   * end up in the second item.
   */
  private static ArrayList<String> bracketedIds(String value) {
    // The first and last characters are dropped as the brackets.
    ArrayList<String> arrayOfSelections = new ArrayList<>();
    int comma = value.indexOf(",");
    if (comma < 0) {
      arrayOfSelections.add(value.substring(1, value.length() - 1));
    } else {
      arrayOfSelections.add(value.substring(1, comma));
      arrayOfSelections.add(value.substring(comma + 1, value.length() - 1));
    }
    return arrayOfSelections;
  }
}
