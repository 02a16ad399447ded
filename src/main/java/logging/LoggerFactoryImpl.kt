/*
 * Creates a new LoggerImpl on each call, passing the given attributes and the one LogEngineCore
 * held by this factory.
 */
package logging

import engine.LogEngineCore
import logging.Logger
import log.LoggerImpl

internal class LoggerFactoryImpl(
    private val logEngineCore: LogEngineCore
) : LoggerFactory {

    override fun createLogger(initAttributes: Map<String, String>): Logger =
        LoggerImpl(initAttributes, logEngineCore)
}
