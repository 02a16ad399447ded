/*
 * Lists the days a visit can be booked on, with display text and offset. SlotFinder tries them in
 * declaration order, so that order must follow the offset.
 */
package scheduling

/** The days a visit can be scheduled on, by their offset from today. */
enum class Day(val string: String, val offset: Int) {
    TODAY("Today", 0),
    TOMORROW("Tomorrow", 1);

    companion object {
        /**
         * The match ignores case and surrounding spaces; null or unknown text gives null.
         */
        @JvmStatic
        fun fromStringOrNull(value: String?): Day? = values().firstOrNull { it.string.equals(value?.trim(), ignoreCase = true) }
    }
}
