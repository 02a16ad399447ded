/*
 * Runs a settings screen with a switch that turns biometric login on or off for the current user
 * session. bindScreen sets the switch label and appends a text field explaining why biometrics is
 * unavailable, then, after super.bindScreen, syncs the switch state and attaches the change
 * listener; onResume refreshes the label and state again. Turning the switch on calls
 * authenticate(), and the outcome comes back through onAuthResult, which enables biometrics on
 * success or resets the switch and defers to the base handling on failure. Turning it off disables
 * biometrics directly.
 */
package app.screens

import android.view.View
import app.biometrics.BiometricsAvailability
import app.screen.BaseScreen
import app.util.Strings
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.UserSession
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.ToggleSwitch

class TouchIdViewController : BaseScreen() {

    companion object {
    }

    
    private var touchIdUnavailableField: FormField? = null

    
    private var touchIdSwitchField: FormField? = null

    /**
     * With availability NONE the message asks the user to enable the method on the device first;
     * for any other availability it says the method is unavailable right now. Both messages use
     * the availability's displayName.
     */
    private fun addUnavailableField() {
        val field = FormField().apply {
            type = "text"
            val methodName = mainActivity.biometrics.availability.displayName
            title = if (mainActivity.biometrics.availability == BiometricsAvailability.NONE) {
                Strings.format("To use %s for the app, you must first have %s enabled on your device.", methodName, methodName)
            } else {
                Strings.format("%s is currently unavailable on this device. Please try again another time.", methodName)
            }
        }

        touchIdUnavailableField = field
        // Appended before super.bindScreen(screen), and updateSwitchState later shows or hides
        // this field's view.
        screen.fields.add(field)
    }

    
    private fun onTouchIdToggled(checked: Boolean) {
        // When touch ID is not supported, toggles are ignored and the session is left unchanged.
        if (!MainActivity.touchIdSupported) return

        if (checked) {
            authenticate()
        } else {
            val userSession = GardafenSdk.tracker.userSession
            userSession?.setBiometricsEnabled(false)
        }
    }

    private fun updateSwitchState() {
        val view = touchIdSwitchField?.view as? SwitchFieldView ?: return

        if (mainActivity.biometrics.isSupported()) {
            val listener = view.checkedChangeListener
            // The listener is detached while isChecked is set from the session, so this
            // programmatic change does not call onTouchIdToggled and start authentication. The
            // listener is restored afterwards.
            view.setOnCheckedChangeListener(null)
            view.isChecked = isBiometricsEnabled
            view.setOnCheckedChangeListener(listener)
            view.isEnabled = true

            touchIdUnavailableField?.view?.visibility = View.GONE
        } else {
            view.isEnabled = false
            touchIdUnavailableField?.view?.visibility = View.VISIBLE
        }
    }

    private fun updateSwitchLabel() {
        touchIdSwitchField?.let {
            // "Y" or "N" is written to the field's text and to both the name and value of its
            // first option, if it has one.
            val switchStatus = if (isBiometricsEnabled) "Y" else "N"

            val methodName = mainActivity.biometrics.availability.displayName
            it.title = Strings.format("Use %s", methodName)

            it.text = switchStatus

            if (it.options.size > 0) {
                val option = it.options[0]
                option.name = switchStatus
                option.value = switchStatus
            }
        }
    }

    
    /**
     * On failure the switch is re-synced to the stored session state, which turns it back off if
     * biometrics was not already enabled.
     */
    fun handleBiometricsResult(success: Boolean, authType: Int) {
        if (success) {    
            val userSession: UserSession? = GardafenSdk.tracker.userSession
            userSession?.setBiometricsEnabled(true)
        } else {
            updateSwitchState()
            super.onAuthResult(success, authType)
        }
    }


    override fun bindScreen(screen: Screen) {
        // The screen is assigned before addUnavailableField runs, because that method appends to
        // screen.fields.
        this.screen = screen

        touchIdSwitchField = FormField.getFieldByName(screen.fields, "touchIDSwitch")

        updateSwitchLabel()
        addUnavailableField()

        super.bindScreen(screen)

        updateSwitchState()

        val switchView = views["touchIDSwitch"] as SwitchFieldView?

        if (switchView != null) {
            switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                onSwitchChanged(buttonView, isChecked)
            }
        }

    }

    override fun onResume() {
        super.onResume()

        updateSwitchLabel()
        titleView?.text = screen.title

        updateSwitchState()
    }

    private val isBiometricsEnabled:Boolean
        get() {
            // Returns false when the tracker or its session is null, or when the session does not
            // have biometrics enabled.
            GardafenSdk.tracker?.let {
                val session: UserSession? = it.userSession
                if (session?.hasBiometricsEnabled() == true) {
                    return true
                }
            }
            return false
        }

    private fun onSwitchChanged(buttonView: ToggleSwitch, isChecked: Boolean) {
        onTouchIdToggled(isChecked)
    }

    override fun onBack() {
        navigationController.navigateBack()
    }

    override fun onAuthResult(success: Boolean, authType: Int) {
        handleBiometricsResult(success, authType)
    }
}
