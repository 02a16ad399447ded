/*
 * Reads a message room's JSON once, at construction, into fields, with -1 as the room ID when
 * "message_room_id" is missing. viewed starts from "read" and can change afterwards without
 * touching rawData.
 */
package chat

import org.json.JSONObject

/**
 * A message room of the inbox. JSON keys: "message_room_id", "title", "subtitle", "updated_at",
 * "read". The placeholder shown for an empty inbox has no room ID. Two items are equal when they
 * stand for the same room.
 */
class RoomItem(override val rawData: JSONObject) : InboxItem {

    /** The room's ID; -1 for the placeholder. */
    val messageRoomId: Int = rawData.optInt("message_room_id", -1)

    val title: String = rawData.optString("title")

    val subtitle: String = rawData.optString("subtitle")

    val updatedAt: String = rawData.optString("updated_at")

    /**
     * The inbox ID is the room number as text, e.g. 42 gives "42", and the placeholder's ID is
     * "-1".
     */
    override val id: String get() = messageRoomId.toString()

    override var viewed: Boolean = rawData.optBoolean("read")

    /** True for the placeholder room shown when the inbox is empty. */
    fun isEmpty(): Boolean = messageRoomId == -1

    override fun equals(other: Any?): Boolean =
        other is RoomItem && !isEmpty() && messageRoomId == other.messageRoomId

    /**
     * The hash is the room ID itself, so two rooms that are equal always share a hash.
     */
    override fun hashCode(): Int = messageRoomId
}
