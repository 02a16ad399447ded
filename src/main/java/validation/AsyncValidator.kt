package validation

import android.os.Handler
import android.os.Looper
import app.screen.BaseScreen
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.api.ApiError
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * Checks a field's value on the server as it is typed (e.g. whether a username is free): POSTs
 * the field action's url with {<field name>: value} and reports the outcome. The server answers
 * with "valid" (false when taken) and an optional "error"/"message". Every callback gets the
 * milliseconds since the check started.
 *
 * @param onWaiting the check's answer is late (WAIT_MS) for the value
 * @param onFail the server says the value is invalid (the message)
 * @param onSuccess the server accepts the value (its answer)
 * @param onError the call failed (the message)
 */
class AsyncValidator(
    private val field: FormField,
    private val controller: BaseScreen?,
    private val onWaiting: (Long, String?) -> Unit,
    private val onFail: (Long, String?) -> Unit,
    private val onSuccess: (Long, JSONObject?) -> Unit,
    private val onError: (Long, String?) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private var lastValue: String? = null
    private var lastError: String? = null
    private var hasResult = false
    private var generation = 0

    /** The message of the last failed check, or null when the value was accepted or not checked. */
    fun currentError(): String? = lastError

    /** Checks [value] after a pause in typing; a newer value cancels the pending check. */
    fun scheduleValidate(value: String?) {
        pending?.let { handler.removeCallbacks(it) }
        val task = Runnable {
            pending = null
            validate(value)
        }
        pending = task
        handler.postDelayed(task, DEBOUNCE_MS)
    }

    /** Checks [value] now, unless it is the value last checked (then its result stands). */
    fun validate(value: String?) {
        if (hasResult && value == lastValue) return
        run(value)
    }

    /** Checks [value] again even when it was checked before. */
    fun revalidate(value: String?) {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        run(value)
    }

    private fun run(value: String?) {
        val url = field.action?.value
        if (url.isNullOrEmpty() || field.name.isNullOrEmpty()) return
        val started = System.currentTimeMillis()
        val token = ++generation
        lastValue = value
        hasResult = false
        // an answer still missing after WAIT_MS is reported as a wait (taken as a failing request); its outcome follows
        handler.postDelayed({ if (token == generation && !hasResult) onWaiting(WAIT_MS, value) }, WAIT_MS)
        val params = HashMap<String, Any>()
        params[field.name] = value ?: ""
        Thread {
            var failure: String? = null
            val result: android.util.Pair<Boolean, *>? = try {
                client().makeApiCall(ApiClient.HttpMethod.POST, url, params, false)
            } catch (e: Exception) {
                failure = e.message
                null
            }
            handler.post {
                if (token != generation) return@post
                val elapsed = System.currentTimeMillis() - started
                hasResult = true
                val payload = result?.second
                if (result?.first == true && payload is JSONObject) {
                    val valid = payload.optBoolean("valid", true) && ApiClient.extractError(result) == null
                    if (valid) {
                        lastError = null
                        onSuccess(elapsed, payload)
                    } else {
                        lastError = payload.optString("error").ifEmpty { payload.optString("message") }.ifEmpty { null }
                        onFail(elapsed, lastError)
                    }
                } else {
                    lastError = (payload as? ApiError)?.message ?: failure
                    onError(elapsed, lastError)
                }
            }
        }.start()
    }

    private fun client(): ApiClient = ApiClient.getInstance(GardafenSdk.appContext, null)

    companion object {
        /** The pause in typing before a scheduled check runs. */
        const val DEBOUNCE_MS = 800L

        /** How long a check waits for its answer before it is reported as waiting. */
        const val WAIT_MS = 10_000L
    }
}
