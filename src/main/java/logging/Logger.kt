/*
 * Declares the debug, info and error calls that every logger provides, each taking one message
 * string.
 */
package logging

/**
 * A logger instance handed to connectors, trackers and polling agents; each message goes out
 * with the attributes the logger was created with (see [LoggerFactory]).
 */
interface Logger {
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String)
}
