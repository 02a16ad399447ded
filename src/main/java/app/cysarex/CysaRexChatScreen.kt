/*
 * Runs a chat room screen on top of MessageRoomScreen, adding a live-agent flow and
 * assistant-specific handling of server replies. A LiveAgentStatusController, built in
 * onScreenAttached, holds the live-agent state. Its callback starts or stops the websocket
 * refresh, and its status decides whether the attachment button shows, how replies are handled,
 * and whether back or load opens a close dialog. onRequestSuccess either dispatches a pending
 * fulfillment action, resends right-aligned text as a new assistant prompt, or inserts a system
 * service message. Each inserted message is checked for a closed session and for header fields,
 * and leaving the screen posts a close-session URL action.
 */
package app.cysarex

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import app.accessibility.AccessibilityHelper
import app.attachment.AccessibilityConfig
import app.attachment.ActionParser
import app.attachment.AppUtils
import app.attachment.FieldLabels
import app.attachment.TdLog
import display.DensityUtils
import app.event.AppEvent
import app.event.EventSource
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import res.DimenRes
import app.screens.MessageRoomScreen
import app.theme.ColorName
import app.util.ChatScreenChecks
import app.util.Strings
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiError
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.chat.ChatFieldHost
import com.gardafen.members.sdk.views.chat.ChatMessageFieldView
import org.json.JSONObject

class CysaRexChatScreen : MessageRoomScreen() {

    companion object {
        // Announces the view as disabled, followed by the given hint.
        private fun setDisabledAccessibility(
            hint: String,
            view: View,
        ) {
            ViewCompat.setAccessibilityDelegate(
                view,
                object : AccessibilityHelper<View>(
                    view,
                    AccessibilityConfig.current(),
                    { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground },
                ) {
                    // Joins the view's current description, the localized "Disabled" word and the
                    // hint. For example, a description "Send" and the hint "Chat completed" give
                    // "Send <Disabled>. Chat completed".
                    override fun buildContentDescription(): String {
                        val disabled = localize("Disabled")
                        val current = view.contentDescription
                        return "$current $disabled. $hint"
                    }
                },
            )
        }
    }

    /**
     * Created anew on every onScreenAttached, including the one run by replaceScreen. Any override
     * that reads it before the first attach throws, because the property is lateinit.
     */
    private lateinit var liveAgentHandler: LiveAgentStatusController
    /**
     * Holds a fulfillment action until the next request finishes. Both the success path and the
     * error path dispatch it through handleAction and then clear it, so it runs once either way.
     */
    private var pendingAction: FieldAction? = null
    /**
     * Starts false and is only reported by usesFooter in this class.
     */
    private var inputLocked = false

    /**
     * Copies the base parameters into a new mutable map before adding the flag, so the map that
     * super returns is not changed.
     */
    override fun buildRequestParams(): Map<String, Any> =
        super.buildRequestParams().toMutableMap().apply {
            put("from_health_assistant", true)
        }

    override fun usesFooter(): Boolean =
        inputLocked

    /**
     * The controller is built before super.onScreenAttached. This way overrides that read
     * liveAgentHandler, such as startWebsocketRefresh and insertMessage, find it set if the base
     * class calls them during attach.
     */
    override fun onScreenAttached(screen: Screen) {
        val activity = mainAct
        liveAgentHandler = LiveAgentStatusController(activity, ::onLiveAgentStatusChanged)
        super.onScreenAttached(screen)
        // The live-agent status is read from the screen first. Then the room id is applied, and
        // only then do the chat controls reflect that status.
        liveAgentHandler.updateFromScreen(screen)
        applyCreateMessageParams(screen)
        val prompt = chatPrompt
        updateChatControls()
        prompt.setEditTextBackgroundColor(Color.WHITE)
    }

