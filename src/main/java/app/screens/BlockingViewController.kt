/*
 * Runs a blocking startup screen that follows the app's startup status and lets the user retry.
 * bindScreen looks up the status text, retry button and spinner by field name, then registers a
 * status listener whose callbacks are posted to the main activity's handler and switch the screen
 * between initializing, error, offline and ready. The offline state registers a connectivity
 * receiver that retries once the network returns, unless a restart is already pending. The ready
 * state unregisters that receiver, stores the init flag, locale and timestamp in PreferencesStore,
 * and opens the main screen.
 */
package app.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.attachment.AppUtils
import app.attachment.ControllerHelper
import app.attachment.BackgroundDownloader.StartupStatus
import app.attachment.StatusListener
import app.attachment.TdLog
import app.event.AppEvent
import app.event.EventSource
import res.BoolRes as ResourceIds
import app.screen.BaseScreen
import com.gardafen.members.sdk.PreferencesStore
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.ProgressSpinnerField
import com.gardafen.members.sdk.views.TDTextView
import java.util.HashMap
import java.util.Locale

class BlockingViewController : BaseScreen() {
    companion object {
        
        @JvmField
        var TAG = "BlockingViewController"
    }

    
    /**
     * Stays null until bindScreen finds a matching field, so every helper that touches it checks
     * for null first.
     */
    private var spinner: ProgressSpinnerField? = null
    
    private var retryButton: CtaFieldView? = null
    
    private var statusMessage: TextView? = null

    
    private var debugInfoView: TDTextView? = null

    
    /**
     * True only during the 1000 ms between retryInitialization and finishRestart, so a burst of
     * connectivity broadcasts starts at most one retry in that window.
     */
    private var isRestarting = false

    /**
     * A single instance is kept so that completeStartup can unregister the same object that
     * showOfflineMessage registered.
     */
    private val connectivityReceiver = ConnectivityReceiver()

        
    private fun hideRetryButton() {
        if (retryButton != null) {
            retryButton!!.visibility = View.INVISIBLE
        }
    }

    
    /**
     * Puts the screen back into its initializing look before the restart, then leaves the actual
     * restart to finishRestart after a delay.
     */
    private fun retryInitialization() {
        showSpinner()
        hideRetryButton()
        showInitializingMessage()

        isRestarting = true

        // The restart is delayed 1000 ms on the main activity's handler, and isRestarting stays
        // true until it fires.
        mainActivity.handler.postDelayed( { finishRestart() }, 1000)
    }

    
    private fun finishRestart() {
        isRestarting = false
        mainActivity.onRestartComplete()
    }

    
    private fun showInitializingMessage() {
        var strRes = GardafenSdk.activityHelper.getLocalizedString("Please wait while the application is initializing...")
        statusMessage?.text = strRes
    }

    
    private fun showStartupError() {
        hideSpinner()
        showRetryButton()

        var strRes = GardafenSdk.activityHelper.getLocalizedString("There has been an error initializing application. Please make sure this device is connected to the internet and try again.")

        statusMessage?.text = strRes

    }

    
    private fun showInitializingState() {
        showInitializingMessage()
        hideRetryButton()
        showSpinner()
    }

