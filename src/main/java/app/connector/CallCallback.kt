/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine. The callback resumes the
 * continuation with the response or the IOException. Invoked as a cancellation handler, it cancels
 * the call.
 */
package app.connector

import okhttp3.Callback
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Response

internal class CallCallback(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : Callback, (Throwable?) -> Unit {

    override fun onFailure(call: Call, e: IOException) {
        // Failures of a cancelled call are dropped, so only a live call resumes the continuation
        // with its exception.
        if (!call.isCanceled()) {
            continuation.resumeWithException(e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun invoke(p1: Throwable?) {
        try {
            call.cancel()
        } catch (t: Throwable) {
            //Ignore cancel exception
        }
    }
}
