package imageloading;

import images.ImageCallback;

/**
 * The result of loading an image into a view (the image loader's callback under the name the rows
 * use).
 */
public interface ImageLoadListener extends ImageCallback {
}
