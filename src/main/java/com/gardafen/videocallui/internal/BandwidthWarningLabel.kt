/*
 * Slides a warning label down into place and back up by animating a value between 0 and the view's
 * height, which updateTranslation turns into translationY = value − height. show() and hide() each
 * start one slide through animateTranslation. When either is called during the opposite slide, it
 * adds a listener to the running animator, cancels it, and starts its own slide from the current
 * value with a proportionally shorter duration. showing and hiding are cleared in the end callback
 * of their own slide; hidden is set when a slide-in completes and is cleared by hide().
 */
package com.gardafen.videocallui.internal

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import display.DensityUtils
import numbers.DimensionConverter
import kotlin.jvm.internal.Ref

/**
 * This is a warning label that slides down from the top of the screen when shown and slides
 * itself back up when hidden. A show or hide that arrives while the other slide is still running
 * resumes from the current position.
 */
internal class BandwidthWarningLabel(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * True from the start of show() until its slide-in ends, whether that slide completed or was
     * cancelled.
     */
    private var showing = false
    /**
     * True from the start of hide() until its slide-out ends; meanwhile a further hide() does
     * nothing and show() resumes from the current position.
     */
    private var hiding = false
    /**
     * Stays false if a slide-in is cancelled, so a later show() can run again.
     */
    private var hidden = false
    /**
     * The running slide, or null once it has ended; show() and hide() attach their handover
     * listener to this instance before cancelling it.
     */
    private var animator: ValueAnimator? = null
    
    init {
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        // The same padding goes on all four sides, converted from 3 by DensityUtils.dpToPx.
        val padding = DensityUtils.dpToPx(3)
        setPadding(padding, padding, padding, padding)
        setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            16f
        )
        setBackgroundColor(Color.rgb(255, 236, 95))
        // Only the layout editor preview gets sample text.
        if (isInEditMode) {
            text = "Warning: low bandwidth"
        }
    }

    fun show() {
        // Ignored while a slide-in is running or after one has completed; a call during a
        // slide-out is accepted and takes over from it.
        if(!showing && !hidden) {
            showing = true
            // Height is read once here and fixes both the target value and the resume fraction for
            // this slide.
            val h = height.toFloat()
            // Made visible before the slide starts; only an uncancelled slide-out sets INVISIBLE
            // again.
            visibility = VISIBLE
            var resumeY = -1f
            val intervalInverse = arrayOf(1.0f)
            if (hiding) {
                // if we were hiding we resume from the current position
                val position = translationY + h
                resumeY = position
                // This is the fraction of the full slide still to travel. Example: h = 40 and
                // translationY = -10 give position 30 and fraction (40 - 30) / 40 = 0.25, so the
                // slide-in lasts 250 * 0.25 = 62.5 ms before rounding.
                intervalInverse[0] = (h - position) / h
            }

            // Animates the value from 'from' up to h; the callback receives true when the slide
            // was cancelled, as happens when hide() interrupts it.
            fun slideIn(from: Float, interval: Float) {
                animateTranslation(from, h, interval) {
                    showing = false
                    if (!it) {
                        // fully shown; further show() calls are ignored until hide()
                        hidden = true
                    }
                }
            }
            // Cancelling makes ValueAnimator call every listener's onAnimationCancel and then
            // every onAnimationEnd. The slide-out's own end callback therefore runs first: it
            // clears hiding and animator and skips INVISIBLE. Only after that does this listener
            // start the slide-in, which stores the new animator.
            if(hiding) {
                animator?.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(p0: Animator) {}
                        override fun onAnimationEnd(p0: Animator) {
                            slideIn(resumeY, intervalInverse[0])
                        }
                        override fun onAnimationCancel(p0: Animator) {}
                        override fun onAnimationRepeat(p0: Animator) {}
                    })
                animator?.cancel()
            } else
                slideIn(0f, intervalInverse[0])
        }
    }

    fun hide() {
        // Runs unless the label is already INVISIBLE or a slide-out is in progress; it interrupts
        // a running slide-in.
        if(visibility != INVISIBLE && !hiding) {
            hiding = true
            // Cleared here so that show() is allowed again, both during this slide-out and after
            // it.
            hidden = false
            val h = height.toFloat()
            // By default the slide-out starts from h, the fully shown position.
            var resumeY = h
            val intervalInverse = arrayOf(1.0f)
            if (showing) {
                // if we were showing we resume from the current position instead of the very top
                val position = translationY + h
                resumeY = position
                // This is the fraction of the full distance back to 0. Example: h = 40 and
                // translationY = -30 give position 10 and fraction 10 / 40 = 0.25, a 62.5 ms slide
                // before rounding.
                intervalInverse[0] = position / h
            }

            fun slideOut(from: Float, interval: Float) {
                animateTranslation(from, 0f, interval) {
                    hiding = false
                    // only hide the view when the slide out was not cancelled
                    if(!it)
                        visibility = INVISIBLE
                }
            }

            // The listener order is the same as in show(): the cancelled slide-in's end callback
            // clears showing and leaves hidden false, and only then does this listener start the
            // slide-out.
            if (showing) {
                animator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) {}
                    override fun onAnimationEnd(p0: Animator) {
                        slideOut(resumeY, intervalInverse[0])
                    }
                    override fun onAnimationCancel(p0: Animator) {}
                    override fun onAnimationRepeat(p0: Animator) {}
                })
                animator?.cancel()
            } else
                slideOut(resumeY, intervalInverse[0])
        }
    }

    /**
     * Starts a linear ValueAnimator from fromY to toY over 250 ms scaled by intervalInverse and
     * stores it in animator. The end listener runs on both completion and cancellation and reports
     * which one happened through the shared cancelled flag.
     */
    private fun animateTranslation(
        fromY: Float, toY: Float, intervalInverse: Float, onAnimationEnd: ((wasCancelled: Boolean) -> Unit)
    ) {
        // CancelFlagListener writes this box and the end listener reads it. ValueAnimator delivers
        // onAnimationCancel to every listener before any onAnimationEnd, so the flag is set in
        // time even though its listener is added second.
        val cancelled = Ref.BooleanRef().apply { element = false }
        val animation = ValueAnimator.ofFloat(fromY, toY).apply {
            duration = DimensionConverter.roundToLong(250 * intervalInverse)
            interpolator = LinearInterpolator()
            // On each frame, updateTranslation maps the animated value to translationY.
            addUpdateListener { updateTranslation(it)}
            start()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    // Cleared before the callback, so a handover listener that runs after this one
                    // can store its new animator without it being wiped.
                    animator = null
                    onAnimationEnd.invoke(cancelled.element)
                }
                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })
            addListener(CancelFlagListener(cancelled))
        }
        animator = animation
    }

    /**
     * Records only that a cancel happened; normal completion leaves the flag false.
     */
    private class CancelFlagListener(private val cancelled: Ref.BooleanRef) : Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {}
        override fun onAnimationEnd(p0: Animator) {}
        override fun onAnimationCancel(p0: Animator) {
            cancelled.element = true
        }
        override fun onAnimationRepeat(p0: Animator){}
    }

    private fun updateTranslation(animation: ValueAnimator) {
        // Height is re-read on every frame. Example: with height 40, value 0 gives translationY
        // -40 (one full height above rest), value 10 gives -30, and value 40 gives 0.
        translationY = (animation.animatedValue as Float) - height.toFloat()
    }

    companion object
}
