/*
 * Fills an outgoing ApiRequest with parameters from the previous API response, the screen's own
 * parameters, the signed-in member, screen options and device status. getOrCreateRequest keeps a
 * base request on the shared data provider and hands out a copy bound to the current screen.
 * applyRequestParams adds parameters in a fixed order, so a later entry with the same key replaces
 * an earlier one.
 */
package app.viewcontroller

import android.Manifest
import android.content.pm.PackageManager
import app.attachment.AppUtils
import app.attachment.JsonUtil
import res.AppStrings
import res.BoolRes as ResourceIds
import com.gardafen.members.sdk.PreferencesStore
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds API request parameters from screen data, navigation state,
 * and session/device information.
 */
class RequestParamsBuilder(private val vcDataProvider: ViewControllerDataProvider) {

    private val session get() = vcDataProvider.session
    private val navigationState get() = vcDataProvider.navigationState
    private val activity get() = vcDataProvider.activity
    private val screenData get() = vcDataProvider.screenData
    private val screenParams get() = vcDataProvider.screenParams
    private val currentRequest get() = vcDataProvider.request
    private val apiResponse get() = vcDataProvider.apiResponse

    /**
     * Adds the screen, session and device parameters to the given request.
     */
    fun applyRequestParams(request: ApiRequest) {

        // This screen option skips every step below, including the screen attachment and
        // biometrics.
        if (screenData.params.contains("TDScreenOptionDontSendParams")) {
            return
        }

        // Response fields go in first, so any key set later replaces them. A conversion failure is
        // ignored, and the request continues without those fields.
        if (apiResponse?.json != null) {
            try {
                request.params.putAll(
                    JsonUtil.toMap(apiResponse?.json)
                )
            } catch (e: Exception) {
            }
        }

        request.attachScreen(navigationState)

        if (GardafenSdk.currentUser != null && !AppUtils.isSignedOut(activity)) {
            request.params["logged_in_member_id"] = GardafenSdk.currentUser
                .memberID
        }

        // url_request_data is copied key by key when it is a HashMap or a JSONObject. If it is
        // missing or of another type, the whole screenParams map is sent as selectedData.
        if (screenParams.size > 0) {
            if (screenParams.containsKey("url_request_data") && screenParams["url_request_data"] is HashMap<*, *>) {
                // Only string keys are copied into the request
                for ((key, value) in screenParams["url_request_data"] as HashMap<*, *>) {
                    if (key is String) {
                        request.params[key] = value
                    }
                }
            } else if (screenParams.containsKey("url_request_data") && screenParams["url_request_data"] is JSONObject) {
                if ((screenParams["url_request_data"] as JSONObject).keys().hasNext()) {
                    val i: MutableIterator<String> =
                        (screenParams["url_request_data"] as JSONObject?)!!.keys()

                    while (i.hasNext()) {
                        val key = i.next()
                        try {
                            request.params[key] =
                                (screenParams["url_request_data"] as JSONObject?)!![key]
                        } catch (e: JSONException) {
                        }
                    }
                }
            } else {
                request.params["selectedData"] = screenParams
            }
        }

        //If kinsa app is installed then pass this flag
        val isKinsaInstalled = AppUtils.isAppInstalled(
            session,
            session.resources.getString(AppStrings.kinsaAppName)
        )
        // Added only when the screen asks for it and the app named in the string resource is
        // installed. Otherwise the parameter is absent rather than false.
        if (screenData.params.contains("TDScreenOptionKinsaAvailability") && isKinsaInstalled) {
            request.params["is_kinsa_app_available"] = true
        }

        //Demo mode
        if (!activity.resources.getBoolean(ResourceIds.hideDemoMode) && PreferencesStore.getInstance()
                .isDemoModeEnabled
        ) {
            request.params["demo_mode_enabled"] = "1"
        }

        //Permissions and Services Status
        if (screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            request.params["service_status_bluetooth"] = AppUtils.bluetoothServiceStatus()
            request.params["service_status_location"] = AppUtils.locationServiceStatus(session)
            request.params["permission_status_location"] = AppUtils.permissionStatus(
                session, Manifest.permission.ACCESS_FINE_LOCATION
            )

            // Set only while fine location permission is not granted; when it is granted, the key
            // is absent.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                request.params["can_ask_for_location_permission"] = true
            }
        }

        //Biometrics
        request.params["supported_biometrics"] = activity.biometrics.supportedBiometrics()
    }

    /**
     * On the first call, creates an empty request and stores it on the provider. It then returns
     * copy() of the stored request, bound to the current screen; the stored request itself is not
     * bound here.
     */
    fun getOrCreateRequest(): ApiRequest {
        if (currentRequest == null) {
            val request = ApiRequest()
            setRequest(request)
        }

        val newRequest = currentRequest?.copy() ?: ApiRequest()

        navigationState.bindRequest(newRequest)

        // For this screen, a missing or empty member_id is reported to analytics, and the request
        // is still returned.
        if (screenData.name == "ConsultationMembers") {
            val memberID = newRequest.params["member_id"]?.toString()
            if (memberID.isNullOrEmpty()) {
                GardafenSdk.analytics
                    .report(Exception("ConsultationMembers, member_id empty"))
            }
        }

        return newRequest
    }

    private fun setRequest(request: ApiRequest) {
        vcDataProvider.request = request
    }
}
