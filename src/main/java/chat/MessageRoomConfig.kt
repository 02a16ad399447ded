/*
 * Holds a message room's permissions and input settings, parsed by the companion's fromJson. Flags
 * arrive as integers, where only 1 means true, and the allowed file types arrive as a JSON array.
 */
package chat

import org.json.JSONObject
import app.json.JsonDeserializer

/** Holds configuration data for a message room. */
data class MessageRoomConfig(
    val isWritingAllowed: Boolean,
    val isPhotoLibraryAllowed: Boolean,
    val isCameraAllowed: Boolean,
    val isInputHidden: Boolean,
    val allowedFileTypes: List<String>?

) {

    companion object Factory : JsonDeserializer<MessageRoomConfig> {
        private const val ALLOW_WRITING_KEY = "allow_writing"
        private const val ALLOW_PHOTO_LIBRARY_KEY = "allow_photo_library"
        private const val ALLOW_CAMERA_KEY = "allow_camera"
        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"
        private const val ALLOW_FILE_TYPES_KEY = "allow_file_types"
        const val CONFIGURATION_KEY = "configuration"

        override fun fromJson(rawData: JSONObject): MessageRoomConfig {
            // A missing key defaults to allowed, while any integer other than 1 means not allowed,
            // so {"allow_writing":0} and {"allow_writing":2} both give false.
            val allowWriting = rawData.optInt(ALLOW_WRITING_KEY, 1) == 1
            val allowPhotoLibrary = rawData.optInt(ALLOW_PHOTO_LIBRARY_KEY, 1) == 1
            val allowCamera = rawData.optInt(ALLOW_CAMERA_KEY, 1) == 1
            // Unlike the allow flags, a missing key defaults to 0, so the input stays visible
            // unless the value is exactly 1.
            val isInputHidden = rawData.optInt(IS_INPUT_HIDDEN_KEY, 0) == 1
            // Stays null when the key is missing or is not an array, which is distinct from an
            // empty list for [].
            val allowedFileTypes = rawData.optJSONArray(ALLOW_FILE_TYPES_KEY)?.run {
                (0 until length()).mapNotNull {
                    val value = opt(it)
                    // Strings pass through unchanged, and other entries such as numbers are kept
                    // as their toString text, so 5 becomes "5".
                    value as? String ?: value?.toString()
                }
            }
            return MessageRoomConfig(
                isWritingAllowed = allowWriting,
                isPhotoLibraryAllowed = allowPhotoLibrary,
                isCameraAllowed = allowCamera,
                isInputHidden = isInputHidden,
                allowedFileTypes = allowedFileTypes
            )
        }
    }
}
