package app.screen

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.AppUtils
import app.colors.ColorManager
import app.colors.DefaultColorManagerFactory
import app.theme.AvatarPalette
import com.gardafen.members.sdk.api.ApiRequest
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.views.ScreenScrollView
import palette.PaletteManager
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiError
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ChatInputView
import util.getScreenValue
import util.hideKeyboard

open class ChatScreen : BaseScreen() {

    var bubbleType: String = "chatBubble"
    val fieldData: FormField? = null

    protected lateinit var chatPrompt: ChatInputView

    /** The type given to fields the chat screen makes itself (the member's own bubbles). */
    var fieldType: String = bubbleType

    /** The chat input at the bottom; the same view as [chatPrompt]. */
    val inputView: ChatInputView
        get() = chatPrompt

    /** The layout that holds the message views. */
    val screenItemsContainer: LinearLayout
        get() = contentLayout

    /** The layout under the messages that holds the footer fields. */
    val footerItemsContainer: LinearLayout
        get() = footerLayout

    /** The scroll view around the messages. */
    val rootScrollView: ScreenScrollView
        get() = scrollView

    /** The screen's title view, if it has one. */
    val titleLabel: TextView?
        get() = titleView

    /** The palette named by the screen's "paletteId" (the default palette when none). */
    protected val chatPalette: AvatarPalette
        get() = PaletteManager.getPalette(AppUtils.getScreenValue(this.screen, "paletteId") as? String)

    /** Colors of the input and the message area. */
    val messageColors: ColorManager by lazy { createMessageColors(chatPalette) }

    /** Colors of the bar: title, arrows, background. */
    val accentColors: ColorManager by lazy { createAccentColors(chatPalette) }

    /** Colors of the send button, the scroll button and active controls. */
    val fastScrollColors: ColorManager by lazy { createFastScrollColors(chatPalette) }

    protected open fun createMessageColors(palette: AvatarPalette): ColorManager =
        DefaultColorManagerFactory.createDefaultColorManager(activity, palette)

    protected open fun createAccentColors(palette: AvatarPalette): ColorManager =
        DefaultColorManagerFactory.createDefaultColorManager(activity, palette)

    protected open fun createFastScrollColors(palette: AvatarPalette): ColorManager =
        DefaultColorManagerFactory.createDefaultColorManager(activity, palette)

    init {
        // The chat's own parameters (message body, attachment id ...) collect here until sent.
        urlRequest = ApiRequest()
    }

    /** Sends the screen's url action; the request carries the parameters collected in urlRequest. */
    protected open fun submitRequest() {
        val action = screenData?.action ?: return
        performAction(action, null, true)
    }

    override fun fillRequest(request: ApiRequest?) {
        super.fillRequest(request)
        val collected = urlRequest ?: return
        if (request != null && request !== collected) {
            request.params.putAll(collected.params)
        }
    }

    /** Removes the view of the field with this name from the screen. */
    fun dismissField(name: String?) {
        val view = fieldViews.remove(name) ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /** Whether a back press may close the chat. */
    protected open fun shouldCloseOnBack(): Boolean = true

    /** A back press; true when the chat handled it itself. */
    open fun onBackPressed(): Boolean = !shouldCloseOnBack()

    /** Whether the chat shows its footer fields in place of the input. */
    protected open fun usesFooter(): Boolean = false

    /** A back request: runs the continuation (the back navigation) unless a subclass asks first. */
    open fun onBackRequested(runnable: Runnable?) {
        runnable?.run()
    }

    /** The view that gets accessibility focus when the chat appears. */
    open fun getAccessibilityFocusView(): View? = titleView

    /** True for screens that show a chat conversation. */
    open fun isChatScreen(): Boolean = true

    /** The answer of the chat's url action arrived (after the base handled it). */
    protected open fun onRequestSuccess(json: ApiResponse?) {
    }

    /** The chat left the stack. */
    protected open fun onDetach() {
    }

    /** Another screen now covers the chat. */
    protected open fun onHide() {
    }

    /** The chat shows again after a modal over it closed. */
    protected open fun onRestore() {
    }

    override fun onApiResponse(response: ApiResponse?) {
        super.onApiResponse(response)
        onRequestSuccess(response)
    }

    override fun onRemoved() {
        super.onRemoved()
        onDetach()
    }

    override fun onCoveredByPush() {
        super.onCoveredByPush()
        onHide()
    }

    override fun onReturnFromModal() {
        super.onReturnFromModal()
        onRestore()
    }

    /**
     * Uses the screen's chat_prompt_hint when present, otherwise the localized default hint.
     */
    protected open fun addChatPrompt() {
        val hintVal = screen.getScreenValue("chat_prompt_hint")?.toString()
            ?: GardafenSdk.localize("Type something")
        chatPrompt = ChatInputView(
            activity,
            hintVal,
            this
        )
        container.addView(chatPrompt)
        // Submissions are routed through onPromptSubmitted so subclasses can override the
        // handling.
        chatPrompt.setOnSubmitListener { prompt: String? ->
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

    /** Drawing the fields empties the screen's containers: the chat input goes back, into the footer under the messages. */
    override fun loadFields(s: Screen) {
        super.loadFields(s)
        if (::chatPrompt.isInitialized && chatPrompt.parent == null) footerLayout?.addView(chatPrompt)
    }

    /**
     * Hides the keyboard, lets the subclass handle the prompt, redraws, then moves accessibility
     * focus back to the input.
     */
    protected open fun onPromptSubmitted(prompt: String?) {
        hideKeyboard(activity)
        onPromptReceived(prompt)
        submitRequest()
        refreshViews()
        focusViewDelayed(chatPrompt.getEditText())
    }

    // Hook for subclasses that handle the submitted prompt
    protected open fun onPromptReceived(prompt: String?) {

    }

    /** Before the chat is left: runs the continuation at once unless a subclass asks first. */
    open fun onBeforeExit(continuation: Runnable) {
        continuation.run()
    }

    /** Before the chat navigates elsewhere: runs the continuation at once unless a subclass asks first. */
    open fun onBeforeNavigate(continuation: Runnable) {
        continuation.run()
    }

    /** Hook for subclasses that wait for a reply for the action's number of seconds. */
    protected open fun onTimeoutValue(action: FieldAction) {
    }

    /** Hook for subclasses that clean up after a failed request's error was dismissed. */
    open fun onEventDismissed(error: ApiError?) {
    }

    /** MicButton's report that no microphone can be used: the prompt stays in text entry. */
    open fun onMicrophoneUnavailable() {
        chatPrompt.requestFocus()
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
