/*
 * Models each device capability a feature may need, with a string key and a way of checking it for
 * each constant. A caller invokes handleRequest with a PermissionRequestHandler. Each constant
 * tests its condition and reports back either onReady or a request to ask for a permission,
 * several permissions or a user action. Location services answer asynchronously through
 * LocationSettingsCallback, which forwards the result to onReady or onError.
 */
package app.attachment

import android.Manifest
import android.app.Activity
import com.google.android.gms.location.LocationSettingsResponse

enum class DeviceRequirement(private val key: String) {

    /**
     * A runtime permission cannot switch Bluetooth on, so when it is off the handler is asked for
     * a user action instead.
     */
    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun handleRequest(requestHandler: PermissionRequestHandler, activity: Activity) {
            when {
                AppUtils.isBluetoothEnabled() -> requestHandler.onReady(this)
                else -> requestHandler.requestUserAction(this)
            }
        }
    },

    SERVICE_LOCATION("service_location") {
        override fun handleRequest(requestHandler: PermissionRequestHandler, activity: Activity) {
            // Nothing is reported during this call; the handler hears back later, when the
            // settings check calls onSuccess or onFailure.
            AppUtils.checkLocationSettings(activity, LocationSettingsCallback(requestHandler, this))
        }
    },

    PERMISSION_LOCATION("permission_location") {
        override fun handleRequest(requestHandler: PermissionRequestHandler, activity: Activity) {
            when {
                AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) -> requestHandler.onReady(this)
                else -> requestHandler.requestPermission(this)
            }
        }
    },

    PERMISSIONS_VIDEO("permissions_video") {
        override fun handleRequest(requestHandler: PermissionRequestHandler, activity: Activity) {
            when {
                // Video needs a whole list of permissions, so a missing one leads to the plural
                // requestPermissions rather than requestPermission.
                AppUtils.hasPermissions(activity, PermissionsList.videoPermissions) -> requestHandler.onReady(this)
                else -> requestHandler.requestPermissions(this)
            }
        }
    }
    ;

    /**
     * The base body does nothing, so a constant that does not override it never calls the handler
     * at all.
     */
    open fun handleRequest(requestHandler: PermissionRequestHandler, activity: Activity) { }
    fun getKey(): String = key

    /**
     * Ties one handler to one requirement, so the asynchronous settings result is reported for the
     * constant that started the check.
     */
    class LocationSettingsCallback(
            private val requestHandler: PermissionRequestHandler,
            private val requirement: DeviceRequirement): AppUtils.LocationSettingsCallback {

        override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
            requestHandler.onReady(requirement)
        }

        override fun onFailure(e: Exception) {
            requestHandler.onError(requirement, e)
        }
    }
}
