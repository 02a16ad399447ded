package util

import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "attachments" value of the field's data as the server sent it: a [JSONObject] (one
 * attachment) or a [JSONArray] (several); null when there is none or it is of another type.
 */
fun FormField.attachmentsJson(): Any? = when (val value = data?.get("attachments")) {
    is JSONObject, is JSONArray -> value
    else -> null
}
