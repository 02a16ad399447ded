/*
 * Adds to the message room a static check that decides from the screen data whether a chat can
 * still be shown.
 */
package app.screens

import app.attachment.AppUtils
import com.gardafen.members.sdk.data.Screen

/**
 * The care team's chat opened for "QuickBloxViewController", a message room shown as a modal: the
 * server's messages as bubbles, the member's sent with the screen's action. NavigationController
 * asks [isChatOpen] before it shows the screen, and shows "This chat is closed" instead when the
 * server marks the chat session closed.
 */
class QuickbloxChatScreen : MessageRoomScreen() {

    companion object {
        /** The screen-data flag the server sets once the chat session has ended. */
        private const val CHAT_SESSION_CLOSED_KEY = "chatSessionIsClosed"

        /** True unless the screen is missing or its data says the chat session is closed. */
        @JvmStatic
        fun isChatOpen(screen: Screen?): Boolean {
            // A missing screen counts as closed, so there is nothing to show.
            if (screen == null) return false
            val closed = AppUtils.getScreenValue(screen, CHAT_SESSION_CLOSED_KEY)
            // The flag means closed when it is the boolean true or any text equal to true ignoring
            // case, e.g. "TRUE". A missing flag gives null, which is neither, so the chat counts
            // as open.
            return !(closed == true || closed?.toString().equals("true", ignoreCase = true))
        }
    }
}
