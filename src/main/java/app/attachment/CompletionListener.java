/*
 * Single-method callback invoked after a screen transition has finished.
 */
package app.attachment;

/**
 * Told when a screen transition (push, modal slide-in) has finished.
 */
public interface CompletionListener {
    void onComplete();
}
