/*
 * Check icon whose spoken description gains checkbox state wording when not in the foreground
 * state and the voice assistant is on. Inside a MultiValueFormField the label is kept and the
 * state appended. Elsewhere the label is replaced by the state phrase alone.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.gardafen.members.sdk.GardafenSdk;

public final class CheckboxImageView extends ImageView {
    public CheckboxImageView(final Context context) {
        super(context);
    }

    @Override
    @SuppressLint("GetContentDescriptionOverride")
    public CharSequence getContentDescription() {
        // A null or empty description is returned unchanged.
        if (super.getContentDescription() == null || super.getContentDescription().toString().isEmpty()) {
            return super.getContentDescription();
        }
        String contentDesc = super.getContentDescription().toString();

        if (!GardafenSdk.isInForeground) {
            if (GardafenSdk.isVoiceAssistantEnabled()) {

                if (getParent() instanceof MultiValueFormField) {
                    if (isSelected()) {
                        // Example: label "Asthma" while selected gives "Asthma checkbox, selected.
                        // Double tap to activate.".
                        contentDesc += " checkbox, selected. Double tap to activate.";
                    } else {
                        contentDesc += " checkbox, not selected. Double tap to activate.";
                    }
                } else {
                    if (isSelected()) {
                        contentDesc = "checkbox, selected. Double tap to activate.";
                    } else {
                        contentDesc = "checkbox, not selected. Double tap to activate.";
                    }
                }
            }
        }

        return contentDesc;
    }
}
