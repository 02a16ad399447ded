/*
 * Names the two halves of a 12-hour clock with their text; fromString turns null and blank input
 * into PM instead of failing.
 */
package scheduling

/** The half of a 12-hour clock. */
enum class AmPm(val string: String) {
    AM("AM"),
    PM("PM");

    companion object {
        /** "AM" (any case) is AM; anything else is PM. */
        @JvmStatic
        fun fromString(value: String?): AmPm = if (value?.trim()?.equals("AM", ignoreCase = true) == true) AM else PM
    }
}
