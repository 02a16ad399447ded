/*
 * Holds the join data: the nested Session names the adapter type, and data carries the adapter's
 * own fields as raw JSON.
 */
package session

import org.json.JSONObject

/**
 * What the server sends to join a call's media session: which media adapter serves it
 * (session.adapterType) and the adapter's own session data.
 */
class SessionPayload(
    val session: Session,
    val data: JSONObject
) {
    class Session(val adapterType: String)
}
