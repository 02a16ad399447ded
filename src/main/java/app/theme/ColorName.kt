/*
 * Lists the palette colours. Each constant's key is derived from its name, so renaming a constant
 * changes the key the server must send.
 */
package app.theme

/**
 * The named colours of a palette. [key] is the name the server uses for the colour in a palette
 * object (e.g. "text_color", "selected_background_color").
 */
enum class ColorName {
    PRIMARY,
    SECONDARY,
    TERTIARY,
    DEFAULT,
    ACTIVE,
    DISABLED,
    TEXT,
    TEXT_INPUT,
    TEXT_INPUT_OUTLINE,
    ACTION_TEXT,
    ACTION_DISABLE_TEXT,
    BACKGROUND,
    SELECTED_BACKGROUND,
    BORDER,
    SELECTED_BORDER,
    OUTLINE,
    SEPARATOR,
    ARROW,
    TIMESTAMP,
    AVATAR_BACKGROUND,
    AVATAR_TEXT,
    FAST_SCROLL,
    NEW_MESSAGE;

    /**
     * For example, SELECTED_BACKGROUND gives "selected_background_color" and TEXT_INPUT_OUTLINE
     * gives "text_input_outline_color".
     */
    val key: String
        get() = name.lowercase() + "_color"
}