    /**
     * On each entry the last child's actions are re-enabled and the navigation header is restyled,
     * since replaceScreen also re-enters through here.
     */
    override fun onEnter(activityType: AppEvent, hashMap: HashMap<EventSource, Any>?) {
        super.onEnter(activityType, hashMap)
        resetLastBubble()
        styleHeader()
    }

    /**
     * Posts the close-session URL action with the current room id, then stops the refresh.
     */
    override fun onLeave() {
        super.onLeave()
        closeChatSession()
        stopWebsocketRefresh()
    }

    /**
     * The refresh is only started while a live agent is requested. Otherwise the call does
     * nothing, and onLiveAgentStatusChanged starts it later.
     */
    override fun startWebsocketRefresh() {
        if (liveAgentHandler.isRequested) {
            super.startWebsocketRefresh()
        }
    }

    /**
     * Cases are checked in a fixed order: a pending fulfillment action first, then a right-aligned
     * reply, then a system service message. For example, params containing "TDFieldOptionRight"
     * with no live agent requested disables the last bubble's flagged actions and sends the reply
     * text again as a new prompt.
     */
    override fun onRequestSuccess(apiResponse: ApiResponse?) {
        super.onRequestSuccess(apiResponse)
        val json = apiResponse?.json ?: return
        val params = json.optString("params")
        val rightAligned = params.contains("TDFieldOptionRight")
        val type = json.optString("type")
        val fieldAction = pendingAction
        if (fieldAction != null) {
            handleAction(fieldAction)
            pendingAction = null
            return
        }
        if (rightAligned && !liveAgentHandler.isRequested) {
            dismissLastBubble()
            sendCysaRexMessage(json.optString("text"))
            return
        }
        // The service message is parsed into a bubble, and its field_data is passed to the
        // controller before the bubble is inserted. With a live agent requested, every bubble is
        // limited to link-type actions. Otherwise only the bubble before the last loses its
        // flagged actions.
        if (type == "systemServiceMessage") {
            val bubble = ActionParser.parseField(json, null, false, null, null)
            handleFieldData(bubble.data)
            insertUniqueMessage(bubble, -1)
            scrollToEnd()
            if (liveAgentHandler.isRequested) {
                applyBubbleLinkOptions()
            } else {
                dismissLastBubble()
            }
        }
    }

    /**
     * Still dispatches a pending fulfillment action, so the recommendation URL action runs even
     * when the request failed.
     */
    override fun onRequestError(apiError: ApiError?) {
        super.onRequestError(apiError)

        val p = pendingAction
        if (p != null) {
            handleAction(p)
            pendingAction = null
        }
    }

    /**
     * While a close dialog is pending, back shows that dialog instead of navigating. The runnable
     * only runs after the dialog's end action.
     */
    override fun onBackRequested(runnable: Runnable?) {
        if (liveAgentHandler.isCloseDialogPending) {
            startLiveAgentChat(runnable)
        } else {
            super.onBackRequested(runnable)
        }
    }

    /**
     * After every insert the controller is updated from the message data. The session-closed flag
     * and the title/subtitle are then read from the message's JSON, and the attachment button is
     * refreshed for the new status.
     */
    override fun insertMessage(message: FormField, n: Int) {
        super.insertMessage(message, n)
        val hashData = message.data
        liveAgentHandler.updateFromHashData(hashData)
        handleSessionClosed(FieldLabels.jsonData(message))
        applyHeaderFromJson(FieldLabels.jsonData(message))
        updateChatControls()
    }

    /**
     * Uses the message's own image when it is non-blank, and falls back to the base avatar
     * otherwise.
     */
    override fun configureBubbleAvatar(bubble: ChatFieldHost) {
        val image = bubble.getViewField().image
        if (!image.isNullOrBlank()) {
            bubble.setAvatarImage(image)
        } else {
            super.configureBubbleAvatar(bubble)
        }
    }

