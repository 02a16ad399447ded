package app.model

/**
 * How a templated list is paged: the rows per page and the names of the screen fields that hold
 * the paging controls.
 */
data class PaginationModel(
    val perPage: Int,
    val containerName: String,
    val prevButtonName: String,
    val nextButtonName: String,
    val pageTextName: String
)
