/*
 * Renders a blurred picture in two steps that must come in order. lockCanvas hands out an
 * offscreen bitmap canvas instead of the real surface, and unlockCanvas blurs that bitmap and
 * posts it through the real TextureView lock. Drawing is pulled, not pushed: requestFrame marks
 * the source as pending and invalidates it, and the source then draws through lockCanvas and
 * unlockCanvas. Each shown frame is a new blurred bitmap, so the view and the companion never
 * share the reused drawing bitmap.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.TextureView;
import android.widget.ImageView;

/**
 * Shows a blurred copy of the bottom of a screen's background image. The background view draws
 * into the canvas from lockCanvas; unlockCanvas blurs that picture by the current level and shows
 * it here (and in the companion image view, if there is one). Level 0 is sharp.
 */
public class BlurTextureView extends TextureView {

    private static final int MAX_BLUR_LEVEL = 10;

    private ScreenBackgroundImageView source;
    private ImageView companionImageView;
    private int blurLevel;
    private Bitmap frame;
    private Canvas frameCanvas;

    public BlurTextureView(Context context) {
        super(context);
        setOpaque(false);
    }

    /** Takes its picture from [source], which draws into this view when asked. */
    public void setSource(ScreenBackgroundImageView source) {
        // A previous source is detached first so it stops drawing into this view.
        if (this.source != null && this.source != source) {
            this.source.setTarget(null);
        }
        this.source = source;
        if (source != null) {
            source.setTarget(this);
            requestFrame();
        }
    }

    public void setCompanionImageView(ImageView imageView) {
        this.companionImageView = imageView;
    }

    public int getMaxBlurLevel() {
        return MAX_BLUR_LEVEL;
    }

    public void setBlurLevel(int level) {
        // Clamped to 0..10, so 15 gives 10 and -3 gives 0; a frame is asked for only when the
        // clamped level changes.
        int clamped = Math.max(0, Math.min(MAX_BLUR_LEVEL, level));
        if (clamped != blurLevel) {
            blurLevel = clamped;
            requestFrame();
        }
    }

    /** Whether nothing can be shown now (no surface, or no size yet). */
    public boolean isStopped() {
        return !isAvailable() || getWidth() <= 0 || getHeight() <= 0;
    }

    private void requestFrame() {
        if (source != null) {
            source.drawPending = true;
            source.invalidate();
        }
    }

    /** A canvas for the source to draw its picture into, or null while stopped. */
    @Override
    public Canvas lockCanvas() {
        if (isStopped()) return null;
        // The bitmap is reused and only recreated when the view size changes.
        if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
            frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frame);
        }
        frame.eraseColor(Color.TRANSPARENT);
        // Clears any transform left on the reused canvas by the previous draw, so each frame
        // starts unscaled.
        frameCanvas.setMatrix(null);
        return frameCanvas;
    }

    /** Blurs the drawn picture and shows it. */
    public void unlockCanvas() {
        if (frame == null) return;
        Bitmap blurred = blur(frame, blurLevel);
        // Uses super because this class overrides lockCanvas to return the offscreen canvas.
        Canvas surface = super.lockCanvas();
        if (surface != null) {
            // The view is not opaque, so old pixels are cleared first; otherwise they would show
            // through transparent parts.
            surface.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            surface.drawBitmap(blurred, 0, 0, null);
            unlockCanvasAndPost(surface);
        }
        if (companionImageView != null) {
            companionImageView.setImageBitmap(blurred);
        }
    }

    /** A box blur run twice with a radius of [level] pixels per pass (a copy; level 0 copies). */
    private static Bitmap blur(Bitmap input, int level) {
        // The copy leaves the input bitmap untouched, since lockCanvas reuses it for the next
        // frame.
        Bitmap output = input.copy(Bitmap.Config.ARGB_8888, true);
        if (level <= 0) return output;
        int w = output.getWidth();
        int h = output.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        output.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows into buffer and columns back into pixels, so the result always ends
        // in pixels. Two box passes give a softer, tent-shaped falloff than one.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, w, h, level, true);
            boxBlur(buffer, pixels, w, h, level, false);
        }
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /**
     * Averages each channel over the pixels within radius along one row or column, and the window
     * is cut at the edges. For example, radius 2 averages indices 0..2 at the first pixel and 5
     * pixels further in.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                int count = 0;
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    // Unsigned shift for alpha, since a set top bit makes the int negative.
                    a += (p >>> 24);
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                // count is at least 1, because the window always contains i.
                int value = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
                if (horizontal) {
                    out[line * w + i] = value;
                } else {
                    out[i * w + line] = value;
                }
            }
        }
    }
}
