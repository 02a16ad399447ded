/*
 * Fades a card-shaped warning in over 250 ms, keeps it visible for 5 seconds through the posted
 * hideRunnable, then fades it out and sets it GONE. show() is rate-limited by lastShownTime and
 * the GONE check. fadeOut() can end the hold early, and detaching from the window cancels the
 * pending hide.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import res.IdRes as Ids
import res.LayoutRes as Layouts

/**
 * this is a warning label that fades in, holds for five seconds,
 * then fades itself back out.
 */
internal class BottomWarningView(context: Context, attrs: AttributeSet?) : MaterialCardView(context,
        attrs
    ){
    /**
     * Starts at 0, so the first show() always passes the time check.
     */
    private var lastShownTime = 0L
    private val hideRunnable: Runnable = Runnable {
        fadeOut()
    }
    private val textView: TextView

    private fun showAndScheduleHide(view: View) {
        visibility = View.VISIBLE
        // Posted from the fade-in's start action, so the 5-second hold counts from the moment the
        // fade begins.
        postDelayed(hideRunnable, 5000L)
    }

    private fun hideView(view: View) {
        visibility = View.GONE
    }

    init {
        inflate(context, Layouts.bottom_warning_view, this)
        if (!isInEditMode) {
            // Starting GONE at runtime lets the first show() pass its visibility check, while the
            // layout preview keeps the card visible.
            visibility = View.GONE
        }
        textView = findViewById(Ids.tdh_warning_text_view)
    }

    fun show() {
        // shown again only ten seconds after it was last shown
        if (visibility == View.GONE && System.currentTimeMillis() > (lastShownTime + 5000 + 5000)) {
            lastShownTime = System.currentTimeMillis()
            // The current text is announced to accessibility services once per accepted show,
            // before the fade starts.
            textView.text?.let { announceForAccessibility(it) }
            alpha = 0f
            animate().alpha(1f).setDuration(250).withStartAction { showAndScheduleHide(this) }.start()
        }
    }

    fun setText(text: String?) {
        textView.text = text
    }

    fun fadeOut() {
        if (visibility == View.VISIBLE) {
            // Dropping the pending timed hide keeps an early fadeOut() from being followed by a
            // second one.
            removeCallbacks(hideRunnable)
            animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction { hideView(this) }
                .start()
        }

    }

    @Override
    override fun onDetachedFromWindow() {
        // Going GONE and removing the timer keeps hideRunnable from firing after detach and lets a
        // later show() pass its visibility check.
        visibility = View.GONE
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    companion object
}
