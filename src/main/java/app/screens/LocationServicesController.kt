/*
 * Works through a queue of device requirements listed in the screen's "required" value, one at a
 * time, and proceeds once the queue is empty. When screen data loads it fills the queue and wires
 * the "requestServicesButton" click to start the head request; each requirement's handleRequest is
 * given this controller as its handler. The request methods here record the requirement as
 * pendingRequest and ask the system for a permission, Bluetooth, or a location-settings
 * resolution. A matching success calls onReady, which dequeues it and starts the next; permission
 * outcomes also go to every PermissionListener among the screen's fields and controllers.
 */
package app.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import app.attachment.AppUtils
import app.attachment.DeviceRequirement
import app.attachment.FieldFilters
import app.attachment.JsonUtil
import app.attachment.PermissionRequestHandler
import app.attachment.PermissionsList
import app.attachment.TdLog
import app.event.AppEvent
import app.event.EventSource
import app.screen.BaseScreen
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import ui.PermissionListener
import ui.PermissionType
import org.json.JSONArray

open class LocationServicesController : BaseScreen(), PermissionRequestHandler {

    /**
     * The requirement awaiting a system result; the Bluetooth and location-settings callbacks only
     * act when it matches, and onReady clears it.
     */
    private var pendingRequest: DeviceRequirement? = null
    /**
     * Requirements still to satisfy, in the order listed in the screen data; the first entry is
     * the one being handled.
     */
    private val pendingRequests = mutableListOf<DeviceRequirement>()
    /**
     * Keeps the Bluetooth receiver registered at most once and unregistered only when it was
     * registered.
     */
    private var bluetoothReceiverRegistered = false

