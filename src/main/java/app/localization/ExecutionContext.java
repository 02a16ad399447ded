/*
 * Declares one lookup that turns a key and format arguments into text.
 */
package app.localization;

/** Gives the (translated, formatted) text for an English key; the video call UI reads its labels through it. */
public interface ExecutionContext {
    String getString(String key, Object... args);
}
