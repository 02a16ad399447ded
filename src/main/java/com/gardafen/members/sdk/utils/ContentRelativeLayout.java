/*
 * Draws its children as usual, then, once per texture ready signal, draws them again onto the
 * canvas of an attached ScalableTextureView, scaled to the texture height. The texture listener
 * sets textureReady on this view's handler and invalidates; draw mirrors one frame and clears the
 * flag.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class ContentRelativeLayout extends RelativeLayout {
    public ContentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip drawing by default; without this the draw override would not run.
        setWillNotDraw(false);
    }

    private Activity activity;

    private ScalableTextureView textureView;
    public boolean textureReady;

    public void attachTextureView(final ScalableTextureView textureView, Activity activity) {
        this.textureView = textureView;
        this.activity = activity;

        textureView.setOnTextureViewReadyListener(new ScalableTextureView.OnTextureViewReadyListener() {
            @Override
            public void onTextureViewReady() {
                // With no handler (view detached) the ready signal is dropped.
                if (getHandler() != null) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            textureReady = true;
                            invalidate();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        if (activity == null || !textureReady)
            return;

        // Mirror this layout's content onto the texture view's canvas, scaled to its size
        if (textureView != null && !textureView.isRendering()) {
            final Canvas textureCanvas = textureView.obtainCanvas();

            if (textureCanvas != null) {
                // One factor for both axes: texture height 540, view height 1080 and scaleDown 1
                // give 0.5; scaleDown 2 gives 0.25.
                float scaleX = (((float) textureCanvas.getHeight()) / ((float) canvas.getHeight())) / textureView.getScaleDown();

                if (scaleX != 1.f)
                    textureCanvas.scale(scaleX, scaleX);

                // Clears the previous frame so it does not show through.
                textureCanvas.drawColor(Color.WHITE);

                super.draw(textureCanvas);

                // Reports the drawn size in texture pixels, rounded up: width 1080 at 0.5 gives
                // 540.
                textureView.commitFrame((int) Math.ceil(canvas.getWidth() * scaleX), (int) Math.ceil(canvas.getHeight() * scaleX));

            }
            // Cleared even when no canvas was available, so the next mirror waits for another
            // ready signal.
            textureReady = false;
        }
    }
}
