/*
 * A TextureView that acts as its own surface listener and lets a caller draw frames by hand.
 * obtainCanvas locks the surface and commitFrame posts it, with rendering true in between. Every
 * surface event, including each posted frame, calls the ready listener, so drawing can be driven
 * from that callback. Calls must pair: one commitFrame after each non-null obtainCanvas.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A texture view that another view renders frames into (see ContentRelativeLayout): the frame is
 * drawn into the canvas from obtainCanvas, possibly at a reduced scale (getScaleDown), and shown
 * by commitFrame, which stretches the drawn area over the whole view. The ready listener is told
 * when the texture can take a frame: once it is available and again after each frame is shown.
 */
public class ScalableTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /** Told when the texture can take the next frame. */
    public interface OnTextureViewReadyListener {
        void onTextureViewReady();
    }

    private OnTextureViewReadyListener readyListener;
    private float scaleDown = 1f;
    private Canvas frameCanvas;
    private boolean rendering;

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself so the callbacks below receive the surface events.
        setSurfaceTextureListener(this);
    }

    public void setOnTextureViewReadyListener(OnTextureViewReadyListener listener) {
        readyListener = listener;
        // Called at once when the surface already exists, since no availability event would come
        // for a listener set late.
        if (listener != null && isAvailable()) {
            listener.onTextureViewReady();
        }
    }

    /** How much smaller than the view the frames are drawn (1 = full size). */
    public float getScaleDown() {
        return scaleDown;
    }

    /** Whether a frame is being drawn (obtainCanvas was called and commitFrame not yet). */
    public boolean isRendering() {
        return rendering;
    }

    /** Locks the texture for drawing a frame; null while the texture is not available. */
    public Canvas obtainCanvas() {
        if (!isAvailable()) {
            return null;
        }
        frameCanvas = lockCanvas();
        // lockCanvas can return null, so rendering is true only when a canvas was really obtained.
        rendering = frameCanvas != null;
        return frameCanvas;
    }

    /** Shows the frame drawn into the canvas, whose content covers width x height pixels. */
    public void commitFrame(int width, int height) {
        if (frameCanvas == null) {
            // Without a canvas from obtainCanvas there is nothing to post.
            return;
        }
        // Only positive sizes are used, to avoid dividing by zero. For example, a 540x960 frame on
        // a 1080x1920 view scales by 2 on each axis.
        if (width > 0 && height > 0 && getWidth() > 0 && getHeight() > 0) {
            Matrix matrix = new Matrix();
            matrix.setScale(getWidth() / (float) width, getHeight() / (float) height);
            setTransform(matrix);
        }
        unlockCanvasAndPost(frameCanvas);
        frameCanvas = null;
        rendering = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        notifyReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        notifyReady();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The canvas belonged to the destroyed surface and must not be posted.
        frameCanvas = null;
        rendering = false;
        // Returning true lets the SurfaceTexture be released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        notifyReady();
    }

    private void notifyReady() {
        if (readyListener != null) {
            readyListener.onTextureViewReady();
        }
    }
}
