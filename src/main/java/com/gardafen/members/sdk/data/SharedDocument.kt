/*
 * Keeps the files-list entry by reference and checks none of its keys, so any JSON object makes a
 * document.
 */
package com.gardafen.members.sdk.data

import org.json.JSONObject

/**
 * A file shared with the member (an entry of the files list's "files"). The row shows it from its
 * own JSON entry ("cell_data"), which is sent back as the selection when it is chosen.
 */
class SharedDocument(val rawData: JSONObject) {

    /** Reads one entry of "files". */
    object JsonDeserializer : app.json.JsonDeserializer<SharedDocument?> {
        /**
         * Never returns null despite the nullable type, because every object is accepted.
         */
        override fun fromJson(rawData: JSONObject): SharedDocument? = SharedDocument(rawData)
    }
}
