package com.gardafen.members.sdk.views.chat;

import com.gardafen.members.sdk.data.FormField;

import chat.ChatMessage;
import chat.ChatParticipant;

/**
 * A view that shows one message of a chat room (a bubble): the message it shows, the field it was
 * drawn from, and the sender's avatar.
 */
public interface ChatFieldHost {

    /** The message this view shows. */
    ChatMessage getChatMessage();

    /** The form field the view was drawn from. */
    FormField getViewField();

    /** Shows the avatar of the participant that sent the message (initials when it has no image). */
    void setAvatarImage(ChatParticipant participant);

    /** Shows a bundled drawable, named by file name, as the avatar. */
    void setAvatarImage(String fileName);
}
