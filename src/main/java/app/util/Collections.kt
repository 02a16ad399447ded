/*
 * Small extensions: a test of whether one range lies inside another, and a typed search of a mixed
 * iterable.
 */
package app.util

/*
 * Collection helpers.
 */

/** Whether every index of the other range lies in this one (an empty range at a valid start counts). */
fun IntRange.containsRange(other: IntRange): Boolean = other.first >= first && other.last <= last

/** The first element that is an instance of the class, cast to it; null when there is none. */
fun <T> Iterable<*>.firstInstanceOf(type: Class<T>): T? {
    // Null elements are skipped, since isInstance is false for null. The first match in iteration
    // order wins.
    for (element in this) {
        if (type.isInstance(element)) return type.cast(element)
    }
    return null
}
