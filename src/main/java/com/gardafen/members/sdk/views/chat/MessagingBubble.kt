package com.gardafen.members.sdk.views.chat

/** A message bubble of a message room: the same thing as [ChatFieldHost]. */
typealias MessagingBubble = ChatFieldHost
