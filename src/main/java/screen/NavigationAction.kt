/*
 * Lets a field action run a navigation step through a single start call.
 */
package screen

/**
 * A navigation step a field action starts (push the named screen, close the modal, ...).
 */
interface NavigationAction {
    fun start()
}
