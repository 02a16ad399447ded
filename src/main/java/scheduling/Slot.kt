package scheduling

/** A visit time: a day and a time on it. */
data class Slot(val day: Day, val time: TimeOfDay)
