/*
 * Wraps BitmapFactory to decode bitmaps from input streams and drawable resources.
 */
package images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes bitmaps from streams and drawable resources.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /** The bitmap in the stream, or null when it holds no image. */
    public static Bitmap decode(final InputStream input) {
        // A null stream gives null without decoding; a stream holding no image also gives null.
        return input == null ? null : BitmapFactory.decodeStream(input);
    }

    public static Bitmap decodeStream(final InputStream input) {
        // Has the same effect as decode(InputStream).
        return decode(input);
    }

    /** The bitmap of a drawable resource. */
    public static Bitmap decode(final Resources resources, final int resId) {
        // Decodes the full resource with default options.
        return BitmapFactory.decodeResource(resources, resId);
    }
}
