/*
 * Checks the photo pickers before a validated action continues: the first picker among the
 * screen's views that lacks enough photos stops the action and has its error shown through the
 * host. Only when every picker passes does the base check run.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.PhotoPickerField;

import app.screen.BaseScreen;

/**
 * Dermatology intake form of a visit request (ConsultationDermIntakeViewController): the member
 * describes the skin problem and attaches photos of it. BaseScreen draws and sends the fields; before
 * an action that needs validation goes on, every photo picker must hold the minimum number of photos
 * the server asks for (hidden field photo_minimum_limit), else the picker's error
 * (photo_minimum_error) is shown.
 */
public final class ConsultationDermIntakeScreen extends BaseScreen {

    @Override
    public boolean validatePhotos(FormField nextButton) {
        for (View view : views.values()) {
            if (view instanceof PhotoPickerField && !((PhotoPickerField) view).hasEnoughPhotos()) {
                String message = ((PhotoPickerField) view).getFieldErrorMessage();
                // With a voice assistant enabled, the message is wrapped in a localized one-item
                // position prefix before it is shown.
                if (GardafenSdk.isVoiceAssistantEnabled()) message = GardafenSdk.analytics.localize("1 of 1: %s", message);
                host.showError(message);
                return false;
            }
        }
        return super.validatePhotos(nextButton);
    }
}
