/*
 * Callback that ScrollPaginator calls with each fetched page of type T.
 */
package pagination2

interface PaginationListener<T> {
    fun onPageReady(pageResponse: T)
}
