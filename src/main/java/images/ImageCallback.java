/*
 * Defines a callback for the result of loading an image: a decoded bitmap or an error.
 */
package images;

import android.graphics.Bitmap;

/**
 * The result of loading a (remote) image for a view.
 */
public interface ImageCallback {
    void onLoaded(Bitmap bitmap);

    void onError();
}
