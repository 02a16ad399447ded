/*
 * Maps every string to Selection.NO_SELECTION, ignoring the input.
 */
package app.screens

private object NoSelectionMapper : (String) -> Selection {
    override fun invoke(it: String): Selection {
        return Selection.NO_SELECTION
    }

}
