/*
 * Draws one list entry: a right-aligned bullet or number column layered in a frame with the option
 * text. The text goes through a temporary FormField holding the option's title and links, so the
 * label can handle the links with the given actions. Callers that change the bullet text or the
 * text font must call updateLayout again.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.screens.ScreenActions;

public final class BulletOptionView extends android.widget.FrameLayout {

    /**
     * Package-visible because ListFieldView restyles and renumbers these views directly.
     */
    FormTextLabelTextView bulletView, textView;

    public BulletOptionView(MainActivity2 context, FieldOption option, ScreenActions actions) {
        super(context);
        bulletView = new FormTextLabelTextView(getContext());
        bulletView.setText("•");
        // Only the option text is read aloud; the bullet glyph is skipped.
        bulletView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bulletView);
        FormField field = new FormField();
        field.title = option.text;
        field.links = option.links;
        textView = new FormTextLabelTextView(context, field, actions);
        addView(textView);
        updateLayout();
    }

    public void updateLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The text starts after the bullet column plus the gap, e.g. (30 + 10) × density 2 = 80
        // px.
        params.leftMargin = Math.round((getBulletWidth() + getTextMargin()) * getResources().getDisplayMetrics().density);
        textView.setLayoutParams(params);

        bulletView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(getBulletWidth() * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
        bulletView.setGravity(Gravity.RIGHT);

        // With density 2 a bullet column is 60 − 6 = 54 px, while a number such as "3." keeps all
        // 60 px.
        if (bulletView.getText().equals("•")) {
            // A plain bullet gets a slightly narrower column than a number
            bulletView.getLayoutParams().width -= Math.round(3 * getResources().getDisplayMetrics().density);
        }
    }

    public float getBulletWidth() {
        return 30f;
    }

    public float getTextMargin() {
        return 10;
    }
}
