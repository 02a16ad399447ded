package app.rows

/**
 * The rows a templated list builds at one time: the indices of its data rows, e.g. the rows of the
 * page a pagination presenter shows.
 */
typealias RowContext = IntRange
