/*
 * Keeps the dialog panel and its shade, and performs the cross-fade between two dialog contents.
 * swapLayout sets the new content's margin and alpha, then runs a DialogAnimator that ties the two
 * alphas together. It returns the running animator so the caller can track it.
 */
package dialog

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ScrollView
import com.gardafen.members.sdk.data.ScreenDialog

/**
 * Holds the dialog panel and the shade behind it, and swaps the panel's content when a dialog is
 * shown while another is already visible: the old content fades out while the new one fades in,
 * then the old one is removed.
 */
class DialogLayoutHolder(
    private val dialogView: ViewGroup,
    private val shadeView: View
) {
    fun getDialogView(): ViewGroup = dialogView

    fun getShadeView(): View = shadeView

    /**
     * Cross-fades from [oldScrollView] to [newView] (which the caller adds to the panel right after)
     * and removes the old content at the end, also when the swap is cancelled. The new content takes
     * the top margin the old one had, so the dialog's layout style carries over.
     */
    fun swapLayout(oldScrollView: ScrollView, newView: View, dialogData: ScreenDialog): DialogAnimator {
        val oldParams = oldScrollView.layoutParams
        val newParams = newView.layoutParams
        // The margin is copied only when both views use margin params; otherwise the new one keeps
        // its own.
        if (oldParams is ViewGroup.MarginLayoutParams && newParams is ViewGroup.MarginLayoutParams) {
            newParams.topMargin = oldParams.topMargin
        }
        // Starts hidden, so the new content does not flash before the first frame.
        newView.alpha = 0f

        val animator = DialogAnimator()
        animator.interpolator = DecelerateInterpolator()
        animator.duration = SWAP_DURATION
        animator.setFloatValues(0f, 1f)
        animator.addUpdateListener { anim ->
            val progress = anim.animatedFraction
            // The two alphas always sum to 1, so at fraction 0.25 the old content shows 0.75 and
            // the new 0.25.
            oldScrollView.alpha = 1f - progress
            newView.alpha = progress
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Forces full opacity, so the end state does not depend on the last frame's
                // fraction.
                newView.alpha = 1f
                (oldScrollView.parent as? ViewGroup)?.removeView(oldScrollView)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.play()
        return animator
    }

    private companion object {
        /**
         * Swap length in milliseconds.
         */
        const val SWAP_DURATION = 300L
    }
}
