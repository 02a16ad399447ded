/*
 * Hides three named labels once the screen is set, updates the activity's loader after init, and
 * turns the "gotoPhoneSettings" action into opening this app's page in the system settings. Any
 * other action is passed to the base screen.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import app.screen.BaseScreen;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Screen;

/**
 * Controller for the Notification settings screen. It hides the screen's labels and
 * handles the "gotoPhoneSettings" action by opening the App Settings page.
 */
public final class NotificationSettingsScreen extends BaseScreen {

    @Override
    public void onInit(ApiResponse result) {
        super.onInit(result);
        this.activity.loader.update(true, false, null);
    }

    @Override
    public void onSetScreen(final Screen s) {
        super.onSetScreen(s);
        // Each view is looked up by name after the base class sets the screen; a name with no view
        // gives null, and the checks below leave it alone.
        View goToSettings = viewsByName.get("gotoSettingsLabel");
        View notifications = viewsByName.get("notificationsLabel");
        View descriptionText = viewsByName.get("descriptionText");

        if(goToSettings != null) {
            goToSettings.setVisibility(View.GONE);
        }

        if(notifications != null) {
            notifications.setVisibility(View.GONE);
        }

        if(descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the App Settings dialog.
     */
    public void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI names this app, so the settings page opens on its own details.
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If starting the settings activity throws, the exception is caught and nothing else
        // happens.
        try {
            activity.startActivityForResult(i, 0);
        } catch(Exception e) {

        }
    }

    // define what actions go to what methods
    @Override
    public void onActionSelected(String action) {
        // Only the exact text "gotoPhoneSettings" is handled here.
        if(action.equals("gotoPhoneSettings")) {
            openAppSettings();
        } else {
            super.onActionSelected(action);
        }
    }
}
