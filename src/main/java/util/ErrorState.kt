package util

import android.view.View

/**
 * Shows a view (a date cell, a calendar field's frame) in its error state or back in its normal
 * state. The error state is the view's activated state (android.R.attr.state_activated), which the
 * state drawables of these views (utils.AnimationViewStateListDrawable) draw as ERROR.
 */
fun View.setErrorState(error: Boolean) {
    if (isActivated != error) {
        isActivated = error
    }
}
