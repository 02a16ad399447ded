/*
 * Draws three pairs of side arcs around a MicButton and loops a fade cycle on them while attached.
 * Each cycle fades the three ring paints in with 400 ms staggers, each over 650 ms, while a 1400
 * ms pulse raises the button's shade. When the last ring finishes, a delayed fade-out lowers the
 * rings and the shade together and then restarts the cycle. Every drawn arc depends on the paint
 * alphas set by these animators, since the paints start fully transparent.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.GardafenSdk;

public class RingsAnimationView extends View {

    private Paint outerPaint = new Paint();
    private Paint middlePaint = new Paint();
    private Paint innerPaint = new Paint();
    private MicButton micButton;
    private RectF arcBounds;
    private ValueAnimator animator;

    private int outerRadius;
    private int middleRadius;
    private int innerRadius;

    public RingsAnimationView(Context context, MicButton parent) {
        super(context);

        micButton = parent;
        setPaint(outerPaint);
        setPaint(middlePaint);
        setPaint(innerPaint);

        outerRadius = Math.round(GardafenSdk.defaultFontSize * 3f);
        middleRadius = Math.round(GardafenSdk.defaultFontSize * 6f);
        // Grow with the default font size: 3, 6 and 9 times it.
        innerRadius = Math.round(GardafenSdk.defaultFontSize * 9f);

        arcBounds = new RectF();

        startAnimations();
    }

    private void drawRings(Canvas canvas, int angle, int size, float ellipseFactor, Paint paint) {
        // Resets arcBounds to the centered square each time, so the growth below never accumulates
        // across calls.
        updateBounds();

        // grow the bounds sideways by size and vertically by a scaled-down size
        float ellipseTransform = size * ellipseFactor;

        arcBounds.set(
                arcBounds.left - size,
                arcBounds.top - ellipseTransform,
                arcBounds.right + size,
                arcBounds.bottom + ellipseTransform);

        // Angle 45 gives a 90 degree sweep, angle 60 gives 60 and angle 70 gives 40; each sweep is
        // centered on the right (angle + 270) or left (angle + 90) side.
        int endAngle = 180 - angle * 2;

        canvas.drawArc(arcBounds, angle + 270, endAngle, false, paint);
        canvas.drawArc(arcBounds, angle + 90, endAngle, false, paint);
    }

    private void onShadeFade(ValueAnimator animation) {
        // Value 0.5 gives round(127.5) = 128.
        int fadeVal = Math.round((float) animation.getAnimatedValue() * 255f);
        outerPaint.setAlpha(fadeVal);
        middlePaint.setAlpha(fadeVal);
        innerPaint.setAlpha(fadeVal);
        invalidate();

        // The button's shade fades with the rings so both vanish together.
        micButton.setShadeAlpha(fadeVal);
    }

    private void startFadeOut() {
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        fadeOut.setDuration(400);
        // Starts 250 ms after the inner ring has finished fading in.
        fadeOut.setStartDelay(250);
        fadeOut.addUpdateListener(this::onShadeFade);
        fadeOut.start();

        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the view has been detached the loop stops instead of restarting.
                if (getParent() != null) {
                    startAnimations();
                }
            }
        });
    }

    private void fadePaint(Paint paint, ValueAnimator animator) {
        paint.setAlpha(Math.round((float) animator.getAnimatedValue() * 255f));
        invalidate();
    }

    private void updateBounds() {
        // A square of side equal to the height, centered horizontally: width 300 and height 200
        // give left 50 and right 250.
        float left = (getWidth() - getHeight()) / 2f;
        float right = left + getHeight();
        float bottom = getHeight();

        arcBounds.set(left, 0, right, bottom);
    }

    private void startAnimations() {
        startRing(0, outerPaint, null);
        startRing(400, middlePaint, null);
        // The inner ring starts at 800 ms and ends at 1450 ms, then triggers the fade-out.
        startRing(800, innerPaint, this::startFadeOut);

        // Each cycle replaces the stored pulse animator, so stopAnimation acts on the latest one.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1400);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this::onPulse);
        animator.start();
    }

    private void onPulse(ValueAnimator animation) {
        int fadeVal = Math.round((float) animation.getAnimatedValue() * 255f);
        micButton.setShadeAlpha(fadeVal);
    }

    private void startRing(int startDelay, Paint paint, Runnable finish) {
        ValueAnimator ring = ValueAnimator.ofFloat(0f, 1f);
        ring.setDuration(650);
        ring.setStartDelay(startDelay);
        ring.addUpdateListener((animator) -> fadePaint(paint, animator));
        ring.start();

        if (finish != null) {
            ring.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finish.run();
                }
            });
        }
    }

    private void setPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(0xff5b2f91);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(GardafenSdk.defaultFontSize * 1.4f);
        // Fully transparent until a ring animation raises the alpha.
        paint.setAlpha(0);
    }

    public void stopAnimation() {
        // Only the pulse animator is cancelled here, and the reference is cleared only when it was
        // running.
        ValueAnimator av = this.animator;

        if (av != null && av.isRunning()) {
            av.cancel();
            this.animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRings(canvas, 45, outerRadius, 0.825f, outerPaint);
        drawRings(canvas, 60, middleRadius, 0.75f, middlePaint);
        drawRings(canvas, 70, innerRadius, 0.65f, innerPaint);
    }
}
