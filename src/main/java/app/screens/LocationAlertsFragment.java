package app.screens;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.SwitchFieldView;
import com.gardafen.members.sdk.views.ToggleSwitch;

import app.attachment.AppUtils;

import app.screen.BaseScreen;

/**
 * Screen with a switch that turns location alerts on and off
 */

public final class LocationAlertsFragment extends BaseScreen {

    private SwitchFieldView locationSwitch;

    @Override
    public void onStop() {
        super.onStop();
        // Stopping with the switch on asks for location to be turned on. If that prompt is
        // dismissed, the switch is turned back off.
        if (locationSwitch != null && locationSwitch.isSwitchChecked()) {
            activity.locationHelper.autoEnableLocation(null, ()
                    -> revertSwitchOnDismiss());
        }
    }

    @Override
    public void onResumeRefresh() {
        super.onResumeRefresh();
        // After a resume refresh, the switch is reset to off and the preference is cleared.
        refreshRunnable.run();
    }

    @Override
    public void onEnableAlerts() {
        super.onEnableAlerts();
        setLocationAlerts(true);
    }

    /**
     * Toggling changed, request location access
     * if the toggle is enabled
     *
     * @param checked - new state of the switch
     */
    private void onSwitchChanged(ToggleSwitch toggle, boolean checked) {
        requestLocationAccess();
    }

    /**
     * Request access to location
     */
    private void requestLocationAccess() {
        // Turning the switch on starts the location request, with refreshRunnable passed along.
        // Turning it off only stores the disabled state.
        if (locationSwitch.isSwitchChecked())
            activity.locationHelper.start(refreshRunnable, this);
        else {
            setLocationAlerts(false);
        }
    }

    /**
     * Reverts the switch back to it's default
     */
    private void revertSwitch() {
        locationSwitch.setChecked(false);
        setLocationAlerts(false);
    }

    /**
     * Same as revertSwitch, used when the screen is stopped
     * while the switch is on
     */
    private void revertSwitchOnDismiss() {
        locationSwitch.setChecked(false);
        setLocationAlerts(false);
    }

    /**
     * Stores whether location alerts are enabled
     */
    static public void setLocationAlerts(boolean on) {
        // The preference is written only when no session is active.
        if (AppUtils.isSessionActive())
            return;
        PreferencesStore.Companion.getInstance().setMonitoringLocationEnabled(on);
    }

    /**
     * Turns the switch back off
     */
    private Runnable refreshRunnable = ()-> revertSwitch();

    @Override
    public void onViewReady(Screen screen) {

        super.onViewReady(screen);

        final View swtch = views.get("locationAlertsSwitch");
        if (swtch != null && swtch instanceof SwitchFieldView) {

            locationSwitch = (SwitchFieldView) swtch;
            PreferencesStore store = PreferencesStore.Companion.getInstance();

            // check local prefs AND system pref
            boolean canMonitor = store.isLocationAllowed();
            boolean enabled = store.isMonitoringLocationEnabled();
            // The switch shows on only when location is allowed, monitoring is enabled and fine
            // location permission is granted.
            if (!canMonitor || !enabled)
                locationSwitch.setChecked(false);
            else
                locationSwitch.setChecked(PackageManager.PERMISSION_GRANTED
                        == activity.checkSelfPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION));

            locationSwitch.setOnCheckedChangeListener(
                    (toggle, isChecked)
                            -> onSwitchChanged(toggle, isChecked));
        }
    }
}
