/*
 * A callback that receives the request code, the result code and the returned intent of a finished
 * activity.
 */
package app.attachment;

import android.content.Intent;

/**
 * Receives the result of an activity the app started for a result.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
