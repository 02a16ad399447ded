package chat

import org.json.JSONObject

/** An entry of the message center: a message thread or a message room. */
interface InboxItem {
    /** The entry's JSON as the server sent it. */
    val rawData: JSONObject
    /** The entry's ID. */
    val id: String
    /** Whether the member has read the entry. */
    var viewed: Boolean
}
