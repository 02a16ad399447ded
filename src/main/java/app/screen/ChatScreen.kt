package app.screen

import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ChatInputView
import util.getScreenValue
import util.hideKeyboard

internal open class ChatScreen : BaseScreen() {

    var bubbleType: String = "chatBubble"
    val fieldData: FormField? = null

    protected lateinit var chatPrompt: ChatInputView

    /**
     * Uses the screen's chat_prompt_hint when present, otherwise the localized default hint.
     */
    protected open fun addChatPrompt() {
        val hintVal = screen.getScreenValue("chat_prompt_hint")?.toString()
            ?: GardafenSdk.localize("Type something")
        chatPrompt = ChatInputView(
            context = activity,
            hint = hintVal,
            formScreen = this
        )
        container.addView(chatPrompt)
        // Submissions are routed through onPromptSubmitted so subclasses can override the
        // handling.
        chatPrompt.setOnSubmitListener { prompt ->
            this@ChatScreen.onPromptSubmitted(prompt)
        }
    }

    /**
     * chatPrompt is lateinit and assigned only here, so calling onPromptSubmitted or
     * focusViewDelayed before attach throws.
     */
    override fun onScreenAttached(screen: Screen) {
        super.onScreenAttached(screen)
        addChatPrompt()
    }

    /**
     * Hides the keyboard, lets the subclass handle the prompt, redraws, then moves accessibility
     * focus back to the input.
     */
    protected open fun onPromptSubmitted(prompt: String) {
        hideKeyboard(activity)
        onPromptReceived(prompt)
        refreshViews()
        focusViewDelayed(chatPrompt.getEditText())
    }

    // Hook for subclasses that handle the submitted prompt
    protected open fun onPromptReceived(prompt: String) {

    }

    open fun scrollToEnd() {
        // Posting defers the scroll until after pending layout, so it reaches the newly added
        // content.
        activity.mainView.post {
            scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * The 300 ms delay lets the refresh settle before the accessibility focus event is sent.
     */
    protected fun focusViewDelayed(view: View) {
        handler.postDelayed(
            {
                requestAccessibilityFocus(view)
            },
            300L
        )
    }

    private fun requestAccessibilityFocus(view: View) {
        // Skips sending the event when the view already holds accessibility focus, so it is not
        // announced twice.
        if (!view.isAccessibilityFocused) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }
}
