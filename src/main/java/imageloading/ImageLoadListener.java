package imageloading;

import android.graphics.Bitmap;

/**
 * The result of loading an image into a view.
 */
public interface ImageLoadListener {
    void onLoaded(Bitmap bitmap);

    void onError();
}
