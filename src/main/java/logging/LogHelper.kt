/*
 * Routes a message to TdLog.debug, with the LogHelper object itself as the source.
 */
package logging

import app.attachment.TdLog

/**
 * A one-argument static log for code that has no source object to name.
 */
object LogHelper {
    @JvmStatic
    fun log(message: String) {
        TdLog.debug(LogHelper, message)
    }
}
