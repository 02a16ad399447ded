/*
 * Click handler that places a phone call to a fixed number. If the call permission is already
 * held, it launches the call intent at once. Otherwise it hands the intent to a
 * CallPermissionListener and asks for the permission under request code 34567, which that listener
 * checks when the answer comes back.
 */
package app.screen;

import android.content.Intent;
import android.net.Uri;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;

class CallClickListener implements ClickActionListener {
    final BaseScreen screen;
    final String phoneNumber;
    final FieldAction action;

    CallClickListener(BaseScreen screen, String phoneNumber, FieldAction action) {
        this.screen = screen;
        this.phoneNumber = phoneNumber;
        this.action = action;
    }

    public void onClick(FormField field) {
        Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.phoneNumber));
        callIntent.setData(Uri.parse("tel:" + this.phoneNumber));
        // checkSelfPermission returns 0 when the permission is granted, and that result decides
        // between calling now and asking first.
        boolean permission = screen.activity.checkSelfPermission("android.permission.CALL_PHONE") == 0;
        if (permission) {
            screen.launchIntent(callIntent, action);
        } else {
            screen.activity.setPermissionResultListener(new CallPermissionListener(this, callIntent));
            screen.activity.pendingExternalAction = true;
            screen.activity.requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 34567);
        }

    }
}