    /**
     * Fires onReady once the adapter reports enabled while a Bluetooth request is pending,
     * unregistering itself first so later state changes are ignored.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED &&
                pendingRequest == DeviceRequirement.SERVICE_BLUETOOTH &&
                AppUtils.isBluetoothEnabled()) {

                TdLog.info(this, "bluetooth service enabled")
                activity.unregisterReceiver(this)
                bluetoothReceiverRegistered = false
                pendingRequest?.let { onReady(it) }
            }
        }
    }

    @SuppressLint("NewApi")
    override fun requestPermission(request: DeviceRequirement) {
        TdLog.info(this, "requesting permission: location")
        pendingRequest = request

        hostActivity.setPermissionResultListener { requestCode, permissions, grantResults ->
            if (requestCode == 12345 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TdLog.info(this, "location permission granted")
                getListeners().forEach { it.onPermissionGranted(PermissionType.LOCATION) }
                pendingRequest?.let { onReady(it) }
            } else {
                getListeners().forEach { it.onPermissionDenied(PermissionType.LOCATION) }
            }
        }

        hostActivity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            12345
        )
    }

    /**
     * Registers the receiver before showing the system enable prompt so the state change is
     * caught; completion comes from the receiver, not from the result for request code 1.
     */
    override fun requestUserAction(request: DeviceRequirement) {
        TdLog.info(this, "requesting service: bluetooth")
        pendingRequest = request
        if (!bluetoothReceiverRegistered) {
            activity.registerReceiver(bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            bluetoothReceiverRegistered = true
        }
        activity.startActivityForResult(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
    }

    /**
     * Any error other than ResolvableApiException returns without advancing, leaving the
     * requirement queued. Otherwise the system resolution runs under code 357418, and onReady is
     * called when it returns RESULT_OK with a location request pending.
     */
    override fun onError(request: DeviceRequirement, e: Exception) {
        if(e !is ResolvableApiException)
            return;

        TdLog.info(this, "requesting service: location")
        pendingRequest = request

        try {
            hostActivity.setActivityResultListener { requestCode, resultCode, data ->
                if (requestCode == 357418 && resultCode == Activity.RESULT_OK &&
                    pendingRequest == DeviceRequirement.SERVICE_LOCATION) {
                    TdLog.info(this, "location services enabled")
                    pendingRequest?.let { onReady(it) }
                }
            }
            // If the resolution intent cannot be sent, the queue stays where it is.
            e.startResolutionForResult(hostActivity, 357418)
        } catch (e: IntentSender.SendIntentException) {
            // Ignore exception
        }
    }

    /**
     * Same flow as requestPermission for the video permission set under code 56789, but every
     * entry must be granted; an empty grant array passes all() and counts as granted.
     */
    override fun requestPermissions(request: DeviceRequirement) {
        TdLog.info(this, "requesting permissions: video")
        pendingRequest = request

        hostActivity.setPermissionResultListener { requestCode, permissions, grantResults ->
            if (requestCode ==56789 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                TdLog.info(this, "Video permissions granted")
                getListeners().forEach { it.onPermissionGranted(PermissionType.VIDEO) }
                pendingRequest?.let { onReady(it) }
            } else {
                getListeners().forEach { it.onPermissionDenied(PermissionType.VIDEO) }
            }
        }
        hostActivity.requestPermissions(PermissionsList.videoPermissions.toTypedArray(), 56789)
    }

    /**
     * Marks the host as requesting services on an activity type change; onSessionStopped clears
     * the flag.
     */
    override fun onActivityTypeChanged(activityType: AppEvent, map: HashMap<EventSource, Any?>?) {
        super.onActivityTypeChanged(activityType, map)
        hostActivity.setRequestingServices(true)
    }

    override fun onSessionStopped() {
        super.onSessionStopped()
        hostActivity.setRequestingServices(false)
    }

    /**
     * Unregisters the Bluetooth receiver if still registered so it does not outlive the screen.
     */
    override fun onScreenDestroy() {
        super.onScreenDestroy()
        if (bluetoothReceiverRegistered) {
            activity.unregisterReceiver(bluetoothStateReceiver)
            bluetoothReceiverRegistered = false
        }
    }

    /**
     * Listeners come from the screen's labelled fields and the navigation controller's
     * controllers, keeping only those implementing PermissionListener.
     */
    protected fun getListeners(): List<PermissionListener> {
        return (FieldFilters.withLabels(screen.fields) + navigationController.controllers)
            .filterIsInstance<PermissionListener>()
    }

    /**
     * Returns the same queue object typed as a read-only List, so callers see later changes.
     */
    protected fun getPendingRequests(): List<DeviceRequirement> = pendingRequests

    /**
     * Handles the head of the queue without removing it; removal happens in onReady. An empty
     * queue proceeds at once, so a screen with no requirements proceeds on the first click.
     */
    protected fun startNextRequest() {
        if (pendingRequests.isNotEmpty()) {
            val request = pendingRequests.first()
            request.handleRequest(this, activity)
        } else {
            proceed()
        }
    }

    private fun loadRequiredServices() {
        // A missing or non-array "required" value leaves the queue empty.
        val required = AppUtils.getScreenValue(screen, "required") as? JSONArray ?: return
        TdLog.info(this, "required: $required")

        val requiredList = JsonUtil.toList(required)
        // Non-string entries and keys matching no DeviceRequirement are skipped; a key listed
        // twice is queued twice, and remove() in onReady drops only one occurrence.
        requiredList.forEach{item ->
            if(item is String) {
                val req = DeviceRequirement.values().find { it.getKey() == item }
                req?.let{pendingRequests.add(req)}
            }
        }
    }

    override fun onScreenDataLoaded(loadedScreen: Screen?) {
        super.onScreenDataLoaded(loadedScreen)
        // Requirements are appended to the queue without clearing it first.
        loadRequiredServices()

        val field = FormField.getFieldByName(screen.fields, "requestServicesButton")
        // Without this field the screen has nothing that starts the queue.
        field?.clickActionListener = ClickActionListener { onRequestServicesClicked(it) }
    }

    private fun onRequestServicesClicked(field: FormField) {
        startNextRequest()
    }

    /**
     * Drops the satisfied requirement, clears the pending marker and starts the next, so
     * requirements complete strictly in queue order.
     */
    override fun onReady(request: DeviceRequirement) {
        pendingRequests.remove(request)
        pendingRequest = null
        startNextRequest()
    }
}
