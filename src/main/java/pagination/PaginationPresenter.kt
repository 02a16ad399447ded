/*
 * Splits a template's rows into fixed-size pages and keeps the screen in step with the current
 * page. Each change of currentPage builds the rows in visibleRange and hands them to the
 * FieldLabels controller, then updates the page text and buttons through PaginationView. The
 * controller is held weakly; once it is gone, page changes still update the controls but push no
 * rows.
 */
package pagination

import app.model.PaginationModel
import app.screens.FieldLabels
import app.templating.TemplateDataSource
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.min

class PaginationPresenter(private val fieldBuilder: TemplateDataSource,
                          private val paginationModel: PaginationModel,
                          private val paginationControl: PaginationView,
                          controller: FieldLabels)
        : PaginationController {
    private val controllerRef = WeakReference(controller)
    private val totalFields = fieldBuilder.rows.size
    val perPage = paginationModel.perPage
    /**
     * This rounds up so a partial last page counts: 23 rows at 10 per page give 3 pages.
     */
    val pageCount = ceil(totalFields.toDouble() / perPage).toInt()

    var currentPage = 0
        set(value) {
            // The page is clamped to the valid range, and every assignment refreshes, even one
            // that leaves the page unchanged.
            field = value.coerceIn(0, pageCount - 1)

            refresh()
        }

    override val visibleRange: IntRange
        get() {
            val start = currentPage * paginationModel.perPage
            // The end is inclusive and capped at the last row: page 2 of 23 rows at 10 per page
            // gives 20..22.
            val end = min((currentPage + 1) * paginationModel.perPage, totalFields) - 1

            return IntRange(start, end)
        }

    init {
        // Construction only sets the container and the controls; no rows are pushed until
        // currentPage is first assigned.
        paginationControl.setContainerVisible(pageCount > 1)

        updateControls()
    }

    override fun goToPage(index: Int) {
        // This takes a row index, not a page number: index 15 at 10 per page selects page 1.
        // Indexes outside every page are ignored.
        val page = index / perPage

        when {
            page < 0 || page >= pageCount -> {

            }
            else -> currentPage = page
        }
    }

    override fun nextPage(): Boolean {
        val visible = hasNextPage()

        when {
            visible -> currentPage += 1
        }

        return visible
    }

    override fun previousPage(): Boolean {
        val visible = hasPreviousPage()

        when {
            visible -> currentPage -= 1
        }

        return visible
    }

    private fun hasNextPage(): Boolean {
        return currentPage < pageCount - 1
    }

    private fun hasPreviousPage(): Boolean {
        return currentPage > 0
    }

    private fun refresh() {
        pushPageToController()
        updateControls()
    }

    private fun updateControls() {
        paginationControl.setPageText(currentPage + 1)
        paginationControl.setPrevEnabled(hasPreviousPage())
        paginationControl.setNextEnabled(hasNextPage())
    }

    private fun pushPageToController() {
        controllerRef.get()?.setFields(fieldBuilder.buildRows(visibleRange))
    }
}
