/*
 * Finds the optional pagination container, previous and next buttons, and page label on a screen,
 * using the names in PaginationModel, and shows or hides them. When a field is not found, its
 * setter does nothing.
 */
package pagination

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import app.model.PaginationModel
import app.util.ChatScreenChecks
import app.util.Strings
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen

class PaginationView(private val screen: Screen, private val pagination: PaginationModel) {
    private val container: FormField? = ChatScreenChecks.findField(screen, pagination.containerName, false)
    private val prevButton: FormField? = ChatScreenChecks.findField(screen, pagination.prevButtonName, false)
    private val nextButton: FormField? = ChatScreenChecks.findField(screen, pagination.nextButtonName, false)
    private val pageText: FormField? = ChatScreenChecks.findField(screen, pagination.pageTextName, false)

    /**
     * Despite the name, true shows the field and false hides it. Hiding uses GONE, so a hidden
     * field takes no layout space.
     */
    private fun setFieldHidden(field: FormField, visible: Boolean) {
        field.view?.run { visibility = if (visible) View.VISIBLE else View.GONE };

        // The hidden option in the field's params mirrors the view's visibility
        if (visible) {
            field.params.remove("TDFieldOptionHidden");
        }
        else {
            field.params.add("TDFieldOptionHidden");
        }
    }

    @SuppressLint("SetTextI18n")
    fun setPageText(page: Int) {
        // The page number arrives 1-based from the presenter. The title is set even when the view
        // is not a TextView.
        val text = Strings.format("Page %s", page)
        when {
            pageText?.view is TextView -> (pageText.view as TextView).text = text
        }
        pageText?.title = text
    }

    fun setNextEnabled(enabled : Boolean) {
        // A button that is not enabled is hidden rather than greyed out.
        nextButton?.let { field ->
            setFieldHidden(field, enabled)
        }
    }

    fun setPrevEnabled(enabled : Boolean) {
        prevButton?.let { field ->
            setFieldHidden(field, enabled)
        }
    }

    /**
     * The presenter only shows the container when there is more than one page.
     */
    fun setContainerVisible(visible : Boolean) {
        container?.let { field ->
            setFieldHidden(field, visible)
        }
    }
}
