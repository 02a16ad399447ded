/*
 * Orders values by swapping the operands, b.compareTo(a); reversed returns the
 * NaturalOrderComparator singleton.
 */
package comparisons

internal object ReverseOrderComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return NaturalOrderComparator
    }
}
