/*
 * Runs a start-stop cycle around a background service. onScreenLoaded reads the consult id and
 * calls startPolling, which stores it in PreferencesStore, registers the local receiver and starts
 * the service. stopPolling undoes both; it runs on a final status or from onDestroy. The polling
 * flag keeps either step from running twice.
 */
package app.waitingroom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.attachment.AppUtils
import app.attachment.TdLog
import app.screen.BaseScreen
import com.gardafen.members.sdk.PreferencesStore
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.WaitingRoomPollingService

/**
 * The waiting room ("WaitingRoomViewController"): while it is shown, WaitingRoomPollingService
 * polls consult_status for the consult of the screen's consult_id hidden field, and every
 * broadcast result for that consult is shown in the consultStateText field. A Completed or
 * Cancelled consult stops the polling and leaves the waiting room.
 */
class WaitingRoomController : BaseScreen() {
    /**
     * -1 means the screen gave no consult id, and no polling starts.
     */
    private var consultId = -1L
    private var polling = false

    private val consultStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val extras = intent?.extras ?: return
            // Broadcasts for other consults are dropped: with consultId 42, a result for 17 is
            // ignored. A missing id reads as 0.
            if (extras.getInt("consultation_id").toLong() != consultId) {
                return
            }
            val statusText = extras.getString("status_text")
            val consultStatus = extras.getString("consult_status")
            val statusView = fieldViews["consultStateText"]
            if (statusText != null && statusView is TextView) {
                statusView.text = statusText
                statusView.contentDescription = statusText
            }
            PreferencesStore.getInstance().consultStatus = consultStatus
            // The match ignores case, so "completed" also ends the wait. A null status never
            // matches.
            if (consultStatus.equals("Completed", ignoreCase = true) ||
                consultStatus.equals("Cancelled", ignoreCase = true)
            ) {
                // Polling stops before the pop. Without a navigation the screen stays, but polling
                // still stops.
                stopPolling()
                navigation?.popScreen(true, false, null)
            }
        }
    }

    override fun onScreenLoaded(s: Screen) {
        super.onScreenLoaded(s)
        // consult_id as VideoVisitScreen reads it: the last hidden field of that name wins.
        consultId = -1L
        for (hiddenField: FormField in s.hiddenFields) {
            if (hiddenField.name == "consult_id") {
                consultId = AppUtils.parseInt(hiddenField.text).toLong()
            }
        }
        TdLog.info(this, "waiting room consult_id: $consultId")
        if (consultId != -1L) {
            startPolling()
        }
    }

    /**
     * The consult id and start time are stored before the service starts, since it reads them
     * on every pass.
     */
    private fun startPolling() {
        // With no activity nothing starts and polling stays false, so a later call can still
        // start.
        val host = activity ?: return
        if (polling) {
            return
        }
        polling = true
        val prefs = PreferencesStore.getInstance()
        prefs.consultationId = consultId
        prefs.pollingStartTime = System.currentTimeMillis()
        LocalBroadcastManager.getInstance(host)
            .registerReceiver(consultStatusReceiver, IntentFilter("consult_status_intent"))
        host.startService(Intent(host, WaitingRoomPollingService::class.java))
    }

    private fun stopPolling() {
        val host = activity ?: return
        if (!polling) {
            return
        }
        polling = false
        LocalBroadcastManager.getInstance(host).unregisterReceiver(consultStatusReceiver)
        host.stopService(Intent(host, WaitingRoomPollingService::class.java))
    }

    override fun onDestroy() {
        stopPolling()
        super.onDestroy()
    }
}
