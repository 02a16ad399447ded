/*
 * Contract for building a Logger from initial attributes, which default to an empty map.
 */
package logging

import logging.Logger

interface LoggerFactory {
    fun createLogger(
        initAttributes: Map<String, String> = emptyMap()
    ): Logger
}
