/*
 * Formats a message and its attributes into one line and writes it to the Android log at the
 * matching priority.
 */
package engine

import android.util.Log

/**
 * The one sink that every logger of a LoggerFactory writes to: a message at a level, with the
 * logger's attributes appended as `key=value` pairs, goes to the Android log under [tag].
 */
class LogEngineCore(private val tag: String = DEFAULT_TAG) {

    enum class Level { DEBUG, INFO, ERROR }

    fun write(level: Level, message: String, attributes: Map<String, String>) {
        val line = if (attributes.isEmpty()) {
            message
        } else {
            // Pairs follow the map's iteration order, so message "sent" with a=1 and b=2 becomes
            // "sent [a=1, b=2]".
            attributes.entries.joinToString(separator = ", ", prefix = "$message [", postfix = "]") {
                "${it.key}=${it.value}"
            }
        }
        when (level) {
            Level.DEBUG -> Log.d(tag, line)
            Level.INFO -> Log.i(tag, line)
            Level.ERROR -> Log.e(tag, line)
        }
    }

    companion object {
        /**
         * The tag used when none is given.
         */
        const val DEFAULT_TAG = "LogEngine"
    }
}
