package dialog

import android.animation.Animator
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ScrollView
import app.attachment.FormFieldView
import app.attachment.TdLog as SdkLog
import attachment.UIEvent
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.data.ScreenDialog
import com.gardafen.members.sdk.data.dialogByName
import display.DensityUtils
import app.event.AppEvent
import fieldlayout.BackgroundStyle
import fieldlayout.EnterAnimation
import fieldlayout.ExitAnimation
import org.json.JSONObject
import resources.R
import app.screen.BaseScreen
import util.DialogUtils

/**
 * Renders a dialog panel on top of the current screen, sliding it in from the top or bottom.
 */
class DialogOverlay(
    private val rootLayout: ViewGroup,
    private val mainContentContainer: ViewGroup
) {
    /**
     * ANIMATING takes priority over visibility, so a running animation blocks show() whatever the
     * root visibility is.
     */
    enum class ViewState { VISIBLE, HIDDEN, ANIMATING }

    companion object {
        private const val ANIMATION_DURATION = 300L
        private const val DIALOG_TOP_MARGIN_DP = 30
    }

    /**
     * Shows the screen's `screenDefault` dialog when the options for [activityType] allow it.
     */
    fun showDefaultDialog(
        vc: BaseScreen,
        activityType: AppEvent
    ) {
        // With no dialog named "screenDefault" on the screen, nothing is logged and nothing is
        // shown.
        val dialogData = vc.screenData.dialogByName("screenDefault") ?: return
        SdkLog.info(DialogOverlay::class, "default dialog, data: ${dialogData.data}")
        val transition = DialogTransition.findByType(activityType)
        // An event with no matching transition yields null here, which counts as "do not show".
        val shouldShow = with(DialogTransition) { transition?.shouldShow(dialogData.data) } ?: false
        SdkLog.info(
            DialogOverlay::class,
            "default dialog transition type: $activityType, show option: $shouldShow"
        )
        if (shouldShow) show(vc, dialogData)
    }

    /**
     * Screen-transition events that can trigger the default dialog.
     *
     * Each entry carries the [AppEvent] type it responds to and a [defaultOption] that decides
     * whether the dialog is shown when the dialog data contains no explicit option for this
     * transition. When [defaultOption] is `true`, the dialog is shown unless the option is
     * explicitly `false`; when it is `false`, the dialog is hidden unless the option is
     * explicitly `true`.
     *
     * The option keys in `default_dialog_options` are the enum constant names in lowercase.
     */
    enum class DialogTransition(val type: AppEvent, val defaultOption: Boolean) {
        SHOW_ON_SWIPE_REFRESH(AppEvent.USER_SWIPE_REFRESH, false),
        SHOW_ON_SCREEN_UPDATE(AppEvent.REFRESH_STACK, false),
        SHOW_ON_POP_TRANSITION(AppEvent.POP_SCREEN, false),
        SHOW_ON_BACKGROUND_REFRESH(AppEvent.BACKGROUND_DOWNLOAD, false),
        SHOW_ON_APP_INITIALIZATION(AppEvent.APP_INITIALIZATION, false),
        SHOW_ON_MODAL_DISMISSED(AppEvent.MODAL_DISMISSED, false),
        SHOW_ON_PUSH_TRANSITION(AppEvent.PUSH_SCREEN, true);

        companion object {
            /**
             * Returns the `default_dialog_options` object from the dialog data.
             * Returns `null` if the data is `null` or the key is absent or not a JSON object,
             * causing each transition to fall back to its own [defaultOption] value.
             */
            private fun readDefaultOptions(data: JSONObject?): JSONObject? {
                val opt = data?.opt("default_dialog_options")
                return if (opt is JSONObject) opt else null
            }

            /** Returns the [DialogTransition] whose [type] matches, or `null` if none does. */
            fun findByType(type: AppEvent): DialogTransition? =
                DialogTransition.values().firstOrNull { it.type == type }

            /**
             * Returns `true` if the dialog overlay should be shown for this transition.
             *
             * Reads the option from [dialogData] using the enum constant name
             * (lowercased) as the key. Falls back to [defaultOption] when the key is absent.
             */
            fun DialogTransition.shouldShow(dialogData: JSONObject?): Boolean {
                // A missing or non-object options entry makes every transition use its own
                // defaultOption, so only PUSH_SCREEN shows the dialog by default.
                val options = readDefaultOptions(dialogData) ?: return defaultOption
                // The key is the constant name in lowercase, e.g. SHOW_ON_PUSH_TRANSITION reads
                // "show_on_push_transition"; a present but non-boolean value also falls back to
                // defaultOption.
                return options.optBoolean(name.lowercase(), defaultOption)
            }
        }
    }

    /** Receives layout notifications from the dialog */
    var screenController: UIEvent? = null

    // Inner container for showing the form fields
    private var innerContainer: ViewGroup

    // Overlay shade behind the container
    private val shadeView: View

    // Close button
    private val closeButton: ImageButton

    // The outer view
    private val dialogView: ViewGroup

    // Binds the dialog data to the views
    private val dialogBinder: DialogBinder
    private var currentAnimator: DialogAnimator? = null
    private var isHiding = false
    private val layoutHolder: DialogLayoutHolder

    // Exit animation for the current screen
    private var exitAnimation: ExitAnimation? = null

    init {
        // Find the inner container
        val container = rootLayout.findViewById<ViewGroup>(R.id.dialog_view_inner_container)!!
        innerContainer = container
        shadeView = rootLayout.findViewById<View>(R.id.dialog_view_shade)!!
        closeButton = rootLayout.findViewById<ImageButton>(R.id.close_button)!!
        closeButton.setOnClickListener { hide() }
        closeButton.imageTintList = ColorStateList.valueOf(0xFF696B6B.toInt())

        // Outer view
        dialogView = rootLayout.findViewById<ViewGroup>(R.id.dialog_view)!!
        // Consumes every touch on the dialog panel so it neither reaches the root's outside-tap
        // handler nor the screen beneath.
        dialogView.setOnTouchListener { _, _ -> true }

        dialogBinder = ShadeCloseBinder(shadeView, dialogView, closeButton)

        layoutHolder = DialogLayoutHolder(dialogView, shadeView)
    }

    /**
     * Shows the dialog overlay with the given data.
     * Binds the dialog data, adds its form fields, then animates in.
     *
     * @param dialogData The screen dialog data
     */
    fun show(
        vc: BaseScreen,
        dialogData: ScreenDialog
    ) {
        // check on fields
        if (dialogData.fields.isEmpty()) return

        // Touches that reach the root are outside the panel; a persistent dialog lets them pass,
        // any other dialog closes and consumes them.
        rootLayout.setOnTouchListener { _, _ ->
            if (DialogUtils.isPersistent(dialogData)) {
                false
            } else {
                hide()
                true
            }
        }

        // Setup binding to the container
        bindFields(dialogData)

        // Set up auto-dismiss if a delay is set
        scheduleAutoDismiss(dialogData)

        // We might want to set the top margin based on the screen style
        applyLayoutStyle(dialogData)

        // Set close button content description
        closeButton.contentDescription =
            MembersSdk.analytics.getLocalizedString("dialog_close_button")
        // Binding, auto-dismiss scheduling and styling above run before this check, so they still
        // take effect when the call is ignored while animating.
        when (getState()) {
            ViewState.HIDDEN -> {
                animateEnter(dialogData)
            }

            // When already visible, the content is replaced in place through the layout holder
            // instead of running the enter animation again.
            ViewState.VISIBLE -> {
                // Swap out the content
                val oldScrollView = getScrollView()
                val newView = LayoutInflater.from(rootLayout.context)
                    .inflate(R.layout.dialog_container, dialogView, false)

                // Apply layout style to new container
                applyLayoutStyle(dialogData)

                // Set the new body container
                innerContainer = newView.findViewById<ViewGroup>(R.id.dialog_view_inner_container)!!

                // Swap in the views so we can animate
                currentAnimator = layoutHolder.swapLayout(oldScrollView, newView, dialogData)

                // Add the new view to the parent
                dialogView.addView(newView)
            }

            // Returning here also skips adding form fields and moving focus.
            ViewState.ANIMATING -> {
                // Ignore while an animation is running
                return
            }
        }

        // Now fill with the content
        dialogData.fields.forEachIndexed { index, formField ->
            vc.addFormField(innerContainer, index, formField)
        }

        // Now set the screen reader element focus
        if (currentAnimator != null) {
            // Focus is moved only after the animation ends so the screen reader lands on content
            // that is already in place; onAnimationEnd also runs when an animator is cancelled.
            currentAnimator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    focusDialog()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        } else {
            // No animator means the dialog appeared at once, so focus can move immediately.
            focusDialog()
        }
    }

    /**
     * A single stored instance, so removeCallbacks can find and cancel the exact pending
     * auto-dismiss.
     */
    private val hideRunnable = Runnable {
        hide()
    }

    /**
     * Hides the dialog overlay and performs cleanup.
     */
    fun hide(onComplete: () -> Unit = {}) {
        // A detached root has no handler; returning here also means onComplete is never called.
        if (rootLayout.handler == null) return

        // Cancel any pending auto-dismiss for the current screen
        rootLayout.handler.removeCallbacks(hideRunnable)
        // prevent old timer triggers
        rootLayout.handler.removeCallbacks(hideRunnable)

        // Hiding an already hidden dialog still calls onComplete so callers waiting on it can
        // continue.
        if (getState() == ViewState.HIDDEN) {
            // Call the lambda so caller can proceed
            onComplete()
            return
        }

        // An exit animation is already under way; let the caller continue once it ends
        if (isHiding) {
            currentAnimator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    onComplete()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            return
        }

        // Notify the listener that the dialog is being dismissed
        screenController?.notifyDismiss(dialogView.id, ANIMATION_DURATION)

        // Start the return animation
        val exit = exitAnimation ?: ExitAnimation.SLIDE_TO_BOTTOM
        // exitAnimation is the one stored by the last enter animation; it defaults to sliding to
        // the bottom.
        val holder = layoutHolder
        // NONE tears down at once and restores the screen beneath for accessibility before calling
        // onComplete.
        currentAnimator = if (exit == ExitAnimation.NONE) {
            // Just completely remove the view
            innerContainer.removeAllViews()
            rootLayout.setVisibility(View.GONE)
            mainContentContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            mainContentContainer.descendantFocusability =
                ViewGroup.FOCUS_BEFORE_DESCENDANTS // Let the underlying screen take focus again

            // Call the lambda so caller can proceed
            onComplete()
            null
        } else {
            val animation = DialogAnimator()
            isHiding = true

            val dialogHeight = holder.getDialogView()
            // The exit distance is the panel height, which is only valid after layout; otherwise
            // the animation starts from the next layout pass.
            if (dialogHeight.isLaidOut && !dialogHeight.isLayoutRequested) {
                // dialogView is already laid out with a valid height — skip layout wait
                val endValue = when (exit) {
                    // Sliding to the bottom ends one panel height down, e.g. a 600 px panel
                    // finishes at translationY 600.
                    ExitAnimation.SLIDE_TO_BOTTOM -> holder.getDialogView().height.toFloat()
                    ExitAnimation.SLIDE_TO_TOP -> -holder.getDialogView().height.toFloat()
                    else -> 0f
                }
                animation.interpolator = AccelerateInterpolator()
                animation.duration = ANIMATION_DURATION
                animation.setFloatValues(0f, 1f)
                animation.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // Teardown runs on animation end, so the dialog stays visible and counts as
                // ANIMATING until the slide finishes.
                animation.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        isHiding = false
                        innerContainer.removeAllViews()
                        rootLayout.setVisibility(View.GONE)
                        mainContentContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        mainContentContainer.descendantFocusability =
                            ViewGroup.FOCUS_BEFORE_DESCENDANTS // Let the underlying screen take focus again

                        // Call the lambda so caller can proceed
                        onComplete()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // translationY grows from 0 to endValue while the panel and shade fade from 1 to
                // 0.
                animation.addUpdateListener { anim ->
                    val value = anim.animatedValue as Float
                    val progress = anim.animatedFraction
                    holder.getDialogView().translationY = value * endValue
                    holder.getDialogView().alpha = 1f - progress
                    holder.getShadeView().alpha = 1f - progress
                }
                animation.play()
            } else {
                // Wait until dialogView has been laid out, then animate
                dialogHeight.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed on its first call so the exit animation is set up only once.
                        view.removeOnLayoutChangeListener(this)
                        val endValue = when (exit) {
                            ExitAnimation.SLIDE_TO_BOTTOM -> holder.getDialogView().height.toFloat()
                            ExitAnimation.SLIDE_TO_TOP -> -holder.getDialogView().height.toFloat()
                            else -> 0f
                        }
                        animation.interpolator = AccelerateInterpolator()
                        animation.duration = ANIMATION_DURATION
                        animation.setFloatValues(0f, 1f)

                        animation.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })

                        animation.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                isHiding = false
                                innerContainer.removeAllViews()
                                rootLayout.setVisibility(View.GONE)
                                mainContentContainer.importantForAccessibility =
                                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                                mainContentContainer.descendantFocusability =
                                    ViewGroup.FOCUS_BEFORE_DESCENDANTS // Let the underlying screen take focus again

                                // Call the lambda so caller can proceed
                                onComplete()
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        animation.addUpdateListener { anim ->
                            val value = anim.animatedValue as Float
                            val progress = anim.animatedFraction
                            holder.getDialogView().translationY = value * endValue
                            holder.getDialogView().alpha = 1f - progress
                            holder.getShadeView().alpha = 1f - progress
                        }
                        animation.play()
                    }
                })
            }
            animation
        }
    }

    fun getState(): ViewState {
        return when {
            // This is checked first because the root is already VISIBLE while the enter animation
            // runs.
            currentAnimator?.isRunning == true -> ViewState.ANIMATING
            rootLayout.visibility == View.VISIBLE -> ViewState.VISIBLE
            else -> ViewState.HIDDEN
        }
    }

    /**
     * Only refreshes while fully visible; during an animation or when hidden, nothing happens.
     */
    fun refreshVisibleItems() {
        if (getState() == ViewState.VISIBLE) {
            for (i in 0 until innerContainer.childCount) {
                (innerContainer.getChildAt(i) as? FormFieldView)?.refresh()
            }
        }
    }

    /**
     * Animates the dialog entering based on the enter animation type.
     */
    private fun animateEnter(dialogData: ScreenDialog) {
        val holder = layoutHolder
        val enter = dialogData.enterAnimation
        // With no enter animation the dialog simply appears and no animator is stored.
        currentAnimator = if (enter == EnterAnimation.NONE) {
            null
        } else {
            val dialogHeight = holder.getDialogView()
            val animation = DialogAnimator()
            // Check if layout is needed
            if (dialogHeight.isLaidOut && !dialogHeight.isLayoutRequested) {
                // No layout needed, run animation immediately
                val startValue = when (enter) {
                    // Starts one panel height below its place, e.g. 600 px, and slides to 0.
                    EnterAnimation.SLIDE_FROM_BOTTOM -> holder.getDialogView().height.toFloat()
                    EnterAnimation.SLIDE_FROM_TOP -> -holder.getDialogView().height.toFloat()
                    else -> 0f
                }
                animation.interpolator = DecelerateInterpolator()
                animation.duration = ANIMATION_DURATION
                animation.setFloatValues(0f, 1f)
                animation.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                    // Listeners are told the panel height when the motion begins, which needs a
                    // completed layout.
                    override fun onAnimationStart(animation: Animator) {
                        screenController?.notifyLayoutChanged(dialogView.id, dialogView.height)
                    }

                })
                animation.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animation.addUpdateListener { anim ->
                    val value = anim.animatedValue as Float
                    val progress = anim.animatedFraction
                    // translationY goes from startValue to 0 as value goes 0 to 1, and panel and
                    // shade fade in alongside.
                    holder.getDialogView().translationY = (1f - value) * startValue
                    holder.getDialogView().alpha = progress
                    holder.getShadeView().alpha = progress
                }
                animation.play()
            } else {
                // Layout required, wait for layout change listener
                dialogHeight.apply {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removed on its first call so the enter animation is set up only
                            // once.
                            view.removeOnLayoutChangeListener(this)
                            val startValue = when (enter) {
                                EnterAnimation.SLIDE_FROM_BOTTOM -> holder.getDialogView().height.toFloat()
                                EnterAnimation.SLIDE_FROM_TOP -> -holder.getDialogView().height.toFloat()
                                else -> 0f
                            }
                            animation.interpolator = DecelerateInterpolator()
                            animation.duration = ANIMATION_DURATION
                            animation.setFloatValues(0f, 1f)
                            animation.addListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    screenController?.notifyLayoutChanged(
                                        dialogView.id,
                                        dialogView.height
                                    )
                                }

                                override fun onAnimationEnd(animation: Animator) {}

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            animation.addListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {}
                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            animation.addUpdateListener { anim ->
                                val value = anim.animatedValue as Float
                                val progress = anim.animatedFraction
                                holder.getDialogView().translationY = (1f - value) * startValue
                                holder.getDialogView().alpha = progress
                                holder.getShadeView().alpha = progress
                            }
                            animation.play()
                        }
                    })
                }
            }
            animation
        }
        // Incorporate the changes
        rootLayout.visibility = View.VISIBLE
        mainContentContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        mainContentContainer.descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS // Prevent the underlying screen from having focus

        // Store the animation type for the exit
        exitAnimation = dialogData.exitAnimation
    }

    private fun focusDialog() {
        // move focus to dialog
        if (MembersSdk.isVoiceAssistantEnabled()) {
            // Use this section when VoiceAssistant is enabled
            val container = innerContainer
            // An empty container gets no focus and no announcement.
            if (container.childCount > 0) {
                val firstChild = container.getChildAt(0)

                // The first child is made focusable so it can take focus even when it was not
                // focusable before.
                firstChild.isFocusable = true
                firstChild.isFocusableInTouchMode = true

                // Request focus on the first child
                firstChild.requestFocus()
                firstChild.requestFocusFromTouch()

                // Announce the focus change
                firstChild.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        } else {
            innerContainer.requestFocus()
        }
    }

    /**
     * Schedules auto-dismiss for the current screen if the dialog has a delay set.
     */
    private fun scheduleAutoDismiss(dialogData: ScreenDialog) {
        // Clears any earlier timer first so a dialog shown after another is not closed by the old
        // delay.
        rootLayout.removeCallbacks(hideRunnable)
        val delayTime = DialogUtils.autoDismissDelay(dialogData)
        // A null delay means the dialog stays until closed by hand or by touch.
        if (delayTime != null) {
            rootLayout.postDelayed(hideRunnable, delayTime)
        }
    }

    private fun setTopMargin(topMargin: Int) {
        val scrollView = getScrollView()
        val params = scrollView.layoutParams
        // Only margin-capable layout params are changed; any other kind leaves the margin as it
        // is.
        if (params is ViewGroup.MarginLayoutParams) {
            params.topMargin = topMargin
        }
    }

    /**
     * Applies layout style based on dialogData's layout background style.
     */
    private fun applyLayoutStyle(dialogData: ScreenDialog) {
        // Set default top margin
        setTopMargin(DensityUtils.dpToPx(DIALOG_TOP_MARGIN_DP))

        // We might want to set the top margin based on the screen style
        when (dialogData.layout?.backgroundStyle) {
            // These two styles place the panel flush with the top.
            BackgroundStyle.DIALOG_STICKERSHEET -> {
                setTopMargin(0)
            }

            BackgroundStyle.DIALOG_BASE_V1 -> {
                setTopMargin(0)
            }

            else -> {}
        }
    }

    /**
     * Find and bind the fields to the container
     */
    private fun bindFields(dialogData: ScreenDialog) {
        dialogBinder.bind(dialogData)
    }

    private fun getScrollView(): ScrollView {
        return dialogView.findViewById<ScrollView>(R.id.scrollView)!!
    }
}
