/*
 * Draws a round microphone button whose fill color, icon bitmap, icon movement and outer shade are
 * all driven by ValueAnimators, and forwards taps to the ChatScreen it was built with. A tap while
 * the mic is off plays a bounce: the icon slides up and fades out, then slides back in, and the
 * mode switches to mic at the midpoint. setMicMode animates the fill between the idle gray and the
 * accent color. The animating flag, shared by the bounce and color animators, makes touches pass
 * through while either runs. Other views drive setMicScale and setShadeAlpha, and an accessibility
 * delegate supplies spoken labels.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import app.accessibility.AccessibilityHelper;

import com.gardafen.members.sdk.GardafenSdk;

import app.attachment.AccessibilityConfig;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;

import images.BitmapLoader;

import res.DrawableRes;

import app.screen.ChatScreen;

import app.util.Strings;

import app.screens.TtsChatScreen;

public class MicButton extends View {
    private final int idleColor = 0xff969696;

    private boolean micOn = true;
    private boolean animating;
    /**
     * Set once in the constructor: only a TtsChatScreen listener can turn mic mode on.
     */
    private boolean canUseMic = false;

    private int currentColor = idleColor;

    private Paint circlePaint = new Paint();
    private Paint iconPaint = new Paint();
    private Paint shadePaint = new Paint();

    private Matrix iconMatrix = new Matrix();

    private Bitmap micIdleBitmap;
    private Bitmap micActiveBitmap;

    /**
     * Built lazily on the first draw with a visible shade and then reused, so it keeps the view
     * size from that draw.
     */
    private RadialGradient shadeGradient;
    private ValueAnimator bounceAnimator;

    private ChatScreen micListener;

    public MicButton(Context context, ChatScreen listener) {
        super(context);

        this.micListener = listener;
        this.canUseMic = listener instanceof TtsChatScreen;

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(currentColor);

        shadePaint.setAntiAlias(true);
        shadePaint.setAlpha(0);

        micIdleBitmap = BitmapLoader.decode(getResources(), DrawableRes.micIdle);
        micActiveBitmap = BitmapLoader.decode(getResources(), DrawableRes.micActive);

        ViewCompat.setAccessibilityDelegate(this, new MicAccessibilityHelper(this));
    }

    private void drawShade(Canvas canvas) {
        if (shadePaint.getAlpha() == 0)
            return;

        // The shade is sized from the height, while the fill circle in onDraw is sized from the
        // width.
        float shadeRadius = getHeight() / 2f;

        if (shadeGradient == null) {
            shadeGradient = new RadialGradient(
                    getWidth() / 2f,
                    shadeRadius,
                    shadeRadius,
                    new int[]{0, 0x505b2f91, 0xff5b2f91},
                    new float[]{ 0.55f, 0.75f, 1f},
                    Shader.TileMode.MIRROR);

            shadePaint.setShader(shadeGradient);
        }

        canvas.drawCircle(
                getWidth() / 2f,
                shadeRadius,
                shadeRadius,
                shadePaint);
    }

    /**
     * The alpha falls as the fraction grows, e.g. fraction 0.5 gives round(127.5) = 128, and 1
     * gives 0.
     */
    private void fadeOutStep(ValueAnimator animation) {
        iconMatrix.setTranslate(0f, (float) animation.getAnimatedValue());
        iconPaint.setAlpha(Math.round((1f - animation.getAnimatedFraction()) * 255f));
        invalidate();
    }

    private void fadeInStep(ValueAnimator animation) {
        iconMatrix.setTranslate(0f, (float) animation.getAnimatedValue());
        iconPaint.setAlpha(Math.round(animation.getAnimatedFraction() * 255f));
        invalidate();
    }

    /**
     * The animated value runs 0 to 1 when the mic turns on and 1 to 0 when it turns off, and is
     * the mix weight passed to ColorUtils.blend between the accent color and idleColor.
     */
    private void updateColor(ValueAnimator updateColor) {
        currentColor = ColorUtils.blend(0xff5b2f91, idleColor, (float) updateColor.getAnimatedValue());
        circlePaint.setColor(currentColor);
        invalidate();
    }

    /**
     * With height 100 the icon rises to y = -65 while fading out; when that ends, bounceDown
     * brings it from y = 65 back to 0 while fading in, and the mode switches so the new bitmap
     * rises into place.
     */
    private void bounceUp() {
        ValueAnimator bounceUp = ValueAnimator.ofFloat(0f, -getHeight() * 0.65f);
        bounceUp.setDuration(300);
        bounceUp.setInterpolator(new AccelerateInterpolator(1.1f));
        bounceUp.start();

        // Blocks touches during the bounce; bounceDown's end clears it.
        animating = true;
        bounceUp.addUpdateListener(this::fadeOutStep);
        bounceUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bounceDown();
                setMicMode(true);
            }
        });
    }

    private void bounceDown() {
        ValueAnimator bounceDown = ValueAnimator.ofFloat(getHeight() * 0.65f, 0f);
        bounceDown.setDuration(300);
        bounceDown.setInterpolator(new DecelerateInterpolator(1.1f));
        bounceDown.start();

        bounceDown.addUpdateListener(this::fadeInStep);
        bounceDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
    }

    /**
     * Drops any offset or scale left by the bounce or by setMicScale.
     */
    public void resetIcon() {
        iconMatrix.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float halfWidth = getWidth() / 2f;

        // Uses halfWidth for both center coordinates, so the circle touches the top edge and fits
        // a view at least as tall as it is wide.
        canvas.drawCircle(halfWidth, halfWidth, halfWidth, circlePaint);
        drawShade(canvas);

        if (micOn) {
            canvas.drawBitmap(micActiveBitmap, iconMatrix, iconPaint);
        } else {
            canvas.drawBitmap(micIdleBitmap, iconMatrix, iconPaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed while an animation runs.
        if (animating)
            return false;

        // Press feedback: pressed fill and a dimmed icon while the finger is down; any other
        // action, including UP, restores currentColor and full alpha.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            circlePaint.setColor(0xff9168c4);
            iconPaint.setAlpha(175);
        } else {
            circlePaint.setColor(currentColor);
            iconPaint.setAlpha(255);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // When no microphone is available the listener is told and the click is not performed.
            if (!AppUtils.isMicrophoneAvailable(getContext())) {
                micListener.onMicrophoneUnavailable();

                return true;
            }

            // Only the off state bounces; the bounce's end calls setMicMode(true).
            if (!micOn) {
                bounceUp();
            }

            callOnClick();

            circlePaint.setColor(currentColor);
            iconPaint.setAlpha(255);
        }

        invalidate();
        return true;
    }

    public void setMicMode(boolean micMode) {
        // Without mic support every request becomes false, so the button stays in the off state.
        if (!canUseMic)
            micMode = false;

        if (micOn == micMode)
            return;

        // Cancelling fires the old listener, which nulls bounceAnimator; this must happen before
        // the new animator is assigned below.
        if (bounceAnimator != null && bounceAnimator.isRunning()) {
            bounceAnimator.cancel();
        }

        micOn = micMode;

        if (micOn) {
            bounceAnimator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            bounceAnimator = ValueAnimator.ofFloat(1f, 0f);
        }

        bounceAnimator.setDuration(300);
        bounceAnimator.start();
        animating = true;
        bounceAnimator.addUpdateListener(this::updateColor);

        bounceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                bounceAnimator = null;
            }
        });
    }

    public void setMicScale(float scale) {
        // Clamps to [-10, 15] and maps to a scale of 1 + limit/50: scale 20 gives 1.3, scale -30
        // gives 0.8.
        float limit = scale > 15 ? 15 : scale < -10 ? -10 : scale;
        float sscale = 1f + (limit / 50);

        float halfWidth = getWidth() / 2f;

        // Moving the center to the origin, scaling, then moving back scales the icon about the
        // point (halfWidth, halfWidth).
        iconMatrix.setTranslate(-halfWidth, -halfWidth);
        iconMatrix.postScale(sscale, sscale);
        iconMatrix.postTranslate(halfWidth, halfWidth);
        invalidate();
    }

    public void setShadeAlpha(int alpha) {
        shadePaint.setAlpha(alpha);
        invalidate();
    }

    public boolean isMicActive() {
        // Also requires canUseMic.
        return canUseMic && micOn;
    }

    private static class MicAccessibilityHelper extends AccessibilityHelper<MicButton> {

        public MicAccessibilityHelper(MicButton micButton) {
            // isTalkBackEnabled is passed as a method reference, so it is checked each time the
            // helper needs it.
            super(micButton, AccessibilityConfig.defaults(), MicAccessibilityHelper::isTalkBackEnabled);
        }

        private static Boolean isTalkBackEnabled() {
            return GardafenSdk.isScreenReaderActive() && !GardafenSdk.disabled;
        }

        @Override
        protected String getRoleName() {
            return Strings.localize("button");
        }

        @Override
        protected String getActionHint() {
            return Strings.localize("Double tap to send");
        }

        @Override
        protected String getDisabledHint() {
            // Returns null while the button is enabled, so no disabled hint is given then.
            if (!getHost().isEnabled())
                return Strings.localize("Disabled. Type message to enable");

            return null;
        }

        @Override
        protected String getContentLabel() {
            CharSequence label = getHost().getContentDescription();
            // A null or empty content description becomes an empty label.
            return !TextUtils.isEmpty(label) ? label.toString() : "";
        }
    }
}
