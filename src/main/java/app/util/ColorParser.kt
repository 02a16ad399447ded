/*
 * Turns server colour strings into ARGB ints, wraps a field's attachment payload as an array,
 * formats byte counts and sets a document icon. Hex values are parsed by hand first, and only
 * other text falls back to the platform's colour names.
 */
package app.util

import android.graphics.Color
import android.widget.ImageView
import chat.Attachment
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject
import res.R
import util.attachmentsJson
import java.util.Locale

/** Parsing of the colour values and chat attachment data the server sends. */
object ColorParser {

    /**
     * Parses "#RRGGBB", "#AARRGGBB", "0xRRGGBB", a bare "RRGGBB" / "AARRGGBB" hex string or a colour
     * name ("red"); null, blank or unparsable input gives null.
     */
    @JvmStatic
    fun parse(value: String?): Int? {
        val s = value?.trim().orEmpty()
        if (s.isEmpty()) return null
        val hex = when {
            s.startsWith("#") -> s.substring(1)
            s.startsWith("0x", ignoreCase = true) -> s.substring(2)
            else -> s
        }
        // Six digits get a fully opaque alpha, so "#FF0000" gives 0xFFFF0000. Eight digits are
        // read as AARRGGBB and keep the low 32 bits, so "80FF0000" gives 0x80FF0000 as a negative
        // int.
        if ((hex.length == 6 || hex.length == 8) && hex.all { Character.digit(it, 16) >= 0 }) {
            val v = hex.toLong(16)
            return if (hex.length == 6) (0xFF000000L or v).toInt() else v.toInt()
        }
        // Names such as "red" go to Color.parseColor, which throws IllegalArgumentException for
        // text it does not know; that becomes null here. A "0x" value of the wrong length also
        // ends here and gives null.
        return try {
            Color.parseColor(s)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** A colour that is already an int is kept as it is. */
    @JvmStatic
    fun parse(value: Int): Int? = value

    /** The field's attachments as an array (a single attachment object becomes a one-item array). */
    @JvmStatic
    fun parseChoices(field: FormField): JSONArray? = when (val payload = field.attachmentsJson()) {
        is JSONArray -> payload
        is JSONObject -> JSONArray().put(payload)
        else -> null
    }

    /** "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
    @JvmStatic
    fun formatFileSize(bytes: Int): String = formatFileSize(bytes.toLong())

    @JvmStatic
    fun formatFileSize(bytes: Long): String {
        // Below 1024, and for negative counts, the exact byte count is shown.
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var size = bytes / 1024.0
        var unit = 0
        // Divides by 1024 once per unit, stopping at TB. For example, 5,000,000 bytes is 4882.8
        // KB, then 4.77 MB, shown as "4.8 MB". Locale.US keeps the decimal point a dot.
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit])
    }

    /** Shows the document icon in place of an image for a document attachment. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun styleDocument(imageView: ImageView, attachment: Attachment) {
        imageView.setImageResource(R.drawable.ic_document)
    }
}
