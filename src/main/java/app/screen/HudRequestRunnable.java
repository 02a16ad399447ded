/*
 * Runs a screen action on the activity's handler, either as a HUD or as a direct API call. With
 * showHud set, it builds the HUD's title and message, finds the next screen and passes both to the
 * activity. Otherwise it rebuilds the request data, adds the member id and starts an
 * ApiRequestTask in the background.
 */
package app.screen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.views.CtaFieldView;

import app.attachment.AppUtils;
import app.attachment.TdLog;

import app.tasks.AsyncExecutor;

class HudRequestRunnable implements Runnable {
    final HudRequestTask task;

    HudRequestRunnable(HudRequestTask task) {
        this.task = task;
    }

    public void run() {
        // One leading slash is dropped so the action value becomes a relative path; for example,
        // "/login" turns into "login".
        if (task.action.value.startsWith("/")) {
            task.action.value = task.action.value.replaceFirst("\\/", "");
        }

        String title;
        String message;
        if (task.showHud) {
            title = null;
            // The localized default message is kept unless the action data has a message key; the
            // title stays null when there is no title key.
            message = GardafenSdk.analytics.getLocalizedString("One moment please...");
            if (task.action.data != null && task.action.data.has("message")) {
                message = task.action.data.optString("message");
            }

            if (task.action.data != null && task.action.data.has("title")) {
                title = task.action.data.optString("title");
            }

            TdLog.info(this, " showing HUD view : " + message);
            BaseScreen newScreen = task.screen.screenForAction(task.action);
            task.screen.activity.showHud(newScreen, title, message, task.screen.requestData.values, task.action, task.formField);
            if (task.formField != null && task.formField.view != null && task.formField.view instanceof CtaFieldView) {
                ((CtaFieldView)task.formField.view).hideLoading();
            }
        } else {
            task.screen.requestData = task.screen.createRequestData();
            // The member id is added only when a user is signed in, the screen is not anonymous,
            // and parseId does not return -1.
            if (GardafenSdk.currentUser != null && !task.screen.isAnonymous()) {
                int tdid = AppUtils.parseId(GardafenSdk.currentUser.getMemberID());
                if (tdid != -1) {
                    task.screen.requestData.values.put("logged_in_member_id", tdid);
                }
            }

            ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;
            // Any method other than exactly "GET", including null, is sent as POST.
            if (task.action.method != null && task.action.method.equals("GET")) {
                method = ApiClient.HttpMethod.GET;
            }

            AsyncExecutor.execute(task.screen.new ApiRequestTask(task.formField, method), new String[]{task.action.value});
        }
    }
}
