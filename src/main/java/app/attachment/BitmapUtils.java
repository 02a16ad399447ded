/*
 * Reads a picked image's pixels and EXIF orientation from a content uri or a file path and draws
 * the image upright in an ImageView. Callers decode the bitmap and read the EXIF separately, and
 * each uri read opens and closes its own stream. They then hand both to showBitmap, which turns
 * the orientation into a rotation through rotationOf and folds rotation and downscaling into one
 * matrix. Failures are logged and give null, and a null EXIF simply means no rotation.
 */
package app.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads picked photos and shows them upright (by their EXIF orientation) and scaled to a width.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The bitmap behind a content uri, or null when it cannot be read. */
    public static Bitmap decodeBitmap(final Context context, final Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, which is passed on as null rather than decoded;
            // try-with-resources closes the stream on every path.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            TdLog.error(BitmapUtils.class, "decodeBitmap " + uri + ": " + e.getMessage());
            return null;
        }
    }

    public static Bitmap decodeBitmapFromPath(final Context context, final String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** The EXIF data of the image behind a uri, or null. */
    public static ExifInterface readExif(final Context context, final Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : new ExifInterface(in);
        } catch (IOException | RuntimeException e) {
            TdLog.info(BitmapUtils.class, "readExif " + uri + ": " + e.getMessage());
            return null;
        }
    }

    public static ExifInterface readExifFromPath(final String path) {
        try {
            return path == null ? null : new ExifInterface(path);
        } catch (IOException | RuntimeException e) {
            TdLog.info(BitmapUtils.class, "readExifFromPath " + path + ": " + e.getMessage());
            return null;
        }
    }

    /** The rotation in degrees that makes an image with this EXIF orientation upright. */
    public static int rotationOf(final ExifInterface exif) {
        if (exif == null) {
            return 0;
        }
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored and transposed orientations, and a missing tag, fall through to here, so
            // such images are shown unrotated.
            default:
                return 0;
        }
    }

    /**
     * Shows the bitmap upright in the view, scaled down to availableWidth (kept when it is 0 or
     * less or the bitmap is narrower); false when there is no bitmap.
     */
    public static boolean showBitmap(final int availableWidth, final Bitmap bitmap, final ExifInterface exif,
                                     final ImageView imageView) {
        if (bitmap == null) {
            return false;
        }
        final Matrix matrix = new Matrix();
        final int rotation = rotationOf(exif);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        // The width check uses the size after rotation. A 4000x3000 photo tagged ROTATE_90 stands
        // 3000 wide, so with availableWidth 1080 the scale is 0.36 and the view gets a 1080x1440
        // bitmap.
        final int uprightWidth = rotation == 90 || rotation == 270 ? bitmap.getHeight() : bitmap.getWidth();
        if (availableWidth > 0 && uprightWidth > availableWidth) {
            final float scale = availableWidth / (float) uprightWidth;
            matrix.postScale(scale, scale);
        }
        // With no rotation and no scaling the matrix stays identity, and the decoded bitmap is
        // shown without a copy. Otherwise createBitmap applies the matrix to the whole bitmap with
        // filtering.
        final Bitmap shown = matrix.isIdentity() ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(shown);
        return true;
    }
}
