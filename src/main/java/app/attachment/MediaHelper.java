/*
 * Picker helpers whose only shared state is the excludeAudio switch, which callers set and
 * isAudioExcluded reads back. isAudioExcludedFor instead derives its answer from the device's
 * features on each call. getPathFromIntent turns a picker result into a path string, trying the
 * most direct source first and falling back to the uri's text.
 */
package app.attachment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media questions of the attachment picker: whether audio files are left out of the choosable
 * types, and the path of a picked item.
 */
public final class MediaHelper {

    /** The app leaves audio attachments out. */
    public static boolean excludeAudio = false;

    private MediaHelper() {
    }

    public static boolean isAudioExcluded() {
        return excludeAudio;
    }

    /** The device cannot play audio, so audio attachments are of no use on it. */
    public static boolean isAudioExcludedFor(final Context context) {
        // A null context counts as excluded, so without one audio is never offered.
        return context == null
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    /**
     * The file path of the item a picker returned: a file uri's path, the media store's path of a
     * content uri when it has one, else the uri text; "" when the intent holds no uri.
     */
    @SuppressWarnings("deprecation")
    public static String getPathFromIntent(final Context context, final Intent data) {
        final Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme()) && context != null) {
            // Try-with-resources closes the cursor on the early return and on an exception alike;
            // a null cursor skips the close, and the check below skips it too.
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // Index -1 means the provider has no data column, and a null value means the
                    // row holds none; both fall through to the uri text.
                    if (index != -1 && cursor.getString(index) != null) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                // Provider failures, such as a SecurityException, are logged and fall back to the
                // uri text.
                TdLog.info(MediaHelper.class, "no media path for " + uri + ": " + e.getMessage());
            }
        }
        return uri.toString();
    }
}
