/*
 * Reads a message thread's JSON once, at construction, into public fields; missing text keys
 * become empty strings and a missing count becomes 0. @JvmField exposes them to Java as plain
 * fields; subject and viewed stay writable, and writing them leaves rawData unchanged.
 */
package chat

import org.json.JSONObject

/**
 * A message thread of the message center. JSON keys: "message_id", "subject", "latest_message",
 * "updated_at_clean", "num_threads", "viewed".
 */
class ThreadItem(override val rawData: JSONObject) : InboxItem {

    /** The thread's message ID as text; "null" for the placeholder shown when there are none. */
    @JvmField
    val messageID: String = rawData.optString("message_id")

    @JvmField
    var subject: String = rawData.optString("subject")

    @JvmField
    val latestMessage: String = rawData.optString("latest_message")

    /** The time of the last update, formatted for display. */
    @JvmField
    val updatedAtCleanStr: String = rawData.optString("updated_at_clean")

    /** Number of messages in the thread. */
    @JvmField
    val numThreads: Int = rawData.optInt("num_threads")

    /**
     * The inbox ID is messageID unchanged, so threads with the same message ID share an inbox ID.
     */
    override val id: String get() = messageID

    override var viewed: Boolean = rawData.optBoolean("viewed")
}
