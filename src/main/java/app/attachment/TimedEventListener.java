/*
 * Receives tagged events and errors, each with a long time value, and resets.
 */
package app.attachment;

public interface TimedEventListener {

    void onError(long time, String tag);

    void onEvent(long time, String tag);

    void onReset();
}
