/*
 * A frame that fills its parent's height with one center-cropped image and, on request, renders
 * itself into a BlurTextureView target. Callers set drawPending to ask for one copy. The next
 * onDraw locks the target's canvas, shifts it so only the bottom band of this view lands in it,
 * draws the view there, and then clears the flag.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import res.DimenRes;

public final class ScreenBackgroundImageView extends FrameLayout  {

	private BlurTextureView target;
	private ImageView imageView;

    /**
     * Set from outside to request one copy into the target. It stays true when the target is
     * missing, stopped or not lockable, so a later draw tries again.
     */
    public boolean drawPending;

    public boolean hasImage;

	public ScreenBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);

        imageView = new ImageView(context);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(imageView);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (! drawPending) {
            return;
        }

        if (target == null || target.isStopped()) {
            return;
        }

        Canvas cvs = target.lockCanvas();

        if (cvs == null) {
            return;
        }

        // Cleared before drawing because super.draw calls this onDraw again, and the cleared flag
        // makes that nested call return at once.
        drawPending = false;

        int padding = getResources().getDimensionPixelSize(DimenRes.blurredAreaHeight);

        // Moves the bottom band to the target's origin. For example, a height of 800 px and a band
        // of 120 px give a shift of -680 px.
        cvs.translate(0, -(getHeight() - padding));

        super.draw(cvs);

        target.unlockCanvas();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the measured width but takes the height from the parent, so the parent must
        // already be measured.
        setMeasuredDimension(getMeasuredWidth(), ((View) getParent()).getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Gives the image the whole view, overriding the WRAP_CONTENT height it was added with.
        imageView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setColorFilter(int color) {
        imageView.setColorFilter(color);
	}

    public void setImageResource(int drawableId) {
        imageView.setImageResource(drawableId);
	}

	public void setTarget(BlurTextureView target) {
        this.target = target;
    }
}
