/*
 * Callback that receives progress updates as an int; the range is set by the caller.
 */
package core;

public interface ProgressListener {
    void onProgressUpdate(int progress);
}
