/*
 * Severity tag with two values; no order or other data is attached.
 */
package app.screens;

/**
 * Level of a video-room log message.
 */
public enum LogLevel {
    INFO,
    ERR
}
