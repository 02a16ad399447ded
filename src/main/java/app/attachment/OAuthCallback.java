/*
 * Reports an OAuth attempt's outcome as a fallback flag and a success flag.
 */
package app.attachment;

@FunctionalInterface
public interface OAuthCallback {
    void onResult(boolean fallback, boolean success);
}
