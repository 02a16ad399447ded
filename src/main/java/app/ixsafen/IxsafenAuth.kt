/*
 * Runs an identity capture flow using the data of a field action and reports how it ends.
 * Construction reads the applicant id and SDK token, then starts the capture activity at once. The
 * host activity must route that activity's result to the listener from getIxsaFenResultListener. A
 * completed capture submits a check action for the applicant through the current session. An exit,
 * an error or a missing token shows a localized message through MainActivity instead.
 */
package app.ixsafen

import android.app.Activity
import app.attachment.TdLog
import com.ixsafen.android.sdk.capture.ExitCode
import com.ixsafen.android.sdk.capture.Ixsafen
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.IxsafenFactory
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.upload.Captures
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk.activityHelper
import com.gardafen.members.sdk.data.FieldAction
import org.json.JSONException
import org.json.JSONObject

/**
 * Starts the Ixsafen capture flow as soon as it is constructed, so creating an instance has side
 * effects on the given activity.
 */
class IxsafenAuth(private val activity: Activity, action: FieldAction) {

    /**
     * This is set only when a token is present. getIxsafen returns it, so callers must handle
     * null.
     */
    private var ixsafen: Ixsafen? = null

    /**
     * optString yields an empty string when the key is absent, so both values start out non-null
     * despite their nullable types.
     */
    private var applicantId: String? = action.data.optString("applicant_id", "")
    private var sdkToken: String? = action.data.optString("sdk_token", "")

    /**
     * The init block comes after the property initializers, so the token and applicant id are
     * already read when the SDK is started.
     */
    init {
        TdLog.info(this, "[IxsaFen Auth] Start IxsaFenAuth Process")
        initializeIxsaFenSDK()
    }

    /**
     * Builds a url action whose data holds only the applicant id and submits it through the
     * current session, passing null as the second argument. If put fails, the failure is only
     * logged and the action is still submitted.
     */
    private fun createIxsaFenCheck() {
        val ixsaFenCheckAction = FieldAction().apply {
            type = "url"
            value = "screens/advancemedical/ixsafen_create_check"

            val dataObject = JSONObject()
            try {
                dataObject.put("applicant_id", applicantId)
                data = dataObject
            } catch (e: JSONException) {
                // Inside apply, plain this is the FieldAction, so the qualified this is needed to
                // log under this class.
                TdLog.error(this@IxsafenAuth, "[IxsaFen Auth] createIxsaFenCheckAction: Failed to create Check Action")
            }
        }

        MainActivity.instance.sessionManager.currentSession().submitAction(ixsaFenCheckAction, null)
    }

    private fun initializeIxsaFenSDK() {
        TdLog.info(this, "[IxsaFen Auth] initializeIxsaFenSDK")
        // An empty or missing token shows an error to the user instead of launching the SDK, and
        // ixsafen stays null.
        if (!sdkToken.isNullOrEmpty()) {

            TdLog.info(this, "[IxsaFen Auth] initializeIxsaFenSDK sdkToken: received")

            val ixsafenFactory = IxsafenFactory.create(activity)
            ixsafen = ixsafenFactory.client

            val configBuilder = IxsafenConfig.builder(activity)
            // sdkToken is a mutable property, so let re-checks it here instead of relying on the
            // earlier emptiness test.
            sdkToken?.let { configBuilder.withSDKToken(it) }
            configBuilder.withCustomFlow(
                arrayOf(
                    FlowStep.WELCOME,
                    FlowStep.CAPTURE_DOCUMENT,
                    FlowStep.CAPTURE_FACE,
                    FlowStep.FINAL
                )
            )

            // The result for this request code is delivered to the activity, which must pass it to
            // the listener from getIxsaFenResultListener.
            ixsafen?.startActivityForResult(activity, 663436, configBuilder.build())

        } else {

            TdLog.error(this, "[IxsaFen Auth] initializeIxsaFenSDK sdkToken: was empty")

            val errorMessage = activityHelper.getLocalizedString("There has been an error. Please try again later.")
            showIxsaFenError(errorMessage)
        }
    }

    private fun showIxsaFenError(errorMessage: String) {
        TdLog.error(this, "[IxsaFen Auth] showIxsaFenError: $errorMessage")
        MainActivity.instance.showError(errorMessage)
    }

    /**
     * Each call returns a new listener that holds no state of its own. Every outcome goes back
     * through this instance's methods.
     */
    fun getIxsaFenResultListener(): Ixsafen.IxsafenResultListener {
        TdLog.info(this, "[IxsaFen Auth] getIxsaFenResultListener")
        return object : Ixsafen.IxsafenResultListener {

            // Only a completed capture leads to the check submission. The captures themselves are
            // not read.
            override fun userCompleted(captures: Captures) {
                // Inside the object expression, this is the listener, not IxsafenAuth, so these
                // log lines are tagged with the listener.
                TdLog.info(this, "[IxsaFen Auth] getIxsaFenResultListener userCompleted")
                createIxsaFenCheck()
            }

            override fun userExited(exitCode: ExitCode) {
                TdLog.info(this, "[IxsaFen Auth] getIxsaFenResultListener userExited: $exitCode")
                val errorMessage = activityHelper.getLocalizedString("Complete ID verification to continue")
                showIxsaFenError(errorMessage)
            }

            override fun onError(exception: IxsafenException) {
                TdLog.error(this, "[IxsaFen Auth] getIxsaFenResultListener onError: ${exception.message}")
                val errorMessage = activityHelper.getLocalizedString("Something went wrong")
                showIxsaFenError(errorMessage)
            }
        }
    }

    /**
     * This returns null when no token was present, because the client is never created in that
     * case.
     */
    fun getIxsafen(): Ixsafen? {
        return ixsafen
    }
}
