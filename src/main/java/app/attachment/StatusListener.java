/*
 * The callback gets each new start-up status of the background downloader.
 */
package app.attachment;

/**
 * Told each time the start-up status of the background download changes.
 */
public interface StatusListener {
    void onStatusChanged(BackgroundDownloader.StartupStatus status);
}
