package util

import app.attachment.AppUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen

/*
 * Values of the "data" the server sends with a screen or a field (see AppUtils.getScreenValue and
 * AppUtils.getFieldData): a top-level key, else a key of the nested "screen_data" / "field_data".
 */

/** A value of the field's data, or null. */
fun FormField.getFieldValue(key: String): Any? = AppUtils.getFieldData(this, key)

/** A value of the screen's data, or null (also for no screen). */
fun Screen?.getScreenValue(key: String): Any? = AppUtils.getScreenValue(this, key)
