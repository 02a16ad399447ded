/*
 * Page navigation over indexed rows, exposing the visible index range.
 */
package pagination

interface PaginationController {

    val visibleRange : IntRange

    fun goToPage(field: Int)
    fun nextPage(): Boolean
    fun previousPage(): Boolean
}
