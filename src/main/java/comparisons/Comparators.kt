/*
 * Builds comparators that try key selectors in order until one gives a non-zero result, and place
 * a null key before any non-null key. naturalOrder returns one shared comparator, cast to the type
 * the caller asks for.
 */
package comparisons

private fun <T> compareValuesByImpl(a: T, b: T, selectors: Array<out (T) -> Comparable<*>?>): Int {
    for (fn in selectors) {
        val v1 = fn(a)
        val v2 = fn(b)
        val diff = compareValues(v1, v2)
        if (diff != 0) return diff
    }
    return 0
}

fun <T> compareValuesBy(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
    // An empty selector list throws IllegalArgumentException.
    require(selectors.size > 0)
    return Comparator { a, b -> compareValuesByImpl(a, b, selectors) }
}

fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    // The same reference, including two nulls, counts as equal, so compareValues(null, 3) is -1
    // and compareValues(3, null) is 1.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any>).compareTo(b)
}

fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    return NaturalOrderComparator as Comparator<T>
}
