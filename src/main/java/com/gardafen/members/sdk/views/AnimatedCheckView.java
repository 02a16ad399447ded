/*
 * Draws a small check-mark stroke and animates it being drawn by sliding a dash pattern along the
 * path. The constructor sets up the paint, one dash-and-gap pair and a three-point path scaled by
 * screen density, and sizes the view to 20 dp square. playCheckAnimation animates the dash phase
 * from one dash length down to zero over 250 ms and invalidates on each frame. onDraw strokes the
 * path with whichever path effect was last set.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

public final class AnimatedCheckView extends View {

    private ValueAnimator animator;

    private Path path;
    private Paint paint;

    private float[] dashIntervals;

    public AnimatedCheckView(Context context) {
        super(context);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        float density = getResources().getDisplayMetrics().density;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.3f * density);
        paint.setAntiAlias(true);
        paint.setColor(0xFF008400);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Dash and gap are each 27 dp, just longer than the whole path (about 9.0 dp plus 17.9 dp,
        // or 26.9 dp). At phase 27 dp the pattern starts in the gap and nothing shows. At phase p
        // the first 27 - p dp are drawn, so the check grows from its left end.
        dashIntervals = new float[]{27f * density, 27f * density};

        setLayoutParams(new ViewGroup.LayoutParams(Math.round(20 * density), Math.round(20 * density)));

        path = new Path();
        path.moveTo(1 * density, 10 * density);
        path.lineTo(7.25f * density, 16.5f * density);
        path.lineTo(19 * density, 3 * density);
    }

    public void playCheckAnimation() {
        setVisibility(VISIBLE);

        // Cancelling first stops the old animator's listener from setting path effects at the same
        // time as the new one.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(dashIntervals[0], 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                // A new effect is built on every frame because a DashPathEffect's phase is fixed
                // when it is constructed.
                paint.setPathEffect(new DashPathEffect(dashIntervals, // dash intervals.
                        (float) animation.getAnimatedValue()));
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until playCheckAnimation runs, the paint has no path effect, so the full check is drawn
        // solid.
        canvas.drawPath(path, paint);
    }
}
