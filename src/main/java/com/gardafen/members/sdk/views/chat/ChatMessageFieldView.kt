/*
 * Builds a chat message bubble. bindContent styles a rounded, bordered container from colorManager
 * and fills the text, parsing it as HTML when the field has the HTML option. It then appends a
 * separator and a ChatActionView for each action, inserts a view for the first attachment, and
 * installs an accessibility delegate. actionButtonsList is created in bindContent. refresh, the
 * enable and disable methods and updateActionsFromMessage all read it, so calling them before
 * binding throws. A button click first goes to the optional external listener and then sends
 * ON_CLICK_EVENT to the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import chat.ChatAction
import chat.ChatMessage
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import app.attachment.AppFonts
import display.dp
import events.ScreenEvent as EventType
import app.accessibility2.MessageAccessibility
import res.ColorRes
import res.DimenRes
import res.IdRes
import app.screen.BaseScreen
import app.theme.ColorName
import app.util.ActionHelper
import util.toColorOrNull

@SuppressLint("ViewConstructor")
class ChatMessageFieldView(
    context: Context,
    field: FormField,
    colorManager: ColorManager,
    controller: BaseScreen
) : BaseChatFieldView(context, field, colorManager, controller) {

    private var messageTextView: TextView? = null
    lateinit var actionButtonsList: MutableList<ChatActionView>
        private set
    private var actionClickListener: ChatActionView.ActionClickListener? = null

    override fun bindContent() {
        // A fresh list on each bind means buttons from an earlier bind are no longer tracked.
        actionButtonsList = mutableListOf()
        super.bindContent()

        // The !! throws if the inflated layout lacks this id.
        findViewById<ViewGroup>(IdRes.messagingBubbleContent)!!.apply {
            visibility = VISIBLE
            this.background = GradientDrawable().apply {
                cornerRadius = 8.dp.toFloat()
                setStroke(1.dp, colorManager.colorFor(ColorName.BORDER))
                setColor(colorManager.colorFor(ColorName.BACKGROUND))
            }
        }

        messageTextView = findViewById(IdRes.messagingBubbleText)
        messageTextView?.apply {
            text = fieldText
            setTextColor(colorManager.colorFor(ColorName.TEXT))
        }
        FontUtils.setFont(messageTextView, AppFonts.regularFont())

        // Auto-response messages drop the timestamp entirely with GONE and remove the bottom
        // margin of the avatar root.
        if (field.params.contains("TDFieldOptionMessagingAutoResponse")) {
            tvTimestamp?.visibility = View.GONE
            findViewById<View>(IdRes.messagingBubbleAvatarRoot)!!.apply {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                layoutParams = layoutParams
            }
        }

        // Action rows are appended after the text, and the attachment is inserted at index 0,
        // above it. Accessibility comes last so that its action count and timestamp visibility
        // reflect the finished bubble.
        addActionRows()
        addAttachmentView()

        applyAccessibility()

    }

    override fun refresh() {
        super.refresh()
        // Reapplies the regular font to the message text and to both text views of every action
        // button.
        messageTextView?.let { FontUtils.setFont(it, AppFonts.regularFont()) }
        actionButtonsList.forEach { button ->
            FontUtils.setFont(button.titleTextView, AppFonts.regularFont())
            FontUtils.setFont(button.actionTextView, AppFonts.regularFont())
        }
    }

    /**
     * Recomputed on every access. HTML is parsed in legacy mode only when the HTML option is
     * present.
     */
    private val fieldText: CharSequence
        get() {
            return if (this.field.params.contains("TDFieldOptionHTML")) {
                // Parse HTML text for ChatMessage
                HtmlCompat.fromHtml(this.field.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                this.field.text
            }
        }

    private fun getAccesibilityInfo(): MessageAccessibility {
        val messageText = fieldText.toString().trim()
        val senderName = messageParticipant?.name
        // The timestamp is included only while it is visible, so auto-response messages report
        // none.
        val timestamp = tvTimestamp?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        // Counted once, when applyAccessibility runs; later enable or disable calls do not rebuild
        // this info.
        val activeActionCount = actionButtonsList.count { it.isActionEnabled }

        return MessageAccessibility(
            view = this,
            body = messageText,
            sender = senderName,
            actionCount = activeActionCount,
            sentAt = timestamp
        )
    }

    private fun applyAccessibility() {
        messageTextView?.let {
            it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            ViewCompat.setAccessibilityDelegate(it, getAccesibilityInfo())
        }
    }

    private fun addActionRows() {
        // A null actionsData adds no rows. Otherwise the rows appear in list order.
        chatMessage.data.actionsData?.forEach { action ->
            addActionRow(action)
        }
    }

    private fun addActionRow(cmd: ChatAction) {
        val divider = createSeparator()
        val actionButton = createActionButton(cmd)

        (messageTextView?.parent as ViewGroup).run {
            addView(divider)
            addView(actionButton)
        }
    }

    private fun createActionButton(cmd: ChatAction): ChatActionView {
        val colorSet: ColorSet = ColorSet.fromField(context, field)
        // Per-action color strings override the defaults. A missing or unparsable string stays
        // null.
        val actionTextColor = cmd.actionTextColor?.toColorOrNull(context)
        // The chat action background color is passed as the fourth constructor argument.
        val text = ContextCompat.getColor(context, ColorRes.chatActionBackground)
        val chatText = cmd.textColor?.toColorOrNull(context)
        val actionColorMgr = ChatActionView.ChatActionColorManager(
            context,
            colorSet,
            actionTextColor,
            text,
            chatText
        )

        // The callback reads the actionClickListener property only at click time, so a listener
        // set through setActionClick after binding still receives clicks.
        val actionClickListener = ChatActionView.ActionClickListener { button ->
            onActionButtonClicked(this, button)
        }

        val actionButton = ChatActionView(context, cmd, actionColorMgr, actionClickListener)
        actionButtonsList.add(actionButton)

        return actionButton
    }

    private fun onActionButtonClicked(view: ChatMessageFieldView, chatAction: ChatAction) {
        // The external listener runs first. The controller event with the field payload is sent
        // even when no listener is set.
        actionClickListener?.onActionClick(chatAction)
        view.controller.sendEvent(
            EventType.ON_CLICK_EVENT,
            ActionHelper.eventPayload(view.field)
        )
    }

    private fun addAttachmentView() {
        // Only the first attachment is shown: "preview" and "document" get a view, and any other
        // type gets nothing.
        chatMessage.attachmentData?.takeIf { it.isNotEmpty() }?.let { attachmentList ->
            val attachment = attachmentList[0]
            val attachmentView: ChatFieldBinder? = when (attachment.type) {
                "preview" -> AttachmentImageView(context, null)
                "document" -> AttachmentDocumentView(context, null)
                else -> null
            }
            attachmentView?.let { v ->
                v.bind(field, chatMessage, isUserMessage, controller, colorManager)
                v.setSenderAndTime(
                    messageParticipant?.name,
                    tvTimestamp?.text?.toString()
                )
                messageTextView?.let {
                    (it.parent as? ViewGroup)?.apply {
                        // Index 0 places the attachment before the message text in the same
                        // container.
                        addView(v as View, 0)
                    }
                }

            }
        }
    }

    /**
     * The separator is full width, takes its height from a dimension resource and uses the
     * SEPARATOR color.
     */
    private fun createSeparator() = View(context, null).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(DimenRes.chatActionSeparatorHeight)
        )
        setBackgroundColor(colorManager.colorFor(ColorName.SEPARATOR))
    }

    fun disableFlaggedActions() {
        // Disables only buttons whose action data has shouldDisableAction set to true. A missing
        // action or missing data leaves a button as it is, and this method never enables anything.
        actionButtonsList
            .filter { button ->
                button.chatActionData.action?.data?.optBoolean("shouldDisableAction") == true
            }
            .forEach { button ->
                button.setActionEnabled(false)
            }
    }

    /**
     * A button whose action type is null is also disabled, because null is never in the array. An
     * empty array disables every button.
     */
    fun disableActionsNotIn(safeActionTypes: Array<String>) {
        actionButtonsList
            .filter { button ->
                button.chatActionData.action?.type !in safeActionTypes
            }
            .forEach { button ->
                button.setActionEnabled(false)
            }
    }

    fun disableAllActions() {
        setAllActionsEnabled(false)
    }

    fun enableAllActions() {
        setAllActionsEnabled(true)
    }

    private fun setAllActionsEnabled(enabled: Boolean) {
        actionButtonsList.forEach {
            it.setActionEnabled(enabled)
        }
    }

    fun setActionClick(actionClick: ChatActionView.ActionClickListener) {
        actionClickListener = actionClick
    }

    /**
     * A match needs both texts to be non-blank and equal, with case counting, and both values to
     * be equal once one leading slash is dropped. For example, "/yes" and "yes" match. Two blank
     * or missing values count as equal.
     */
    private fun isSameAction(
        commandFromMessage: ChatAction,
        actionButton: ChatActionView
    ): Boolean {
        val msgText = commandFromMessage.actionText?.takeIf { it.isNotBlank() }
        val msgValue = commandFromMessage.action?.value
            ?.takeIf { it.isNotBlank() }
            ?.stripLeadingSlash()
        val btnText = actionButton.actionTextView.text?.takeIf { it.isNotBlank() }
        val btnValue = actionButton.chatActionData.action
            ?.value?.takeIf { it.isNotBlank() }
            ?.stripLeadingSlash()

        return msgText != null && btnText != null &&
            btnText.toString().equals(msgText, ignoreCase = false) && btnValue == msgValue
    }

    /**
     * Removes at most one slash, so "//a" becomes "/a".
     */
    private fun String.stripLeadingSlash() =
        if (startsWith("/")) substring(1) else this

    private fun updateActionStates(messageActions: List<ChatAction>) {
        val disableCommands = messageActions

        // Every command is checked against every button. A button matched by several commands ends
        // with the last command's state, and a null isEnabled means enabled.
        for (cmd in disableCommands) {
            for (actionButton in actionButtonsList) {
                if (isSameAction(cmd, actionButton)) {
                    actionButton.setActionEnabled(cmd.isEnabled ?: true)
                }
            }
        }
    }

    fun updateActionsFromMessage(newMessage: ChatMessage) {
        newMessage.data.actionsData?.let { updateActionStates(it) }
    }

    /**
     * Color manager for chat bubble components, falling back to the given colors.
     */
    class ChatBubbleColors(
        context: Context,
        colorSet: ColorSet,
        private val borderColor: Int,
        private val backgroundColor: Int,
        private val textColor: Int
    ) : DefaultColorManager(colorSet, context) {
        /**
         * The palette color is tried first. Only if it resolves to null are the constructor colors
         * used, with SEPARATOR reusing the border color.
         */
        override fun colorFor(colorName: ColorName): Int {
            return ColorManager.ColorDefaults.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorName.BORDER -> borderColor
                ColorName.BACKGROUND -> backgroundColor
                ColorName.TEXT -> textColor
                ColorName.SEPARATOR -> borderColor
                else -> super.colorFor(colorName)
            }
        }
    }

    companion object
}
