/*
 * Finishes a call that was waiting on the phone permission. A grant for request code 34567
 * launches the stored intent with the original click's action. A denial clears
 * pendingExternalAction and shows a localized error on the screen.
 */
package app.screen;

import android.content.Intent;

import com.gardafen.members.sdk.GardafenSdk;

import app.attachment.PermissionResultListener;

class CallPermissionListener implements PermissionResultListener {
    final CallClickListener clickListener;
    final Intent intent;

    CallPermissionListener(CallClickListener clickListener, Intent intent) {
        this.clickListener = clickListener;
        this.intent = intent;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaseScreen screen = this.clickListener.screen;
        screen.activity.pendingExternalAction = true;
        if (requestCode == 34567) {
            // A grant needs at least one result, and the first result must equal 0; an empty array
            // is treated as denied.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                screen.launchIntent(this.intent, this.clickListener.action);
            } else {
                screen.activity.pendingExternalAction = false;
                screen.errorView.showError(GardafenSdk.analytics.getLocalizedString("Phone permission denied"));
            }
        }

    }
}
