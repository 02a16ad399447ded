package app.screens;

import app.attachment.TdLog;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import app.screen.BaseScreen;

/**
 * Screen that starts an on demand consult with the consult id
 * passed in the data of its action.
 */

public final class OnDemandConsultActionFragment extends BaseScreen {

    @Override
    public void handleAction(FieldAction action, FormField field) {
        super.handleAction(action, field);

        // get the action cid set from the previous screen
        String cid = null;
        // optString returns an empty string, not null, when the key is missing. So cid is null
        // only when there is no action or no action data.
        if (screen.action != null && screen.action.data != null)
            cid = screen.action.data.optString("start_onDemand_consult_id");

        // trigger the activity
        TdLog.info(this, "handleAction, cid: "+cid);
        if (cid == null) return;
        activity.startConsult(cid);
    }
}
