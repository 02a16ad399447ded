/*
 * Implements Logger by handing each message to the shared LogEngineCore at the matching Level,
 * together with the attribute map given at construction; nothing is filtered or buffered here.
 */
package log

import engine.LogEngineCore
import logging.Logger

/**
 * Sends each message, with the attributes given at creation, to the shared [LogEngineCore].
 */
internal class LoggerImpl(
    private val initAttributes: Map<String, String>,
    private val logEngineCore: LogEngineCore
) : Logger {

    override fun debug(message: String) =
        logEngineCore.write(LogEngineCore.Level.DEBUG, message, initAttributes)

    override fun info(message: String) =
        logEngineCore.write(LogEngineCore.Level.INFO, message, initAttributes)

    override fun error(message: String) =
        logEngineCore.write(LogEngineCore.Level.ERROR, message, initAttributes)
}
