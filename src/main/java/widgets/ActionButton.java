/*
 * Builds a horizontal row of an optional icon and a text label for a form field, and registers
 * itself as that field's view. refresh copies the field's title and accessibility label onto the
 * label and the row's content description, and clicks are passed to the field's click listener.
 * The button carries no value: getFieldValue returns null, and reset and setFieldValue do nothing.
 */
package widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.FormFieldView;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

/**
 * A link-like button of a field: the icon named by the field's image (when the app has it) followed
 * by the field's title. A click goes to the field's click listener.
 */
@SuppressLint("ViewConstructor")
public class ActionButton extends LinearLayout implements FormFieldView {

    /** The title of the button. */
    public final TextView label;

    private final FormField field;
    private ImageView image;

    public ActionButton(Context context, FormField field) {
        super(context);
        this.field = field;
        // The field keeps a reference back to this view, so code that holds only the field can
        // reach it.
        field.view = this;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A result of 0 means the app has no drawable of that name, so no icon view is made and
        // getImage stays null.
        int drawableId = AppUtils.getDrawableId(context, field.image);
        if (drawableId != 0) {
            image = new ImageView(context);
            image.setImageResource(drawableId);
            // The icon is hidden from accessibility so a screen reader announces only the row's
            // content description.
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        label = new TextView(context);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // refresh writes to label, so it can only run after the label exists.
        refresh();

        setClickable(true);
        setOnClickListener(v -> {
            // A field with no click listener makes the click do nothing.
            if (this.field.clickActionListener != null) {
                this.field.clickActionListener.onClick(this.field);
            }
        });
    }

    /** The icon, or null when the field names no drawable of the app. */
    public ImageView getImage() {
        return image;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public void refresh() {
        label.setText(field.title);
        // A null or empty accessibility label falls back to the title, so the row is described the
        // same way its text reads.
        String description = field.accessibilityLabel != null && !field.accessibilityLabel.isEmpty()
                ? field.accessibilityLabel : field.title;
        setContentDescription(description);
        FontUtils.setFont(label, AppFonts.fieldBodyFont());
    }

    @Override
    public void reset() {
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
