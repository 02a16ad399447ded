/*
 * Runs a chat room screen. When attached, it reads the room's participants, configuration,
 * disclaimer and follow-up flag from screen data, then renders message bubbles into
 * screenItemsContainer. It tracks those bubbles in messageBubbles, the ordered list used to match
 * messages by id, place the auto-response bubble and build request parameters. Messages arrive
 * three ways, all through insertUniqueMessage: responses in onRequestSuccess, older pages
 * requested by MessagePaginator through onPageReady, and decrypted realtime payloads handled by
 * ResponseHandler. Lifecycle callbacks attach and detach layout listeners, the realtime listener
 * and the shared navigation bar's subtitle and icon sizing, while three ColorManager subclasses
 * supply the input, accent and scroll-button colors.
 */
package app.screens

import app.accessibility.TextButtonDelegate
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.iterator
import chat.ChatAction
import chat.ChatMessage
import chat.ChatParticipant
import chat.MessageRoomConfig
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiError
import com.gardafen.members.sdk.api.ApiRequest
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ChatInputView
import com.gardafen.members.sdk.views.LabelView
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.AvatarMessageView
import com.gardafen.members.sdk.views.chat.BaseChatFieldView
import com.gardafen.members.sdk.views.chat.ChatMessageFieldView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.SendButton
import app.screen.BaseScreen
import app.screen.ChatScreen
import app.screen.NavigationController
import display.DensityUtils
import app.attachment.ActionParser
import app.attachment.AppFonts
import app.attachment.AppUtils
import app.attachment.AttachmentPicker
import app.attachment.AttachmentDialog
import app.attachment.ColorUtils
import app.attachment.FieldLabels
import app.attachment.JsonUtil
import app.attachment.isKeyboardVisible
import app.attachment.TdLog
import app.event.AppEvent
import app.event.EventSource
import org.json.JSONArray
import org.json.JSONObject
import pagination.MessagePaginator
import pagination.PaginationHelper
import pagination2.PaginationListener
import app.pubnub.BasePubNubListener
import app.pubnub.EncryptedMessageListener
import app.pubnub.MessageDecryptor
import app.pubnub.PubNubManager
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import res.IdRes
import serialization.JsonDeserializable
import app.json.JsonDeserializerRegistry
import state.DefaultStateHandlers
import state.StateHandlers
import app.theme.AvatarPalette
import app.theme.ColorName
import events.ScreenEvent
import app.util.ChatScreenChecks
import util.ScreenUtils
import app.util.Strings
import util.findFirstImportantView
import util.restoreImportanceTag
import app.util.setAccessibilityBlock
import util.setImportantNo
import util.setImportantYes
import java.util.Stack

/**
 * Acts as the AttachmentDialog callback, where onResult sends the picked file, and as the
 * PaginationListener, where onPageReady turns a page request into a fetch_pagination_action
 * request.
 */
