package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.GardafenSdk;

/**
 * Implements a LinearLayout that expands its children by scaling it as if it was being
 * expanded by a Y scale and then push or pulled by the other linear layouts it's being layouted
 * next to.
 */

public final class ExpandingLinearLayout extends LinearLayout
{
    /**
     * Default constructor
     *
     * @param context the context
     */
    public ExpandingLinearLayout(Context context)
    {
        super(context);
        // Children stack vertically, so scaling each child's height reads as the whole list
        // growing.
        setOrientation(VERTICAL);
    }

    /**
     * Sets the scale y and alpha for the children according to the animation progress
     */
    private void applyProgress()
    {
        // Scale and alpha both equal the progress. At 0.5 each child is drawn at half height and
        // half opacity, scaled about its centre.
        for(int n = 0; n < getChildCount(); n++)
        {
            final View      child = getChildAt(n);
            child.setScaleY(animationProgress);
            child.setAlpha(animationProgress);
        }
    }

    /**
     *  Starts the animation that expands the view, sends events to the appropriate listeners
     */
    private void startExpandAnimation()
    {
        // expanded is set first so every later measure reports the scaled height. Progress is
        // still 0, so the next layout starts from zero height.
        expanded = true;
        // Tracking is turned off for the whole expansion. Cancelling an animator also calls
        // onAnimationEnd, so it is turned back on either way.
        GardafenSdk.isTrackingEnabled = false;
        requestLayout();

        if(expandListener != null) expandListener.onExpanding();

        final ValueAnimator expandAnimation = ValueAnimator.ofFloat(0, 1f);

        expandAnimation.setDuration(200);
        expandAnimation.setInterpolator(new DecelerateInterpolator());
        expandAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                animationProgress = (float) animation.getAnimatedValue();
                applyProgress();
                // A re-layout on each frame lets the new height push or pull the sibling views.
                requestLayout();
            }
        });

        expandAnimation.start();

        expandAnimation.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                for(int n = 0; n < getChildCount(); n++)
                    getChildAt(n).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                for(int n = 0; n < getChildCount(); n++)
                    getChildAt(n).setLayerType(View.LAYER_TYPE_NONE, null);

                if(expandListener != null) expandListener.onExpanded();

                GardafenSdk.isTrackingEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }

    /**
     * Once the expansion has started, reports the measured height scaled by the animation
     * progress. Before that, stores the full height and starts the expansion once it is known.
     *
     * @param widthMeasureSpec  the specified width
     * @param heightMeasureSpec the specified height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(expanded)
        {
            // For example, a target of 400 px at progress 0.25 measures as 100 px. After the
            // expansion the height stays fixed at targetHeight, even if the content later grows.
            int expandedHeight = Math.round(targetHeight * animationProgress);
            setMeasuredDimension(getMeasuredWidth(), expandedHeight);
        }
        else
        {
            // Until expansion starts, each pass records the natural height. A zero height, such as
            // with no children, does not start the animation.
            targetHeight = getMeasuredHeight();
            if(targetHeight != 0) startExpandAnimation();
        }
    }

    /**
     * Set a callback to listen for the expanding and expanded events.
     *
     * @param listener a OnExpandListener instance
     */
    @SuppressWarnings({"JavadocReference", "unused"})
    public void setOnLayoutActionsListener(OnExpandListener listener)
    {
        this.expandListener = listener;
    }

    /**
     * Callback interface to handle the actions associated with the expanding and expanded events.
     *
     * @see #setOnLayoutActionsListener(OnExpandListener)
     */
    public interface OnExpandListener
    {
        /**
         * Signals that all layout operations are done: The layout is no longer scaled down.
         */
        void onExpanded();

        /**
         * Signals that the layout is now in the process of expanding.
         */
        void onExpanding();
    }

    /**
     * The interface used to handle the expanding and the expanded events.
     */
    private OnExpandListener expandListener;

    /**
     * The height that this layout will be animated to as it expands.
     */
    int targetHeight;

    /**
     * A progress value between 0 and 1, indicating the degree of expansion that the layout has.
     */
    float animationProgress;

    /**
     * Set to true once the expansion has started.
     */
    boolean expanded;
}
