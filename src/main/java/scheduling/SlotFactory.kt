/*
 * Builds a Slot from a day and a time, callable from Java as a static method.
 */
package scheduling

/** Builds slots. */
object SlotFactory {
    @JvmStatic
    fun create(day: Day, time: TimeOfDay): Slot = Slot(day, time)
}
