/*
 * Serves as a base for animated views. One ValueAnimator drives phase and invalidates on each
 * frame, so subclasses draw from phase in onDraw. updateAnimation starts or stops the animator
 * from the attach, detach and visibility callbacks. Subclasses call it again whenever isLooping
 * may change.
 */
package com.gardafen.members.sdk.views.spinner

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * A view that redraws in an endless loop while it is attached and shown: [phase] runs from 0 to 1
 * once every [cycleMs] milliseconds. [isLooping] can hold the loop still.
 */
abstract class LoopingView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    cycleMs: Long
) : View(context, attrs, defStyleAttr) {

    /** Where in its cycle the loop is, from 0 to 1. */
    protected var phase = 0f
        private set

    /**
     * Linear and endless, so phase grows evenly and wraps back to 0: with a 1000 ms cycle it is
     * 0.5 at 500 ms.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = cycleMs
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    /** Whether the loop may run, besides the view being attached and shown. */
    protected open fun isLooping(): Boolean = true

    /** Starts or stops the loop as the view's state now asks. */
    protected fun updateAnimation() {
        val run = isLooping() && visibility == VISIBLE && isAttachedToWindow
        // The isStarted checks keep a running loop from restarting at phase 0 and make a repeated
        // stop do nothing.
        if (run && !animator.isStarted) {
            animator.start()
        } else if (!run && animator.isStarted) {
            animator.cancel()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before the base detach without asking isLooping, so detaching stops the
        // animator whatever the subclass says.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }
}
