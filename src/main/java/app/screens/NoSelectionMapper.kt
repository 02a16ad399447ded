package app.screens

/**
 * Ignores the input string; every value maps to NO_SELECTION.
 */
private object NoSelectionMapper : (String) -> LocationSearchController.Selection {
    override fun invoke(it: String): LocationSearchController.Selection {
        return LocationSearchController.Selection.NO_SELECTION
    }

}
