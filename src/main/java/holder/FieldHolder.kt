package holder

import chat.ChatProperty

/** A field view that takes property updates sent for its field (e.g. from a chat message). */
interface FieldHolder {
    /** Applies [property] to the view; false when the view has no use for it. */
    fun handleProperty(property: ChatProperty): Boolean
}