    /**
     * Actions whose data has a "fulfillment" key are stored as pending and answered with a
     * recommendation URL action. The stored action is handled when that request completes.
     */
    override fun handleBubbleAction(action: FieldAction, messagingBubbleText: ChatMessageFieldView) {
        val data = action.data
        if (data != null && data.has("fulfillment")) {
            pendingAction = action
            sendFulfillmentAction(data)
        } else {
            super.handleBubbleAction(action, messagingBubbleText)
        }
    }

    /**
     * screenData is set at once, but the rebuild only runs after the fade-out ends. It clears both
     * containers and the messages and stops the refresh. It then reattaches, which builds a new
     * controller, resets the initial-fetch flag and re-enters. Finally it fades in and sets the
     * title.
     */
    fun replaceScreen(screen: Screen) {
        screenData = screen
        fadeOutThen {
            screenItemsContainer.removeAllViews()
            footerItemsContainer.removeAllViews()
            stopWebsocketRefresh()
            clearMessages()
            onScreenAttached(screen)
            setInitialFetchDone(false)
            onEnter(AppEvent.OTHER, null)
            fadeIn()
            navigationController.progressBarTitle.setText(screen.title)
            removeSubtitle()
        }
    }

    /**
     * A blocking screen takes priority over a pending close dialog, and both take priority over
     * the normal load.
     */
    override fun runAfterLoad(runnable: Runnable?) {
        if (ChatScreenChecks.isBlocking(screenData)) {
            showBlockingView()
        } else if (liveAgentHandler.isCloseDialogPending) {
            startLiveAgentChat(runnable)
        } else {
            super.runAfterLoad(runnable)
        }
    }

    /**
     * resetRequest runs before the base class handles the submitted prompt.
     */
    override fun onPromptSubmitted(prompt: String?) {
        resetRequest()
        super.onPromptSubmitted(prompt)
    }

    override fun shouldShowAutoResponse(lastBubble: ChatFieldHost?): Boolean =
        false

    /**
     * Only disables the bubble's flagged actions and does not call the base implementation.
     */
    override fun markBubbleRead(bubble: ChatMessageFieldView) {
        bubble.disableFlaggedActions()
    }

    override fun shouldHideNavigation(activityType: AppEvent): Boolean =
        super.shouldHideNavigation(activityType) ||
            activityType === AppEvent.MODAL_PRESENTED

    /**
     * Called by the controller whenever the live-agent status changes.
     */
    private fun onLiveAgentStatusChanged() {
        if (liveAgentHandler.isRequested) {
            startWebsocketRefresh()
        } else {
            stopWebsocketRefresh()
        }
    }

    /**
     * The attachment button shows only in the IS_ACTIVE status and is hidden in every other
     * status.
     */
    private fun updateChatControls() {
        if (liveAgentHandler.status === LiveAgentStatusController.LiveAgentStatus.IS_ACTIVE) {
            chatPrompt.showAttachment()
        } else {
            chatPrompt.hideAttachment()
        }
    }

    /**
     * Only a JSONObject under "field_data" is forwarded. Missing or other-typed values are
     * ignored.
     */
    private fun handleFieldData(fieldData: HashMap<String, Any?>) {
        val o = fieldData["field_data"] as? JSONObject
        if (o != null) {
            liveAgentHandler.updateFromData(o)
        }
    }

