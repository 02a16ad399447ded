/*
 * An enum with a single value, marking that a search has no location choice.
 */
package app.screens

/**
 * The location choice of a search; NO_SELECTION when none was made.
 */
enum class Selection {
    NO_SELECTION
}
