/*
 * Carries a screen action and posts a HudRequestRunnable to the activity's handler, so the work
 * runs on that handler's thread whichever thread calls run.
 */
package app.screen;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

class HudRequestTask implements Runnable {
    final BaseScreen screen;
    final FieldAction action;
    final boolean showHud;
    final FormField formField;

    HudRequestTask(BaseScreen screen, FieldAction action, boolean showHud, FormField formField) {
        this.screen = screen;
        this.action = action;
        this.showHud = showHud;
        this.formField = formField;
    }

    public void run() {
        this.screen.activity.getHandler().post(new HudRequestRunnable(this));
    }
}