    private fun startLiveAgentChat(onEndAction: Runnable?) {
        // If the value is a JSONObject, the registry's String deserializer is looked up. A missing
        // one throws inside runCatching, is logged and yields null, and the fallback cast of a
        // JSONObject to String is also null, so the dialog then gets no tint. A plain string value
        // is used directly.
        val value = AppUtils.screenValue(screenData, "tint_color")
        val tintColor: String? = if (value is JSONObject) {
            val registry = JsonDeserializerRegistry
            runCatching {
                registry.jsonDeserializableMap[String::class] as JsonDeserializer<*>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}. " +
                            "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                    )
            }.onFailure { TdLog.logError(registry, it.message) }
                .getOrNull()?.fromJsonOrNull(value) as String? ?: (value as? String)
        } else {
            value as? String
        }
        // The dialog's end callback dismisses the alert and re-allows back navigation before
        // running the caller's action.
        liveAgentHandler.showCloseDialog(tintColor) { _ ->
            mainAct.dismissAlert(true)
            mainAct.setBackNavigationAllowed(true)
            onEndAction?.run()
        }
    }

    /**
     * Builds a "url" action whose value is the screen's log_recommendation_url, resolved as in
     * startLiveAgentChat, and whose data is the fulfillment payload.
     */
    private fun sendFulfillmentAction(jsonObject: JSONObject) {
        val fieldAction = FieldAction().apply {
            type = "url"
            val o = AppUtils.screenValue(screenData, "log_recommendation_url")
            value = if (o is JSONObject) {
                val registry = JsonDeserializerRegistry
                runCatching {
                    registry.jsonDeserializableMap[String::class] as JsonDeserializer<*>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure { TdLog.logError(registry, it.message) }
                    .getOrNull()?.fromJsonOrNull(o) as String? ?: (o as? String)
            } else {
                o as? String
            }
            data = jsonObject
        }
        handleAction(fieldAction)
    }

    /**
     * Adds the assistant flag to the current request's params, shows the text as a prompt, and
     * then submits.
     */
    private fun sendCysaRexMessage(text: String?) {
        if (text == null) {
            return
        } else {
            val requestParams = urlRequest.params
            requestParams.put("from_health_assistant", true)
            onPromptReceived(text)
            submitRequest()
        }
    }

    private fun dismissLastBubble() {
        findLastBubble()?.let { markBubbleRead(it) }
    }

    /**
     * A closed session disables input and limits all bubbles to link actions. It then re-enables
     * every action on the last bubble so that its options stay usable.
     */
    private fun handleSessionClosed(json: JSONObject?) {
        if (json != null && json.optBoolean("chatSessionIsClosed")) {
            disableMessaging()
            applyBubbleLinkOptions()
            (getMessageBubbles().lastOrNull() as? ChatMessageFieldView)?.enableAllActions()
        }
    }

    /**
     * The send button and, if present, the attachment button both get a delegate that announces
     * them as disabled with the "Chat completed" hint.
     */
    private fun disableMessaging() {
        val hint = Strings.localize("Chat completed")
        val prompt = chatPrompt
        prompt.disable()
        prompt.setHint(hint)
        val sendButton = prompt.getMessagingSendButton()
        setDisabledAccessibility(hint, sendButton)
        prompt.getAttachmentButton()?.let {
            setDisabledAccessibility(hint, it)
            Unit
        }
    }

    /**
     * Each ChatMessageFieldView keeps only webview, openUrl and call actions, and non-chat views
     * are skipped.
     */
    private fun applyBubbleLinkOptions() {
        val actions = arrayOf("webview", "openUrl", "call")
        val bubbles = getMessageBubbles()
        bubbles.filterIsInstance<ChatMessageFieldView>()
            .forEach {
                it.disableActionsNotIn(actions)
            }
    }

    /**
     * The header is set only when both "title" and "subtitle" are present. A JSON with just one of
     * them leaves the header unchanged.
     */
    private fun applyHeaderFromJson(json: JSONObject?) {
        json?.takeIf { it.has("title") }?.takeIf { json.has("subtitle") }?.let {
            val title = json.optString("title", "")
            val subtitle = json.optString("subtitle", "")
            setHeader(title, subtitle)
            Unit
        }
    }

    /**
     * Posts a "url" action to close_chat_session_url, resolved as in startLiveAgentChat, carrying
     * the current message_room_id.
     */
    private fun closeChatSession() {
        val fieldAction = FieldAction().apply {
            type = "url"
            val o = AppUtils.screenValue(screenData, "close_chat_session_url")
            value = if (o is JSONObject) {
                val registry = JsonDeserializerRegistry
                runCatching {
                    registry.jsonDeserializableMap[String::class] as JsonDeserializer<*>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure { TdLog.logError(registry, it.message) }
                    .getOrNull()?.fromJsonOrNull(o) as String? ?: (o as? String)
            } else {
                o as? String
            }
            data = JSONObject().apply {
                put("message_room_id", getRoomId())
            }
        }
        handleAction(fieldAction)
    }

    private fun applyCreateMessageParams(screen: Screen) {
        val fields = AppUtils.screenValue(screen, "create_message_params")
        // Here the fallback casts to JSONObject, so a JSONObject value still works without a
        // registered deserializer.
        val receivedTime = if (fields is JSONObject) {
            val registry = JsonDeserializerRegistry
            runCatching {
                registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<*>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                    )
            }.onFailure { TdLog.logError(registry, it.message) }
                .getOrNull()?.fromJsonOrNull(fields) as JSONObject? ?: (fields as? JSONObject)
        } else {
            fields as? JSONObject
        }
        // optInt gives 0 when message_room_id is missing, and a missing or non-object setting
        // passes null.
        setRoomId(receivedTime?.optInt("message_room_id"))
    }

    private fun resetLastBubble() {
        // Takes the actual last child, unlike findLastBubble, which takes the second-to-last.
        val view = screenItemsContainer.children.lastOrNull() as? ChatMessageFieldView

        view?.let { it.enableAllActions() }
    }

    private fun styleHeader() {
        styleCloseButton()
        styleTitleView()
    }

    /**
     * Colors the close button, gives it a localized description, sets a 2 dp end margin and
     * centers it vertically. Layout params that are not RelativeLayout params are reassigned
     * unchanged.
     */
    private fun styleCloseButton() = navigationController.apply {
        val navRightButton = getNavRightButton()
        navRightButton.setButtonColor(IconColorProvider.colorFor(ColorName.ARROW))
        navRightButton.contentDescription = Strings.localize("Close Health Assistant")
        navRightButton.layoutParams = (navRightButton.layoutParams as? RelativeLayout.LayoutParams)
            ?.apply {
                setMarginEnd(DensityUtils.dpToPx(2))
                addRule(RelativeLayout.CENTER_VERTICAL)
            } ?: navRightButton.layoutParams
    }

    /**
     * Both horizontal margins come from one dimension resource, and the top margin is cleared
     * before the title is centered vertically.
     */
    private fun styleTitleView() = navigationController.apply {
        val titleViewSize = activity.resources
            .getDimensionPixelSize(DimenRes.titleHorizontalMargin)

        titleView.apply {
            setAllCaps(false)
            setLayoutParams(
                (layoutParams as? RelativeLayout.LayoutParams)
                    ?.apply {
                        setMarginStart(titleViewSize)
                        setMarginEnd(titleViewSize)
                        topMargin = 0
                        // The 12 dp bottom margin is converted to pixels for the device density.
                        bottomMargin = DensityUtils.dpToPx(12)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    } ?: getLayoutParams()
            )
        }
    }

    private fun findLastBubble(): ChatMessageFieldView? {
        // Reads the child at count minus 2, so five children give index 3. With fewer than two
        // children the index is out of range, getChildAt returns null, and so does this method.
        val item = screenItemsContainer.getChildAt(screenItemsContainer.getChildCount() - 2)
        return item as? ChatMessageFieldView
    }

    /**
     * The runnable runs from withEndAction, only after the fade to zero alpha finishes, using the
     * animator's default duration.
     */
    private fun fadeOutThen(runnable: Runnable) {
        screenItemsContainer.animate()
            .alpha(0f)
            .withEndAction(runnable)
            .start()
    }

    /**
     * Restores full opacity over 300 ms after replaceScreen has rebuilt the content.
     */
    private fun fadeIn() {
        screenItemsContainer.animate()
            .alpha(1f)
            .setDuration(300L)
            .start()
    }
}
