/*
 * Screen that, after handling an event, may register the device for push, clears the cached
 * KinsaDataScreen JSON, and refreshes itself 1500 ms later. The refresh is cancelled if the screen
 * is hidden or dismissed first.
 */
package app.screen;

import app.event.AppEvent;
import app.event.EventSource;
import app.screens.KinsaDataScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;

import res.BoolRes;

import java.util.HashMap;

public final class DelayedRefreshScreen extends BaseScreen {
    /**
     * A single shared instance lets removeCallbacks in onHidden and onDismissed cancel exactly the
     * refresh that handleEvent posted.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            DelayedRefreshScreen.this.refresh();
        }
    };

    public DelayedRefreshScreen() {
    }

    @Override
    public void handleEvent(AppEvent app_evt, HashMap<EventSource, Object> ui_vals) {
        super.handleEvent(app_evt, ui_vals);
        // Push registration runs only when the app's boolean resource enables it.
        if (MainActivity.instance.getResources().getBoolean(BoolRes.enablePushRegistration)) {
            GardafenSdk.analytics.registerDeviceInfoForPush();
        }

        KinsaDataScreen.kinsaJson = null;
        activity.getHandler().postDelayed(this.refreshRunnable, 1500L);
    }

    @Override
    public void onHidden() {
        activity.getHandler().removeCallbacks(this.refreshRunnable);
    }

    @Override
    public void onDismissed() {
        activity.getHandler().removeCallbacks(this.refreshRunnable);
    }
}
