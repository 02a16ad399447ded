/*
 * Exception subclass whose constructor takes no message and no cause.
 */
package errors

class ConfigException : Exception()