open class MessageRoomScreen : ChatScreen(), AttachmentDialog.ResultCallback,
    PaginationListener<JSONObject> {
    /**
     * Taken from screen data on attach and replaced by each response's data.configuration. When it
     * is null, createPickerOptions uses options with every flag true and no file-type list.
     */
    private var configuration: MessageRoomConfig? = null
    /**
     * Created once by addScrollButton on the first onEnter. Until then the scroll listener, the
     * animation and the margin updates find null and do nothing.
     */
    private var scrollToBottomButton: TDImageButton? = null
    /**
     * The disclaimer bubble currently at the end of the list. Non-null means it is shown;
     * removeAutoResponse dismisses it before any new message is inserted, so it always trails the
     * latest message.
     */
    private var autoResponseField: FormField? = null
    /**
     * Compared in addAutoResponseDisclaimer, so identical disclaimer text arriving again does not
     * rebuild the bubble.
     */
    private var autoResponseDisclaimer: String? = null
    /**
     * When true, back and the bar's back button call popToRoot instead of leaving this screen
     * alone.
     */
    private var isFollowUp: Boolean = false
    /**
     * Guards scrollToFirstUnread so the unread divider is inserted at most once per screen
     * instance.
     */
    private var unreadMarked = false
    /**
     * Lives inside the shared navigation progress bar, not in this screen's views. resetNavigation
     * nulls it so the next ensureSubtitle looks it up by id or creates it.
     */
    private var subtitleView: TDTextView? = null
    /**
     * Non-null means a listener is registered with PubNubManager; startWebsocketRefresh checks
     * this so it never registers a second one.
     */
    private var refreshHandler: BasePubNubListener? = null
    /**
     * Created together with the scroll button. onEnter registers it on the footer container, and
     * onLeave and onHide remove it.
     */
    private var bottomMarginListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * lateinit: assigned in setupGlobalLayoutListener during onScreenAttached, which therefore has
     * to run before onEnter, onLeave or onHide touch it.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Compared with message_room_id in realtime payloads; while it is null, ResponseHandler
     * ignores every payload.
     */
    private var roomId: Int? = null
    /**
     * False until the first onEnter finishes the one-time setup; later entries only restart
     * pagination loading.
     */
    private var initialFetchDone = false
    /**
     * Set after onPageReady sends a page request and cleared by handleMessagesResponse or
     * onRequestError. While it is set, further page requests are ignored, and a success response
     * carrying a messages array is treated as a page.
     */
    private var paginationInFlight = false
    /**
     * Category chosen in setCategory; onPromptReceived attaches it once as message_type_cd and
     * then clears it.
     */
    private var pendingMessageType: String? = null
    /**
     * Stays null when screen data has no pagination object or isPaginationSupported returns false;
     * every use is null-safe.
     */
    private var paginationController: MessagePaginator? = null
    /**
     * Seeded from screen data in readScreenExtras and extended by insertMessage, which adds a
     * participant only when its id is not already present.
     */
    private var participants = mutableListOf<ChatParticipant>()
    private val supportsPagination: Boolean = true
    /**
     * Bubbles in the order they were registered, with lastOrNull taken as the newest message.
     * Message ids here decide whether incoming data is a new message or an update to an existing
     * one.
     */
    private val messageBubbles = mutableListOf<MessagingBubble>()

    /**
     * Palette-based colors, with overrides for the input text, outline, separator and background.
     */
    override fun createMessageColors(palette: AvatarPalette): ColorManager {
        val base = ColorSet.fromField(activity, palette = palette)
        return MessageColorManager(base, activity)
    }

    /**
     * Adds the tint color from screen data, used for the bar arrows.
     */
    override fun createAccentColors(palette: AvatarPalette): ColorManager {
        val base = ColorSet.fromField(activity, palette = palette)
        val color = parseTintColor()
        return AccentColorManager(base, activity, color)
    }

    /**
     * Adds the tint color, used for the send button, the focused input outline and the scroll
     * button.
     */
    override fun createFastScrollColors(palette: AvatarPalette): ColorManager {
        val base = ColorSet.fromField(activity, palette = palette)
        val color = parseTintColor()
        return FastScrollColorManager(base, activity, color)
    }

    // Resolves a screen data value through the deserializer registered for T, falling back to a plain cast.
    private inline fun <reified T : Any> decodeValue(value: Any?): T? {
        // Only JSONObject values go through the registry; strings, booleans and numbers are cast
        // directly below.
        if (value is JSONObject) {
            val registry = JsonDeserializerRegistry
            val deserializer = runCatching {
                registry.deserializers[T::class] as JsonDeserializable<*>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializable::class.simpleName + "] found for class " + T::class +
                            ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                            ".jsonDeserializableMap"
                    )
            }.onFailure { TdLog.error(registry, it.message) }.getOrNull()
            // A registered deserializer's result wins. If it yields null, or none is registered,
            // the raw JSONObject is returned only when T accepts it, as for
            // decodeValue<JSONObject>. A missing registration is logged, not thrown.
            return deserializer?.fromJsonOrNull(value) as T? ?: value as? T
        }
        return value as? T
    }

    /**
     * Reads tint_color from screen data and lets ColorUtils parse it; an absent or non-string
     * value falls back to the fixed constant below.
     */
    private fun parseTintColor(): Int {
        val colorValue = decodeValue<String>(
            AppUtils.getDataValue(
                screenData,
                "tint_color"
            )
        )
        if (colorValue != null) {
            return ColorUtils.parseColor(mainAct, colorValue)
        }
        return 0xFF005C95.toInt()
    }

    /**
     * Finds or creates the subtitle inside the given bar container, then refreshes its text and
     * color on every call. The container's layout params are reset to wrap content only while
     * subtitleView is null, meaning once per subtitle lifetime.
     */
    private fun ensureSubtitle(relativeLayout: ViewGroup) {
        if (subtitleView == null) {
            relativeLayout.layoutParams =
                RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            val subtitleId = IdRes.subtitle
            // A room lower in the stack may have left its subtitle in the shared bar; looking it
            // up by id reuses that view instead of adding a second one.
            var textView = relativeLayout.findViewById<TDTextView>(subtitleId)
            if (textView == null) {
                textView = TDTextView(mainAct, null)
                textView.id = subtitleId
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Placed below the title and centered, with the bubble margin as spacing
                // underneath.
                params.addRule(
                    RelativeLayout.BELOW,
                    IdRes.title
                )
                params.bottomMargin =
                    mainAct.resources.getDimensionPixelSize(
                        DimenRes.bubbleVerticalMargin
                    )
                params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                textView.layoutParams = params
                relativeLayout.addView(textView)
                ViewCompat.setAccessibilityDelegate(
                    textView,
                    TextButtonDelegate(textView)
                )
                // Screen readers move from the bar title to the subtitle.
                textView.setAccessibilityBlock { _, info ->
                    info.setTraversalAfter(navigationController.progressBarTitle)
                }
            }

            subtitleView = textView
        }
        // Runs on every call, so a later ensureSubtitle, such as the one in updateTitleAndLayout,
        // resets the text to the screen's subtitle value. setHeader writes its own text after
        // calling this.
        subtitleView?.let { textView ->
            textView.text = AppUtils.getDataValue(
                screen,
                "subtitle"
            ) as String?
            textView.setTextColor(accentColors.colorFor(ColorName.TEXT))
        }
    }

    /**
     * Fills the outgoing request in order: body, then every key of create_message_params, then a
     * one-shot message_type_cd. Because the screen params are merged after body, they win on a key
     * clash.
     */
    override fun onPromptReceived(str: String?) {
        super.onPromptReceived(str)
        urlRequest.params["body"] = str
        val params = AppUtils.getDataValue(
            screen, "create_message_params"
        )
        if (params is JSONObject) {
            urlRequest.params.putAll(JsonUtil.toMap(params))
        }
        // Cleared here so the category applies to exactly one message.
        if (pendingMessageType != null) {
            urlRequest.params["message_type_cd"] = pendingMessageType
            pendingMessageType = null
        }
    }

    override fun createStateHandlers(): StateHandlers {
        // Passed as a lambda rather than a finished set, so the views are gathered whenever
        // DefaultStateHandlers invokes it and include bubbles and labels added later. The set
        // covers action buttons of ChatMessageFieldView bubbles, all field labels, the root view
        // and the bar.
        val allViews =
            {
                val bubbleViews =
                    getMessageBubbles()
                        .mapNotNull { it as? ChatMessageFieldView }
                val actionViews =
                    bubbleViews.flatMap { it.actionButtonsList }
                val labelViews =
                    screenData.fields.flatMap { field ->
                        FieldLabels.collectLabels(field)
                    }
                (actionViews +
                    labelViews +
                    rootView +
                    navigationController.progressBar).toSet()
            }

        return DefaultStateHandlers(
            allViews,
            createDefaultStateHandlersProvider()
        )
    }

    /**
     * Overrides the header text. ensureSubtitle runs first so the subtitle view exists before its
     * text is set.
     */
    protected fun setHeader(title: String, subtitle: String) {
        ensureSubtitle(
            navigationController.progressBar
        )
        navigationController.progressBarTitle.text = title
        subtitleView?.text = subtitle
    }

    /**
     * Styles the input after the base class has created it, with colors from the message and
     * fast-scroll managers, and wires attachments and the send button.
     */
    override fun addChatPrompt() {
        super.addChatPrompt()
        inputView.let { chatInputView ->
            val isHidden =
                decodeValue<Boolean>(AppUtils.getDataValue(screenData, "is_input_hidden"))
                    ?: (chatInputView.visibility == View.GONE)
            chatInputView.visibility =
                if (!isHidden) View.VISIBLE else View.GONE
            chatInputView.setEditTextTextColor(messageColors.colorFor(ColorName.TEXT_INPUT))
            chatInputView.setEditTextStrokeColor(messageColors.colorFor(ColorName.TEXT_INPUT_OUTLINE))
            chatInputView.setEditTextBackgroundColor(messageColors.colorFor(ColorName.BACKGROUND))
            chatInputView.setSeparatorBackgroundColor(messageColors.colorFor(ColorName.SEPARATOR))
            chatInputView.setEditTextStrokeFocusedColor(fastScrollColors.colorFor(ColorName.ACTIVE))
            val submitDrawable =
                    ResourcesCompat.getDrawable(
                        chatInputView.resources,
                        DrawableRes.sendIcon,
                        null
                    )
            // The send icon takes the ACTIVE color while enabled and the DISABLED color otherwise.
            val colors =
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(-android.R.attr.state_enabled)
                    ),
                    intArrayOf(
                        fastScrollColors.colorFor(ColorName.ACTIVE),
                        fastScrollColors.colorFor(
                            ColorName.DISABLED
                        )
                    )
                )
            submitDrawable?.setTintList(colors)
            // Picked photos open the photo modal and picker errors go to onFileError. The options
            // are passed as a lambda, so the configuration is read when it is invoked, not now.
            chatInputView.addAttachment(
                { photo -> openPhotoModal(photo) },
                { error -> onFileError(error) },
                submitDrawable
            ) {
                createPickerOptions()
            }

            chatInputView.setCustomSubmitButton(
                SendButton(
                    mainAct,
                    fastScrollColors.colorFor(ColorName.ACTIVE),
                    fastScrollColors.colorFor(ColorName.DISABLED)
                )
            )
        }
    }

    /**
     * Camera and photo library follow the current configuration; the third flag is true in both
     * branches.
     */
    private fun createPickerOptions(): AttachmentPicker.PickerOptions {
        TdLog.verbose(this, "Create configuration ")
        val config = configuration
        return if (config != null) {
            AttachmentPicker.PickerOptions(
                config.isCameraAllowed,
                config.isPhotoLibraryAllowed,
                true,
                config.allowedFileTypes
            )
        } else {
            AttachmentPicker.PickerOptions(true, true, true, null)
        }
    }

    override fun onPromptSubmitted(prompt: String?) {
        // Null or whitespace-only prompts are dropped before the base class sends anything.
        if (prompt == null || prompt.isBlank()) {
            return
        }
        super.onPromptSubmitted(prompt)
    }

    /**
     * Called by the photo modal. It closes the modal, then sends uuid as attachment_id and
     * description as the message body; a null result sends null for both.
     */
    override fun onResult(result: JSONObject?) {
        navigationController.dismissModal()
        sendAttachment(result?.optString("uuid"), result?.optString("description"))
    }

    /**
     * While blocking is required, back shows the blocking view and keeps the screen open.
     */
    override fun shouldCloseOnBack(): Boolean =
        if (ChatScreenChecks.isBlockingRequired(screenData)) {
            showBlockingView()
            false
        } else {
            true
        }

    /**
     * Follow-up rooms leave through popToRoot and report the back press as handled.
     */
    override fun onBackPressed(): Boolean =
        if (isFollowUp) {
            popToRoot()
            true
        } else {
            super.onBackPressed()
        }

    /**
     * Styles the navigation and starts realtime updates, then does either the one-time setup or a
     * pagination restart. Listeners are removed before being added, so repeated entries leave one
     * registration each.
     */
    override fun onEnter(activityType: AppEvent, extras: HashMap<EventSource, Any>?) {
        super.onEnter(activityType, extras)
        updateNavigation(activityType)
        startWebsocketRefresh()
        if (!initialFetchDone) {
            // Must run before setupPagination so the initial bubbles and scroll position are in
            // place when the paginator attaches to the scroll view.
            configureExistingBubbles()
            addScrollButton()
            if (isPaginationSupported()) {
                setupPagination()
            }
            initialFetchDone = true
        } else {
            // Re-entry resumes the paginator, whose scroll listener was detached in onHide or
            // onPause.
            paginationController?.startLoading()
        }

        val tree = rootView.viewTreeObserver
        // Removing a listener that was never added does nothing, so remove-then-add is safe on the
        // first entry too.
        tree.removeOnGlobalLayoutListener(globalLayoutListener)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Null before addScrollButton has run; on the first entry addScrollButton has just created
        // it.
        bottomMarginListener?.let { listener ->
            footerItemsContainer.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            footerItemsContainer.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }

        // Coming back from LastCompletedDateScreen triggers the fetch action to reload the room.
        if (extras?.get(EventSource.FROM_CONTROLLER) is LastCompletedDateScreen) {
            handleFetchAction()
        }
    }

    /**
     * Paginator callback. It merges the page data into the data of fetch_pagination_action and
     * sends it without hiding the keyboard. Nothing happens when a page request is already
     * outstanding or the action is absent or unparsable.
     */
    override fun onPageReady(data: JSONObject) {
        if (paginationInFlight) {
            return
        }

        val action =
            AppUtils.getDataValue(
                screenData, "fetch_pagination_action"
            )
                .let { it as? JSONObject }
        if (action != null) {
            action
                .let { ActionParser.parseAction(it) }
                ?.also { paginatedAction ->
                    ScreenUtils.merge(paginatedAction.data, data)
                    handleAction(paginatedAction, false)
                    // Set only after the request is issued; handleMessagesResponse or
                    // onRequestError clears it.
                    paginationInFlight = true
                }
        }
    }

    /**
     * Undoes what onEnter registered and restores the bar's accessibility importance.
     */
    override fun onLeave() {
        super.onLeave()
        val tree = rootView.viewTreeObserver
        tree.removeOnGlobalLayoutListener(globalLayoutListener)
        bottomMarginListener?.let {
            footerItemsContainer.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        val barView = navigationController.progressBar
        barView.restoreImportanceTag()
    }

    override fun onDetach() {
        // Realtime updates stop once the screen is detached; onEnter starts them again.
        super.onDetach()
        stopWebsocketRefresh()
    }

    override fun onRemoved() {
        // taken off by back: the shared bar keeps this room's subtitle and button sizes only for a room below
        if (!isPreviousRoom()) {
            removeSubtitle()
            navigationController.restoreButtonParams()
        }
        super.onRemoved()
    }

    /**
     * Removes layout listeners, stops pagination scroll tracking and realtime updates, so a hidden
     * room neither reacts to the keyboard nor inserts pushed messages. The bar is reset only when
     * no room lies below.
     */
    override fun onHide() {
        if (!isPreviousRoom()) {
            titleLabel?.visibility = View.VISIBLE
            removeSubtitle()
            resetNavigation()
        }

        rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        bottomMarginListener?.let {
            footerItemsContainer.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }

        paginationController?.detachScrollListener()
        navigationController.progressBar.restoreImportanceTag()
        stopWebsocketRefresh()
        super.onHide()
    }

    /**
     * Closes any modal, pops the parent controller, then asks every MessageCenterScreen left in
     * the parent stack to reselect its inbox.
     */
    private fun popToRoot() {
        navigationController.parentNavController.dismissModal()
        navigationController.parentNavController.popScreen(true, true, null)
        val stack = navigationController.parentNavController.controllers
        notifyControllers(stack)
    }

    /**
     * Hides the bar for entries that shouldHideNavigation accepts, but only when no room lies
     * below. It then styles the bar and moves accessibility focus to the bar title.
     */
    private fun updateNavigation(activityType: AppEvent) {
        if (shouldHideNavigation(activityType) && !isPreviousRoom()) {
            navigationController.hideNavigation()
        }
        setupNavigationBar()
        tintNavigationArrows()
        focusViewDelayed(navigationController.progressBarTitle)
    }

    private fun tintNavigationArrows() {
        val arrowColor = accentColors.colorFor(ColorName.ARROW)
        navigationController.backButton.setColorFilter(arrowColor)
        navigationController.closeButton.setColorFilter(arrowColor)
    }

    /**
     * Reverses setupNavigationBar on the shared bar: button params, title, accessibility delegate
     * and visibility. It then removes the subtitle by id and drops the reference, so the next
     * ensureSubtitle creates or finds one again.
     */
    private fun resetNavigation() {
        navigationController.restoreButtonParams()

        navigationController.fadeOutTitle(true)
        ViewCompat.setAccessibilityDelegate(
            navigationController.progressBarTitle,
            null
        )
        navigationController.setBarVisibility(
            View.VISIBLE
        )

        val progress = navigationController.progressBar
        subtitleView?.text = ""
        progress.removeView(progress.findViewById(IdRes.subtitle))
        subtitleView = null
    }

    /**
     * Detaches the subtitle view from the shared bar; unlike resetNavigation, it keeps the
     * subtitleView reference.
     */
    protected fun removeSubtitle() {
        navigationController.progressBar.removeView(subtitleView)
    }

    /**
     * Only MessageCenterScreen entries are told to select their inbox; other screens are left
     * alone.
     */
    private fun notifyControllers(stack: Stack<BaseScreen>) {
        for (controller in stack) {
            if (controller is MessageCenterScreen) {
                controller.selectInbox()
            }
        }
    }

    /**
     * With transition false the keyboard stays open, as for the background page request in
     * onPageReady.
     */
    fun handleAction(action: FieldAction, transition: Boolean = true) {
        if (transition) {
            AppUtils.hideKeyboard(activity)
        }
        super.performAction(action, null)
    }

    /**
     * Prepares the screen data before the base class builds views: default bar color, hidden
     * progress bar, pagination prep, extras and participants. After the views exist, it styles the
     * container, starts realtime updates, applies the configuration and hooks pagination, scroll
     * and keyboard listeners.
     */
    override fun onScreenAttached(screen: Screen) {
        if (screen.barColor.isNullOrEmpty()) {
            screen.barColor = "black"
        }
        screen.params.add("TDScreenOptionHideProgressBar")
        PaginationHelper.prepare(screen)
        readScreenExtras()
        // Needs the participants loaded by readScreenExtras, so it has to follow it; each initial
        // field then carries its participant when the base class builds it.
        augmentFieldsWithParticipants(screen.fields)
        super.onScreenAttached(screen)
        addPlaceholderView()
        configureContainer()
        subscribeToRealtime()
        loadConfiguration()
        PaginationHelper.attachPagination(this, screenItemsContainer)
        // Set after the base class builds the initial views; fields created later, such as the
        // auto-response field, use this type unless applyBubbleType changes it.
        fieldType = "messageRoomBubble"
        rootScrollView.overScrollMode = View.OVER_SCROLL_NEVER
        // With the voice assistant enabled, no scroll listener is added and the scroll button
        // keeps its position.
        if (!GardafenSdk.isVoiceAssistantEnabled()) {
            rootScrollView.viewTreeObserver.addOnScrollChangedListener {
                val scrollY = rootScrollView.scrollY
                // At bottom means the content's bottom lies within 150 px of the viewport's
                // bottom. Example: child bottom 2000, height 800, scrollY 1100 gives 100, which is
                // at most 150, so the button hides.
                val atBottom = rootScrollView.getChildAt(0).bottom - rootScrollView.height - scrollY <= 150
                animateScrollButton(atBottom)
            }
        }

        setupGlobalLayoutListener()
    }

    /**
     * Appends the disclaimer bubble at the end (index -1) once; a second call while it is shown
     * does nothing.
     */
    private fun addAutoResponseBubble() {
        if (autoResponseField == null) {
            val field = createAutoResponseField()
            addFieldView(screenItemsContainer, -1, field)
            autoResponseField = field
            val previousView = field.view

            if (previousView is MessagingBubble) {
                previousView.setAvatarImage(findAutoResponseParticipant(previousView))
            }
        }
    }

    /**
     * Returns the SystemUser participant only for fields flagged as auto-response, and null
     * otherwise.
     */
    private fun findAutoResponseParticipant(field: MessagingBubble): ChatParticipant? {
        val system = participants.firstOrNull { participant ->
            participant.type == "SystemUser"
        }
        val useParticipant =
            field.viewField.params.contains("TDFieldOptionMessagingAutoResponse")
        return if (system != null && useParticipant) {
            system
        } else {
            null
        }
    }

    /**
     * Registers a bubble unless one with the same messageId is already tracked; text styling and
     * action clicks are wired only for new bubbles. An idx of -1 appends, and any other idx
     * inserts at that position in messageBubbles, as used for prepended pages.
     */
    private fun configureMessagingBubble(bubble: MessagingBubble, idx: Int = -1) {
        val existingBubble =
            messageBubbles.firstOrNull { it.chatMessage.messageId == bubble.chatMessage.messageId }
        if (existingBubble == null) {
            if (bubble is AvatarMessageView) {
                configureTextChatBubble(bubble)
            }
            if (bubble is ChatMessageFieldView) {
                // Click wiring exists only for ChatMessageFieldView, which is why onBubbleAction
                // can cast the bubble.
                bubble.setActionClick {
                    onBubbleAction(bubble, it)
                }
            }

            if (idx != -1) {
                messageBubbles.add(idx, bubble)
            } else {
                messageBubbles.add(bubble)
            }
        }
    }

    private fun configureTextChatBubble(textChatBubble: AvatarMessageView) {
        // activate is posted to the main handler, so it runs after refresh and the current work on
        // that thread.
        textChatBubble.setVerticalMargins(mainAct.resources.getDimensionPixelSize(DimenRes.bubbleVerticalMargin))
        textChatBubble.refresh()
        mainAct.handler.post {
            textChatBubble.activate(null)
        }
    }

    private fun augmentFieldsWithParticipants(insertedFields: List<FormField>) {
        for (field in insertedFields) {
            augmentFieldWithParticipant(field)
        }
    }

    /**
     * On the first entry it registers the bubbles the base class built from screen fields, in
     * container order. It then adds the auto-response if the last bubble calls for it, and scrolls
     * to the first unread message, or to the end if there is none.
     */
    private fun configureExistingBubbles() {
        // True whenever the container has at least one child.
        if (screenItemsContainer.childCount - 1 >= 0) {
            for (idx in 0 until screenItemsContainer.childCount) {
                if (screenItemsContainer.getChildAt(idx) is MessagingBubble) {
                    val bubble =
                        screenItemsContainer.getChildAt(idx) as MessagingBubble
                    configureBubbleAvatar(bubble)
                    configureMessagingBubble(bubble)
                }
            }
        }

        ensureAutoResponse()
        if (!scrollToFirstUnread()) {
            scrollToEnd()
        }
    }

    /**
     * Dismisses the disclaimer field by name and clears the reference so addAutoResponseBubble can
     * add it again later.
     */
    private fun removeAutoResponse() {
        autoResponseField?.let { autoResponseField ->
            dismissField(autoResponseField.name)
            this.autoResponseField = null
        }
    }

    /**
     * Records that the blocking view was shown, then hides the screen content and the bar from
     * accessibility services.
     */
    protected fun showBlockingView() {
        ChatScreenChecks.markBlockingShown(screenData)
        rootView.setImportantNo()
        navigationController.progressBar.setImportantNo()
    }

    /**
     * New text replaces any shown disclaimer. The bubble comes back only when the newest message
     * qualifies; otherwise the text is stored for later ensureAutoResponse calls.
     */
    private fun addAutoResponseDisclaimer(value: String) {
        if (autoResponseDisclaimer == value) {
            return
        }
        removeAutoResponse()
        autoResponseDisclaimer = value
        if (shouldShowAutoResponse(messageBubbles.lastOrNull())) {
            addAutoResponseBubble()
        }
    }

    /**
     * True only after the user's own latest message, and not when that message is a system
     * message. Example: a right-aligned last bubble without the system flag gives true; an empty
     * list gives false.
     */
    protected open fun shouldShowAutoResponse(lastBubble: MessagingBubble?): Boolean =
        lastBubble != null && isOwnBubble(lastBubble) &&
            !lastBubble.viewField.params.contains("TDFieldOptionMessagingSystem")

    /**
     * Builds a local field that exists only on this screen. It reuses or creates field_data to set
     * the systemMessage palette, and assigns the system participant or the factory's fallback
     * participant.
     */
    private fun createAutoResponseField(): FormField {
        val field = FormField()
        field.name = "autoResponseField"
        field.title = autoResponseDisclaimer
        field.text = field.title
        field.type = fieldType
        field.params.add("TDFieldOptionMessagingAutoResponse")

        val fieldData = FieldLabels.extractFieldData(field) ?: JSONObject().also {
            field.data["field_data"] = it
        }

        fieldData.put("paletteId", "systemMessage")

        field.data["participant"] = findSystemParticipant() ?: ChatParticipant.Factory.AUTO_RESPONSE_PARTICIPANT
        return field
    }

    private fun findSystemParticipant(): ChatParticipant? =
        participants.firstOrNull { it.type == "SystemUser" }

    /**
     * Reapplies container styling, wrap-content params for the bar, the hidden shade, the subtitle
     * font and the icon sizes.
     */
    override fun onRestore() {
        super.onRestore()
        configureContainer()
        navigationController.progressBar.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        navigationController.progressBarShade.visibility = View.GONE

        subtitleView?.let {
            FontUtils.setFont(it, AppFonts.regularFont())
        }

        applyIconSizes()
    }

    override fun onPause() {
        // When the top controller is no longer a room, the shared bar gets its default look back;
        // the paginator's scroll listener is detached either way.
        if (navigationController.controllers.peek() !is MessageRoomScreen) {
            resetNavigation()
            removeSubtitle()
        }
        paginationController?.detachScrollListener()
        super.onPause()
    }

    /**
     * Hides the screen's own title label in favour of the bar title, then sets the bar's
     * background, accessibility importance, icon sizes, title and subtitle.
     */
    private fun setupNavigationBar() {
        titleLabel?.visibility = View.GONE

        navigationController.progressBarShade.visibility = View.GONE
        val progressBar = navigationController.progressBar
        progressBar.setImportantYes()
        navigationController.setNavBackground(accentColors.colorFor(ColorName.BACKGROUND), null)

        // Follow-up rooms also rebind the bar's back button so it leaves through popToRoot.
        if (isFollowUp) {
            navigationController.backButton.setOnClickListener {
                popToRoot()
            }
        }

        applyIconSizes()

        updateTitleAndLayout()
        ViewCompat.setAccessibilityDelegate(
            navigationController.progressBarTitle,
            TextButtonDelegate(navigationController.progressBarTitle)
        )
    }

    /**
     * Animates the title only when its text actually changes, then makes sure the subtitle exists
     * and is up to date. Returns the controller, or null when there is none.
     */
    private fun updateTitleAndLayout(): NavigationController? {
        val controller = navigationController ?: return null
        val titleChanged = controller.progressBarTitle.text != screen.title
        controller.setTitle(screen.title, accentColors.colorStringFor(ColorName.TEXT))
        controller.setTitleAnimated(titleChanged)
        ensureSubtitle(controller.progressBar)
        return controller
    }

    /**
     * Sizes both bar buttons to 21 dp and sets their top margin by changing their existing layout
     * params in place.
     */
    private fun applyIconSizes() {
        val iconSize = DensityUtils.dpToPx(21)
        val topMargin = GardafenSdk.getContext().resources.getDimensionPixelSize(DimenRes.navigationIconTopMargin)
        val backButton = navigationController.backButton
        backButton.setImageResource(DrawableRes.backArrowIcon)
        val backParams = backButton.layoutParams as ViewGroup.MarginLayoutParams
        backParams.width = iconSize
        backParams.height = iconSize
        backParams.topMargin = topMargin
        val closeParams = navigationController.closeButton.layoutParams as ViewGroup.MarginLayoutParams
        closeParams.width = iconSize
        closeParams.height = iconSize
        closeParams.topMargin = topMargin
    }

    /**
     * Routes each response. While a page request is outstanding and a messages array is present,
     * it is a page. Otherwise a message object, or the body itself, of type messageRoomBubble is
     * inserted and its enable/disable ids applied, followed by the configuration and disclaimer
     * from data.
     */
    override fun onRequestSuccess(json: ApiResponse?) {
        super.onRequestSuccess(json)
        val jsonObject = json?.json ?: return
        TdLog.verbose(this, "Action success ")
        // A fresh request drops params from the message just sent, such as attachment_id, so they
        // do not leak into the next one.
        resetRequest()

        if (paginationInFlight && jsonObject.optJSONArray("messages") != null) {
            handleMessagesResponse(jsonObject)
        } else {
            val messageObj = jsonObject.optJSONObject("message") ?: jsonObject
            if (messageObj.optString("type") == "messageRoomBubble") {
                val field = ActionParser.parseField(messageObj, null, false, null, null)
                insertUniqueMessages(listOf(field))
                FieldLabels.extractFieldData(field)?.let { data ->
                    handleMessageIdToggles(data)
                }
            }
            handleConfigResponse(jsonObject)
            handleDisclaimerResponse(jsonObject)
        }
    }

    /**
     * Releases the page lock so a later onPageReady can send again, and stops the paginator's
     * loading state.
     */
    override fun onRequestError(error: ApiError?) {
        super.onRequestError(error)
        if (paginationInFlight) {
            paginationController?.stopLoading()
            paginationInFlight = false
        }
    }

    /**
     * Every response helper reads its settings from the nested data object.
     */
    private fun dataOf(jsonObject: JSONObject): JSONObject? = jsonObject.optJSONObject("data")

    private fun handleConfigResponse(jsonObject: JSONObject) {
        val configObj = dataOf(jsonObject)?.optJSONObject("configuration")
        val messageRoomConfig = configObj?.let { MessageRoomConfig.Factory.fromJsonOrNull(it) }

        messageRoomConfig?.let {
            applyConfiguration(it)
        }
        // Overwritten even with null when the response carries no configuration, so later picker
        // options fall back to the defaults.
        configuration = messageRoomConfig
    }

    private fun handleDisclaimerResponse(jsonObject: JSONObject) {
        val dataObj = dataOf(jsonObject) ?: return

        // optString gives an empty string for a missing key; that maps to null, so the current
        // disclaimer stays.
        val disclaimer = dataObj.optString("auto_response_disclaimer")?.takeIf { it.isNotEmpty() }
        disclaimer?.let { text ->
            addAutoResponseDisclaimer(text)
        }
    }

    /**
     * Only realtime payloads whose pagination object has a record_id update the paginator.
     */
    private fun handlePaginationResponse(jsonObject: JSONObject) {
        dataOf(jsonObject)
            ?.optJSONObject("pagination")
            ?.takeIf { it.has("record_id") }
            ?.let { paginationController?.applyUpdate(it) }
    }

    /**
     * Handles an older page. The fields are inserted from index 0 in array order, so the array's
     * first element ends up at the top. The scroll offset is kept by storing the distance from the
     * content bottom to the scroll top and restoring it after the next layout.
     */
    private fun handleMessagesResponse(jsonObject: JSONObject) {
        paginationController?.showResult(jsonObject.optJSONObject("pagination"))
        // getJSONArray is safe here because onRequestSuccess checked that messages exists.
        val messages = jsonObject.getJSONArray("messages")
        val fieldsList = ArrayList<FormField>()

        val listSize = messages.length()
        for (index in 0 until listSize) {
            val message = messages.getJSONObject(index)
            val field = ActionParser.parseField(message, null, false, screenData, null)
            fieldsList.add(field)
        }

        // Example: container height 3000 and scrollY 2500 give 500; after the insert the height
        // becomes 4200, so the listener scrolls to 3700 and the same content stays in view.
        val distanceFromBottom = screenItemsContainer.height - rootScrollView.scrollY

        insertUniqueMessages(fieldsList, true)

        screenItemsContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                // Removed at once so only the layout caused by this insert adjusts the scroll.
                view.removeOnLayoutChangeListener(this)
                rootScrollView.scrollTo(0, view.height - distanceFromBottom)
            }
        })

        paginationInFlight = false
    }

    /**
     * When blocking is required, the blocking view replaces the post-load work.
     */
    override fun runAfterLoad(block: Runnable?) {
        if (ChatScreenChecks.isBlockingRequired(screenData)) {
            showBlockingView()
        } else {
            super.runAfterLoad(block)
        }
    }

    /**
     * A paginator is created only when screen data holds a pagination object.
     */
    private fun setupPagination() {
        AppUtils.getDataValue(screenData, "pagination")
            .let { it as? JSONObject }
            ?.also { paginationJson ->
                val paginator = MessagePaginator(rootScrollView, this, screenItemsContainer, mainAct)
                paginator.setJson(paginationJson)
                paginationController = paginator
            }
    }

    private fun onFileError(error: AttachmentPicker.ErrorHandler.PickerError) {
        // Only an unsupported file type shows an error; other picker errors are silent.
        when (error) {
            AttachmentPicker.ErrorHandler.PickerError.UNSUPPORTED_FILE_TYPE -> {
                mainAct?.showError(
                    Strings.localize("Unsupported file type")
                )
            }
            else -> {}
        }
    }

    /**
     * Does nothing when the modal screen definition is not found. The photo and this screen go
     * into the modal's data, and the result comes back through onResult. The modal is presented on
     * the currently presented screen's controller when there is one, so it stacks above an open
     * modal, and on the root otherwise.
     */
    private fun openPhotoModal(photo: Photo?) {
        val modalScreen = GardafenSdk.tracker.findScreen("MessageRoomPhotoModal") ?: return
        modalScreen.data["photo_data"] = photo
        modalScreen.data["photo_modal_action_data"] = this
        val photoModal = PhotoModalScreen()
        photoModal.screenData = modalScreen
        photoModal.photoUuid = photo?.uuid
        photoModal.resultCallback = this
        val rootController = mainAct.rootNavigationController
        val modalController = rootController.presentedScreen?.navigationController
        if (modalController != null) {
            modalController.presentModal(photoModal, null)
            return
        }
        rootController.presentModal(photoModal, null)
    }

    /**
     * Same parsing as handleConfigResponse, but the source is the screen data's configuration.
     */
    private fun loadConfiguration() {
        val configObj =
            decodeValue<JSONObject>(AppUtils.getDataValue(screenData, "configuration"))
                ?.let { MessageRoomConfig.Factory.fromJsonOrNull(it) }
        configObj?.let { applyConfiguration(it) }
        configuration = configObj
    }

    /**
     * Writing disallowed both disables and hides the input; isInputHidden only hides it. Example:
     * writing allowed and input hidden gives an enabled but GONE input.
     */
    private fun applyConfiguration(config: MessageRoomConfig) {
        inputView.isEnabled = config.isWritingAllowed
        inputView.visibility =
            if (config.isInputHidden || !config.isWritingAllowed) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    private fun subscribeToRealtime() {
        // PubNubManager is initialized only when screen data carries websocket auth.
        // startWebsocketRefresh then returns early when there is no websocket_refresh_action.
        PubNubManager.extractWebsocketAuth(screenData)?.let { PubNubManager.initialize(it) }
        startWebsocketRefresh()
    }

    /**
     * Clears only the tracking lists; the bubble views remain in the container.
     */
    protected fun clearMessages() {
        messageBubbles.clear()
        participants.clear()
    }

    /**
     * Messages stack from the top with a top padding, and the container background comes from the
     * fast-scroll colors.
     */
    private fun configureContainer() {
        screenItemsContainer.gravity = Gravity.TOP
        screenItemsContainer.setPadding(
            0,
            mainAct.resources.getDimensionPixelSize(
                DimenRes.containerTopPadding
            ),
            0,
            0
        )
        screenItemsContainer.setBackgroundColor(fastScrollColors.colorFor(ColorName.BACKGROUND))
        footerItemsContainer.setPadding(0, 0, 0, 0)
    }

    /**
     * Replaces every footer view except the ChatInputView, then adds the new fields, skipping any
     * flagged TDFieldOptionIgnore. A field with null params counts as not ignored.
     */
    private fun setFooterFields(fields: List<FormField>) {
        // The androidx ViewGroup iterator supports remove, which removes the child view from the
        // footer container.
        val iterator = footerItemsContainer.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() !is ChatInputView) {
                iterator.remove()
            }
        }

        val filteredFields =
            fields.filter { field ->
                val params = field.params
                !(params?.contains("TDFieldOptionIgnore") ?: false)
            }
        for (field in filteredFields) {
            addFieldView(footerItemsContainer, null, field)
        }
    }

    /**
     * Starts from fetch_action and copies the requested_dates and message_id arrays from fetchJson
     * into its data. A value that is not an array is logged and skipped, and a null fetchJson
     * returns the plain action.
     */
    private fun parseFetchAction(fetchJson: JSONObject?): FieldAction? {
        val action = parseAction()
        if (action != null) {
            var requestedDates: JSONArray? = null
            if (fetchJson != null && fetchJson.has(
                    "requested_dates"
                ) && !fetchJson.isNull("requested_dates")
            ) {
                try {
                    requestedDates = fetchJson.getJSONArray("requested_dates")
                } catch (ignored: Exception) {
                    TdLog.error(fetchJson, ignored.message)
                }
            }

            if (requestedDates != null) {
                action.data.put("requested_dates", requestedDates)
            }

            var messageIds: JSONArray? = null
            if (fetchJson != null && fetchJson.has("message_id") && !fetchJson.isNull("message_id")) {
                try {
                    messageIds = fetchJson.getJSONArray("message_id")
                } catch (ignored: Exception) {
                    TdLog.error(fetchJson, ignored.message)
                }
            }

            if (messageIds != null) {
                action.data.put("message_id", messageIds)
            }
        }
        return action
    }

    private fun parseAction(): FieldAction? =
        decodeValue<JSONObject>(
            AppUtils.getDataValue(
                screen,
                "fetch_action"
            )
        )
            ?.let { ActionParser.parseAction(it) }

    /**
     * Builds the scroll-to-bottom button once, anchored bottom-right of rootView with a bottom
     * margin of footer height plus spacing. Its click scrolls to the end and moves accessibility
     * focus to the last message. Without the voice assistant it starts pushed down by its height
     * plus margin, until the scroll listener brings it back.
     */
    private fun addScrollButton() {
        if (scrollToBottomButton != null) {
            return
        }
        val addedButton = TDImageButton(mainAct)
        addedButton.setImageResource(
            DrawableRes.scrollToBottomIcon
        )
        addedButton.setOnClickListener {
            scrollToEnd()
            scrollToLastMessage()
        }

        (rootView as? ViewGroup)?.apply { addView(addedButton) }
        val layoutParams =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                mainAct.dimenToPx(
                    DimenRes.scrollButtonHeight
                ))
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(
            RelativeLayout.ALIGN_PARENT_RIGHT
        )
        layoutParams.bottomMargin = computeButtonBottomMargin()
        val margin =
            mainAct.dimenToPx(
                DimenRes.scrollButtonMargin
            )

        layoutParams.marginEnd = margin
        addedButton.layoutParams = layoutParams
        addedButton.background =
            ContextCompat.getDrawable(mainAct, DrawableRes.scrollButtonBackground)
        addedButton.backgroundTintList =
            ColorStateList.valueOf(fastScrollColors.colorFor(ColorName.FAST_SCROLL))
        addedButton.contentDescription = Strings.localize("Back to the last message")
        addedButton.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Screen readers reach the button after the subtitle.
        addedButton.setAccessibilityBlock { _, info ->
            info.setTraversalAfter(subtitleView)
        }
        if (!GardafenSdk.isVoiceAssistantEnabled()) {
            // If the button is already laid out its height is known now; otherwise the offset
            // waits for its first layout.
            if (ViewCompat.isLaidOut(addedButton) && !addedButton.isLayoutRequested) {
                addedButton.translationY = addedButton.height.toFloat() + computeButtonBottomMargin()
            } else {
                addedButton.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        v.translationY = v.height.toFloat() + computeButtonBottomMargin()
                    }
                })
            }
        }
        scrollToBottomButton = addedButton
        // Only created here; onEnter registers it on the footer so footer height changes move the
        // button.
        bottomMarginListener = ViewTreeObserver.OnGlobalLayoutListener {
            updateButtonMargin()
        }
    }

    // Scrolls to the end whenever the keyboard is shown or hidden.
    private fun setupGlobalLayoutListener() {
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Baseline taken when the listener is created, so only a later change in keyboard
            // visibility triggers a scroll.
            private var keyboardVisible = activity.isKeyboardVisible()

            override fun onGlobalLayout() {
                val visible = activity.isKeyboardVisible()
                if (visible != keyboardVisible) {
                    scrollToEnd()
                    keyboardVisible = visible
                }
            }
        }
    }

    /**
     * enable_message_id re-enables that bubble's actions and disable_message_id passes it to
     * markBubbleRead. A missing, null or non-integer value is skipped (the last is logged); when
     * both ids are present, enable runs first.
     */
    fun handleMessageIdToggles(responseJSON: JSONObject) {
        var enableMessageId: Int? = null
        if (responseJSON.has("enable_message_id") && !responseJSON.isNull("enable_message_id")) {
            try {
                enableMessageId = responseJSON.getInt("enable_message_id")
            } catch (ignored: Exception) {
                TdLog.error(responseJSON, ignored.message)
            }
        }

        if (enableMessageId != null) {
            updateBubbleForMessage(enableMessageId, true)
        }

        var disableMessageId: Int? = null
        if (responseJSON.has("disable_message_id") && !responseJSON.isNull("disable_message_id")) {
            try {
                disableMessageId = responseJSON.getInt("disable_message_id")
            } catch (ignored: Exception) {
                TdLog.error(responseJSON, ignored.message)
            }
        }

        if (disableMessageId != null) {
            updateBubbleForMessage(disableMessageId, false)
        }
    }

    /**
     * Only ChatMessageFieldView bubbles are searched; an id with no matching bubble is ignored.
     */
    private fun updateBubbleForMessage(messageId: Int, enabled: Boolean) {
        val actionableBubbles = messageBubbles.filterIsInstance<ChatMessageFieldView>()
        val targetBubble = actionableBubbles.firstOrNull { it.chatMessage.messageId == messageId }
        if (targetBubble != null) {
            if (enabled) {
                targetBubble.enableAllActions()
            } else {
                markBubbleRead(targetBubble)
            }
        }
    }

    /**
     * Chat actions without a FieldAction are ignored, including their click event.
     */
    private fun onBubbleAction(bubble: MessagingBubble, chatAction: ChatAction) {
        val action = chatAction.action ?: return
        handleBubbleAction(action, bubble as ChatMessageFieldView)
        sendEvent(ScreenEvent.ON_CLICK_EVENT, chatAction.actionEventStates)
    }

    /**
     * buildRequestParams goes in as a function reference, so it can read the participants and last
     * message id at call time rather than now.
     */
    private fun createRefreshHandler(action: FieldAction): ResponseHandler {
        val decryptor = MessageDecryptor(action, urlRequest, ::buildRequestParams)
        return ResponseHandler(decryptor)
    }

    /**
     * Does nothing when a listener is already registered or screen data lacks
     * websocket_refresh_action.
     */
    protected open fun startWebsocketRefresh() {
        if (refreshHandler != null) {
            return
        }
        val action = PubNubManager.extractFetchDataAction(screenData, "websocket_refresh_action") ?: return
        val handler = createRefreshHandler(action)
        PubNubManager.addListener(handler)
        refreshHandler = handler
    }

    protected fun stopWebsocketRefresh() {
        // Removes the listener and clears the reference, so a later startWebsocketRefresh
        // registers it again.
        refreshHandler?.let {
            PubNubManager.removeListener(it)
        }
        refreshHandler = null
    }

    /**
     * Shows the input, hides the ask_question field if present, and holds the category for the
     * next message.
     */
    fun setCategory(categoryName: String) {
        pendingMessageType = categoryName
        inputView.visibility = View.VISIBLE
        fields.entries.firstOrNull { it.key == "ask_question" }?.value?.visibility =
            View.GONE
    }

    /**
     * Inserts the unread divider once, before the first bubble flagged as first unread, and
     * scrolls to it. If the child before that bubble is a BaseChatFieldView, the divider moves
     * above it: unread at 5 with child 4 a chat field gives position 4. Returns false when there
     * is nothing to mark.
     */
    private fun scrollToFirstUnread(): Boolean {
        val unreadBubble = messageBubbles.firstOrNull { it.chatMessage.data.isFirstUnread }
        if (unreadBubble is View && !unreadMarked) {
            var indexForUnreadMessageView = screenItemsContainer.indexOfChild(unreadBubble)
            if (screenItemsContainer.getChildAt(indexForUnreadMessageView - 1) is BaseChatFieldView) {
                indexForUnreadMessageView--
            }

            addFieldView(
                screenItemsContainer,
                indexForUnreadMessageView,
                UnreadMessageView.create()
            )

            unreadMarked = true
            // Posted so the scroll runs after the current work, once the divider is in the
            // container.
            mainAct.handler.post {
                smoothScrollToView(indexForUnreadMessageView)
            }

            return true
        }

        return false
    }

    /**
     * Sets scrollY to the divider's bottom edge, so the viewport starts right below it.
     */
    private fun smoothScrollToView(unreadMessageViewIndex: Int) {
        val unreadMessageView =
            screenItemsContainer.getChildAt(unreadMessageViewIndex)
        rootScrollView.smoothScrollTo(0, (unreadMessageView.bottom))
    }

    /**
     * Moves accessibility focus to the first important view inside the last child.
     */
    private fun scrollToLastMessage() {
        val lastView = screenItemsContainer.children.lastOrNull()
        if (lastView != null) {
            lastView.findFirstImportantView(true)?.let { focusViewDelayed(it) }
        }
    }

    companion object {
        /**
         * Only the integer 1 counts; a missing key reads as 0.
         */
        fun isFromMessageRoom(responseJSON: JSONObject): Boolean =
            responseJSON.optInt("from_message_room") == 1
    }

    /**
     * Either test is enough: the participant id matches the Member participant, or the bubble is
     * right-aligned.
     */
    private fun isOwnBubble(bubble: MessagingBubble): Boolean {
        val memberId = getMyParticipantId()
        val isRightAligned = bubble.viewField.params.contains("TDFieldOptionRight")
        return (bubble.chatMessage.participantId == memberId) or isRightAligned
    }

    private fun getMyParticipantId(): String? =
        participants.firstOrNull { it.type == "Member" }?.id

    /**
     * Checks the entry just below the top of the navigation stack; with fewer than two entries the
     * result is false.
     */
    private fun isPreviousRoom(): Boolean {
        val screens = navigationController.controllers
        val lastIndex = screens.lastIndex
        val previousItem = if (lastIndex >= 1) navigationController.controllers[lastIndex - 1] else null
        return previousItem is MessageRoomScreen
    }

    /**
     * New ids remove the auto-response, attach their participant, record whether the view was at
     * the bottom, insert, and scroll if asked. Known ids only refresh the existing bubble's
     * actions. A last-active-link flag reruns the sweep in both cases.
     */
    protected fun insertUniqueMessage(
        message: FormField,
        atIndex: Int = -1,
        shouldScroll: Boolean = false
    ) {
        val chatMessage = ChatMessage.Factory.fromField(message)
        val roomBubble = messageBubbles.firstOrNull { it.chatMessage.messageId == chatMessage.messageId }
        if (roomBubble == null) {
            removeAutoResponse()
            augmentFieldWithParticipant(message, chatMessage)
            // Measured before inserting; afterwards the new content would make the view scrollable
            // again.
            val atScrollEnd = !rootScrollView.canScrollVertically(1)
            insertMessage(message, atIndex)
            if (shouldScroll) {
                scrollToLastMessageIfNeeded(atScrollEnd)
            }
        } else {
            updateBubbleMessage(roomBubble, chatMessage)
        }
        if (message.params?.contains("TDFieldOptionMessagingLastActiveLink") == true) {
            markLastActiveLinks()
        }
    }

    // Only the newest "last active" link keeps its actions.
    private fun markLastActiveLinks() {
        messageBubbles
            .filterIsInstance<ChatMessageFieldView>()
            .filter { message -> message.viewField?.params?.contains("TDFieldOptionMessagingLastActiveLink") == true }
            .reversed()
            .forEachIndexed { index, bubble ->
                if (index > 0) {
                    bubble.disableAllActions()
                }
            }
    }

    private fun augmentFieldWithParticipant(
        field: FormField,
        chatMessage: ChatMessage = ChatMessage.Factory.fromField(field)
    ) {
        // Leaves the field unchanged when no known participant matches.
        participants.firstOrNull { it.id == chatMessage.participantId }?.also {
            field.data["participant"] = it
        }
    }

    private fun updateBubbleMessage(roomBubble: MessagingBubble, bubble: ChatMessage) {
        if (roomBubble is ChatMessageFieldView) {
            roomBubble.updateActionsFromMessage(bubble)
        }
    }

    /**
     * attachment_id is set before onPromptReceived fills the body, and both go out in one submit.
     */
    private fun sendAttachment(attachmentId: String?, description: String?) {
        urlRequest.params["attachment_id"] = attachmentId
        onPromptReceived(description)
        submitRequest()
    }

    /**
     * With reverseOrder, used for pages, fields go to positions 0, 1, 2 and keep their order, e.g.
     * A, B, C at the top, with no scrolling. Otherwise they are appended and only the last one may
     * scroll or announce. Pagination is re-attached after every batch.
     */
    private fun insertUniqueMessages(fields: List<FormField>, reverseOrder: Boolean = false) {
        if (reverseOrder) {
            var order = 0
            for (field in fields) {
                insertUniqueMessage(field, order++)
            }
            ensureAutoResponse()
        } else {
            for ((index, field) in fields.withIndex()) {
                insertUniqueMessage(field, shouldScroll = index == fields.size - 1)
            }
        }
        PaginationHelper.attachPagination(this, screenItemsContainer)
    }

    protected open fun insertMessage(message: FormField, atIndex: Int) {
        // The view is added first. Any participant embedded in the message's field data is learned
        // before the avatar is set, so configureBubbleAvatar can find it.
        addFieldView(screenItemsContainer, atIndex, message)

        decodeValue<JSONObject>(AppUtils.getFieldDataValue(message, "participant"))?.let {
            ChatParticipant.Factory.fromJsonOrNull(it)
        }?.takeIf { participants.none { participant -> participant.id == it.id } }?.also {
            participants.add(it)
        }

        (message.view as? MessagingBubble)?.let { bubble ->
            configureBubbleAvatar(bubble)
            configureMessagingBubble(bubble, atIndex)
        }
    }

    /**
     * Scrolls to the end when an auto-response was just added or the user was already at the
     * bottom; otherwise the position stays. It then focuses the last message after an
     * auto-response, or announces the newest bubble if it is an incoming messageRoomBubble that is
     * not right-aligned.
     */
    private fun scrollToLastMessageIfNeeded(wasAtScrollEnd: Boolean) {
        val addedAutoResponse = ensureAutoResponse()
        if (addedAutoResponse || wasAtScrollEnd) {
            scrollToEnd()
        }
        if (addedAutoResponse) {
            scrollToLastMessage()
        } else {
            val lastBubble = messageBubbles.lastOrNull()
            val viewField = lastBubble?.viewField
            if (viewField != null) {
                val isMessageBubble = viewField.type == "messageRoomBubble"
                val isIncomingMessageBubble =
                    isMessageBubble && viewField.params?.contains("TDFieldOptionRight") != true
                (if (isIncomingMessageBubble) viewField else null)?.also {
                    announceNewMessage(it)
                }
            }
        }
    }

    /**
     * Returns true whenever the condition holds, including when the bubble was already shown and
     * addAutoResponseBubble changed nothing.
     */
    private fun ensureAutoResponse(): Boolean {
        val lastBubble = messageBubbles.lastOrNull()
        return if (shouldShowAutoResponse(lastBubble)) {
            addAutoResponseBubble()
            true
        } else {
            false
        }
    }

    /**
     * Own bubbles get no avatar and set fieldType instead; other bubbles show their participant's
     * avatar.
     */
    protected open fun configureBubbleAvatar(bubble: MessagingBubble) {
        if (isOwnBubble(bubble)) {
            applyBubbleType(bubble)
        } else {
            bubble.setAvatarImage(findParticipantFor(bubble))
        }
    }

    private fun applyBubbleType(bubble: MessagingBubble) {
        // fieldType then applies to fields created later, such as the auto-response field.
        fieldType = bubble.viewField.type
    }

    private fun findParticipantFor(bubble: MessagingBubble): ChatParticipant? =
        participants.firstOrNull { it.id == bubble.chatMessage.participantId }

    /**
     * Read fresh each time, so the button follows footer height changes. Example: spacing 16 px
     * and footer 120 px give 136.
     */
    private fun computeButtonBottomMargin(): Int =
        mainAct.dimenToPx(DimenRes.scrollButtonMargin) + footerItemsContainer.height

    private fun announceNewMessage(field: FormField) {
        // Example: title "Support" and subtitle "Team" give "Support. Team", which goes into the
        // localized template.
        val message = buildString {
            append(navigationController.progressBarTitle.text)
            append(". ")
            subtitleView?.let { sub ->
                val subtitleText = sub.text
                if (!subtitleText.isNullOrEmpty()) {
                    append(subtitleText)
                }
            }
        }

        val newMessage = Strings.localize("You received new message now, for: %s", message)
        screenItemsContainer.announceForAccessibility(newMessage)
    }

    private fun addPlaceholderView() {
        // Only an empty container gets the placeholder, at index 0.
        if (screenItemsContainer.childCount == 0) {
            val labelView = LabelView(activity)
            labelView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                mainAct.resources.getDimensionPixelSize(DimenRes.placeholderHeight)
            )
            screenItemsContainer.addView(labelView, 0)
        }
    }

    // Hides the button while the list is scrolled to the bottom.
    private fun animateScrollButton(atBottom: Boolean) {
        // At the bottom the button slides down by its height plus margin and fades out; elsewhere
        // it returns to 0 and fades in, after a 100 ms delay. Focusability follows once the
        // animation ends, so the hidden button cannot be focused.
        val animDuration = mainAct.resources.getInteger(android.R.integer.config_shortAnimTime)
        val currentButton = scrollToBottomButton
        if (currentButton != null) {
            val bottomOffset =
                if (atBottom) (currentButton.height + computeButtonBottomMargin()).toFloat() else 0f
            currentButton.animate()
                ?.translationY(bottomOffset)
                ?.alpha(if (!atBottom) 1f else 0f)
                ?.setDuration(animDuration.toLong())
                ?.setStartDelay(100L)
                ?.withEndAction {
                    setButtonFocusable(currentButton, atBottom)
                }
        }
    }

    private fun setButtonFocusable(button: TDImageButton, atBottom: Boolean) {
        button.isFocusable = !atBottom
    }

    private fun updateButtonMargin() {
        val button = scrollToBottomButton
        // Set only on a change: new layout params lay the screen out again, which calls this again.
        if (button != null && (button.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin != computeButtonBottomMargin()) {
            val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = computeButtonBottomMargin()
            button.layoutParams = layoutParams
        }
    }

    /**
     * participants_ids lists every known participant id. last_message_id is added only when a
     * bubble exists, converted with toInt, e.g. ids a and b with last id 42 give participants_ids
     * [a, b] and last_message_id 42.
     */
    protected open fun buildRequestParams(): Map<String, Any> {
        val participantIds = participants.map { it.id }
        val params = mutableMapOf<String, Any>("participants_ids" to participantIds)
        val lastMessageId = messageBubbles.lastOrNull()?.chatMessage?.messageId
        lastMessageId?.apply {
            params["last_message_id"] = toInt()
        }
        return params
    }

    /**
     * Only values of the expected type are taken, and anything else leaves the defaults.
     * Participants from the array are appended in order.
     */
    private fun readScreenExtras() {
        val disclaimerValue = AppUtils.getDataValue(screen, "auto_response_disclaimer")
        if (disclaimerValue is String) {
            autoResponseDisclaimer = disclaimerValue
        }

        val followUpValue = AppUtils.getDataValue(screen, "is_follow_up")
        if (followUpValue is Boolean) {
            isFollowUp = followUpValue
        }

        val participantsArray = AppUtils.getDataValue(screen, "participants") as JSONArray?
        if (participantsArray != null) {
            for (idx in 0 until participantsArray.length()) {
                val participant = ChatParticipant.Factory.fromJson(participantsArray.getJSONObject(idx))
                participants.add(participant)
            }
        }
        val roomIdValue = AppUtils.getDataValue(screen, "room_id")
        if (roomIdValue is Int) {
            roomId = roomIdValue
        }
    }

    protected fun setInitialFetchDone(done: Boolean) {
        initialFetchDone = done
    }

    protected fun setRoomId(value: Int?) {
        roomId = value
    }

    protected fun getRoomId(): Int? = roomId

    /**
     * Default just disables every action; subclasses may also record the read state.
     */
    protected open fun markBubbleRead(bubble: ChatMessageFieldView) {
        bubble.disableAllActions()
    }

    protected fun getMessageBubbles(): List<MessagingBubble> = messageBubbles

    override fun getAccessibilityFocusView(): View = navigationController.progressBarTitle

    /**
     * Default forwards to handleAction, which hides the keyboard before performing the action.
     */
    protected open fun handleBubbleAction(action: FieldAction, messagingBubbleText: ChatMessageFieldView) {
        handleAction(action)
    }

    fun handleFetchAction(fetchJson: JSONObject? = null) {
        // Does nothing when fetch_action is missing or unparsable.
        parseFetchAction(fetchJson)?.let { handleAction(it) }
    }

    override fun isChatScreen(): Boolean = true

    protected fun resetRequest() {
        // A fresh request drops params from the previous send, such as attachment_id and
        // message_type_cd.
        urlRequest = ApiRequest()
    }

    /**
     * By default only a pushed entry hides the bar.
     */
    protected open fun shouldHideNavigation(activityType: AppEvent): Boolean =
        activityType == AppEvent.PUSH_SCREEN

    /**
     * Returns true unless a subclass overrides it.
     */
    protected open fun isPaginationSupported(): Boolean = supportsPagination

    /**
     * Handles decrypted realtime payloads, dropping any for another room or without
     * message_room_id. Pagination, messages, configuration, footer and disclaimer are applied in
     * that order, so the disclaimer check sees the messages just inserted.
     */
    private inner class ResponseHandler(decryptManager: MessageDecryptor) : EncryptedMessageListener(decryptManager) {
        override fun onMessageDecrypted(response: JSONObject) {
            resetRequest()
            if (isRoomMatch(response)) {
                handlePaginationResponse(response)
                parseMessages(response)
                handleConfigResponse(response)
                parseFooter(response)
                handleDisclaimerResponse(response)
            }
        }

        /**
         * Decryption failures take the same path as request errors, releasing any page lock.
         */
        override fun onDecryptionError(error: ApiError) {
            resetRequest()
            onRequestError(error)
        }

        /**
         * Messages are appended in array order and fields that fail to parse are skipped.
         */
        private fun parseMessages(jsonObject: JSONObject) {
            val messages = jsonObject.getJSONArray("messages")
            val fields = ArrayList<FormField>()
            var index = 0
            while (index < messages.length()) {
                val message = messages.optJSONObject(index)
                val field = ActionParser.parseField(message, null, false, screenData, null)
                if (field != null) {
                    fields.add(field)
                }
                index++
            }
            insertUniqueMessages(fields)
        }

        /**
         * Footer fields are replaced only when data holds a footer_fields array that parses.
         */
        private fun parseFooter(jsonObject: JSONObject) {
            val dataObj = dataOf(jsonObject) ?: return
            val footerArray = dataObj.optJSONArray("footer_fields")
            if (footerArray != null) {
                val footerFields = ScreenUtils.parseFields(footerArray, true, screenData)
                if (footerFields != null) {
                    setFooterFields(footerFields)
                }
            }
        }

        /**
         * A missing id reads as -1 and is rejected; otherwise the current room must be known and
         * equal. Example: payload 12 with roomId 12 gives true; roomId null gives false.
         */
        private fun isRoomMatch(jsonObject: JSONObject): Boolean {
            val messageRoomId = jsonObject.optInt("message_room_id", -1)
            if (messageRoomId == -1) {
                return false
            }
            val currentRoomId = getRoomId()
            return currentRoomId != null && currentRoomId == messageRoomId
        }
    }

    /**
     * Palette defaults come first. Otherwise TEXT uses the room text resource and ARROW uses the
     * tint color; as a string, TEXT falls back to black.
     */
    private class AccentColorManager(
        colorSet: ColorSet,
        context: Context,
        private val tintColor: Int
    ) : DefaultColorManager(colorSet, context) {
        override fun colorFor(colorName: ColorName): Int {
            ColorManager.ColorDefaults.resolveColor(context, colorName, palette)?.let { return it }
            return when (colorName) {
                ColorName.TEXT -> ContextCompat.getColor(context, ColorRes.messageRoomText)
                ColorName.ARROW -> tintColor
                else -> super.colorFor(colorName)
            }
        }

        override fun colorStringFor(colorName: ColorName): String {
            val result = ColorManager.ColorDefaults.resolveColorString(colorName, palette)
            if (result != null) {
                return result
            }

            return when (colorName) {
                ColorName.TEXT -> "black"
                else -> super.colorStringFor(colorName)
            }
        }
    }

    /**
     * Palette defaults come first. Otherwise ACTIVE and FAST_SCROLL share the tint color, DISABLED
     * uses a resource, and BACKGROUND is a fixed constant.
     */
    private class FastScrollColorManager(
        colorSet: ColorSet,
        context: Context,
        private val tintColor: Int
    ) : DefaultColorManager(colorSet, context) {
        override fun colorFor(colorName: ColorName): Int {
            ColorManager.ColorDefaults.resolveColor(context, colorName, palette)?.let { return it }
            return when (colorName) {
                ColorName.ACTIVE -> tintColor
                ColorName.DISABLED -> ContextCompat.getColor(context, ColorRes.messageRoomDisabled)
                ColorName.BACKGROUND -> -0x1
                ColorName.FAST_SCROLL -> tintColor
                else -> super.colorFor(colorName)
            }
        }
    }

    /**
     * Palette defaults come first. Otherwise input text, outline and separator, and background use
     * fixed constants.
     */
    private class MessageColorManager(
        colorSet: ColorSet,
        context: Context
    ) : DefaultColorManager(colorSet, context) {
        override fun colorFor(colorName: ColorName): Int {
            ColorManager.ColorDefaults.resolveColor(context, colorName, palette)?.let { return it }
            return when (colorName) {
                ColorName.TEXT_INPUT -> -0x1000000
                ColorName.TEXT_INPUT_OUTLINE, ColorName.SEPARATOR -> -0x686869
                ColorName.BACKGROUND -> 0
                else -> super.colorFor(colorName)
            }
        }
    }
}