    private fun showOfflineMessage() {
        hideSpinner()
        showRetryButton()

        val strRes = GardafenSdk.activityHelper.getLocalizedString("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.")

        statusMessage?.text = strRes

        // The receiver stays registered across retries and is only unregistered in
        // completeStartup.
        mainActivity.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun completeStartup() {
        // Startup can become ready without an offline status ever arriving, in which case the
        // receiver was never registered and unregisterReceiver throws; that exception is
        // swallowed.
        try {
            mainActivity.unregisterReceiver(connectivityReceiver)
        } catch (_: Exception) {
            // ignore
        }

        // Takes the first locale of the current configuration, and Locale.ENGLISH keeps the
        // lowercasing independent of the device's default locale, for example "en_US" becomes
        // "en_us".
        val locale = activity.resources.configuration.locales.get(0).toString()

        val currentLocale = locale.lowercase(Locale.ENGLISH)

        val prefs = PreferencesStore.getInstance()

        // The init status, locale and timestamp are all written before the main screen is shown.
        prefs.appInitStatus = true 
        prefs.appInitLocale = currentLocale
        prefs.appInitTimestamp = System.currentTimeMillis()

        mainActivity.showMainScreen()
    }

    
    private fun showRetryButton() {
        if (retryButton != null) {
            retryButton!!.visibility = View.VISIBLE
            val strRes = GardafenSdk.activityHelper.getLocalizedString("Try Again")
            retryButton!!.setText(strRes)
        }
    }

    override fun onActivityChanged(activityType: AppEvent, params: HashMap<EventSource, Any?>?) {
        super.onActivityChanged(activityType, params)
        // The API base URL is shown only while the app is in the foreground and a debug text view
        // was found in bindScreen.
        if (GardafenSdk.isInForeground && debugInfoView != null) {
            debugInfoView!!.text = ApiClient.baseUrl
        }
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)

        // If the field is missing or its view is not a TextView, statusMessage stays null and
        // later status text updates are skipped.
        val statusField = FormField.getFieldByName(screen.fields, "statusMessage")
        if (statusField != null) {
            val view = statusField.view
            if (view is TextView) {
                statusMessage = view
                showInitializingMessage()
            }
        }

        val retryButtonField = FormField.getFieldByName(screen.fields, "retryButton")
        if (retryButtonField != null) {
            val view = retryButtonField.view
            if (view is CtaFieldView) {
                // Starts hidden, because it is shown only by the error and offline states.
                view.visibility = View.INVISIBLE
                retryButton = view
            }
            // The action listener is attached even when the view is not a CtaFieldView, so the
            // field's action still triggers a retry.
            retryButtonField.setOnActionListener { field ->
                onRetryClicked(field)
            }
        }

        val spinnerField = FormField.getFieldByName(screen.fields, "spinner")
        if (spinnerField != null) {
            val view = spinnerField.view
            spinner = view as? ProgressSpinnerField
        }

        // Each status is handled by posting work to the main activity's handler, so the UI changes
        // run there and not on the listener's calling thread. Any other status is ignored.
        GardafenSdk.activeFragment.setStatusListener(object : StatusListener {
            override fun onStatusChanged(status: StartupStatus) {
                TdLog.info(this, "status changed: $status")

                when(status) {
                    StartupStatus.APP_STARTUP_STATUS_ERROR -> mainActivity.handler.post { showStartupError() }
                    StartupStatus.APP_STARTUP_STATUS_READY -> mainActivity.handler.post { completeStartup() }
                    StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> mainActivity.handler.post { showOfflineMessage() }
                    StartupStatus.APP_STARTUP_STATUS_IN_PROGRESS -> mainActivity.handler.post { showInitializingState() }
                    else -> {}
                }
            }
        })

        val viewLogo = views["gardafenLogo"]
        // The logo touch handler is installed only when the isTablet boolean resource is false.
        if (viewLogo != null && !activity.resources.getBoolean(ResourceIds.isTablet)) {
            viewLogo.setOnTouchListener { view, motionEvent ->
                onTouchLogo(view, motionEvent)
            }
        }

        // When in the foreground, the three ControllerHelper attach calls run with indexes 0, 1
        // and 2. After them, the first child of contentLayout is used as the debug view if it is a
        // TDTextView.
        if (GardafenSdk.isInForeground) {
            ControllerHelper.attachOne(this, 0)
            ControllerHelper.attachTwo(this, 1)
            ControllerHelper.attachThree(this, 2)

            val view = contentLayout.getChildAt(0)
            debugInfoView = view as? TDTextView
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //private methods
    ///////////////////////////////////////////////////////////////////////////
    
    private fun hideSpinner() {
        if (spinner != null) {
            spinner!!.visibility = View.INVISIBLE
        }
    }

    private fun onRetryClicked(field: FormField) {
        retryInitialization()
    }

    private fun onTouchLogo(view: View, motionEvent: MotionEvent): Boolean {
        handleTouch(motionEvent)
        // Always returns true, so the logo consumes every touch event after handleTouch sees it.
        return true
    }

    
    private fun showSpinner() {
        if (spinner != null) {
            spinner!!.visibility = View.VISIBLE
        }
    }

    
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isNetworkAvailable = AppUtils.isNetworkAvailable(context)

            TdLog.info(this, "connectivity change event, isNetworkAvailable $isNetworkAvailable")

            // A retry starts only when the network is reported available and no delayed restart is
            // already pending.
            if (isNetworkAvailable) {
                if (!isRestarting) {
                    retryInitialization()
                }
            }

        }
    }
}
