/*
 * Draws a templated list's rows among a screen's own fields and keeps them in step with reloads
 * and paging. When screen data loads, loadScreenData either hands all rows to setFields or lets a
 * PaginationPresenter show page 0. setFields removes the previous row views, finds where in the
 * container the rows begin, and draws each row through createFieldView. The row views kept in
 * itemViews give the next insertion index and the views the state handlers act on. Lifecycle
 * callbacks are forwarded to open hooks, and formValues are copied into every request the screen
 * prepares.
 */
package app.screens

import android.view.View
import android.view.ViewGroup
import app.attachment.AppUtils
import app.event.AppEvent
import app.event.EventSource
import app.lists.TemplatedList
import app.model.PaginationModel
import app.screen.BaseScreen
import app.templating.FieldCreator
import app.templating.TemplatedListSource
import app.util.ActionEventState
import com.gardafen.members.sdk.api.ApiRequest
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import hg.R
import org.json.JSONArray
import org.json.JSONObject
import pagination.PaginationController
import pagination.PaginationPresenter
import pagination.PaginationView
import state.DefaultStateHandlers
import state.StateHandlers

/**
 * The screen of TemplatedListViewController: a templated list. Besides its own fields, the screen
 * shows one row per entry of a data set of its templated lists (see [TemplatedList]), each row
 * built from the templated field [typeName] with the entry's values. The data set is the one named
 * by [name]. With a "pagination" object in the screen data ({perPage, containerName,
 * prevButtonName, nextButtonName, pageTextName}) the rows are shown page by page.
 *
 * The values of a picked row ([formValues]) go with the screen's requests.
 */
open class ScreenFieldBase : BaseScreen(), FieldLabels {

    /** The key of the templated field the rows are built from. */
    open val typeName: String = "item"

    /** The values sent with the screen's requests (the picked row's values). */
    var formValues: HashMap<String, Any?> = HashMap()

    /** The screen's model under the name the templated screens read it by. */
    val screens: Screen
        get() = screen

    /** The layout the screen's fields and the rows are drawn into. */
    val screenItemsContainer: ViewGroup
        get() = contentLayout

    /**
     * Replaced on each load of a non-null screen; read by currentTemplate.
     */
    private var templatedList: TemplatedList? = null
    /**
     * Present only while the screen is paged; reset to null when a load finds no paging.
     */
    private var pagination: PaginationPresenter? = null
    /**
     * The row views in container order. They give the next insertion index and are all removed on
     * every setFields.
     */
    private val itemViews = mutableListOf<View>()
    /**
     * The fields last passed to setFields, read for the label and the placeholder.
     */
    private var shownFields: List<FormField> = emptyList()
    /**
     * The container index of the first row, worked out at the start of every setFields.
     */
    private var rowsStartIndex = 0

    /** The templated lists of the loaded screen; null before it is loaded. */
    fun currentTemplate(): TemplatedList? = templatedList

    /** The name of the data set the rows show: the screen's "templated_data_key", else its name. */
    fun name(): String =
        AppUtils.getScreenValue(screen, "templated_data_key") as? String ?: screen?.name ?: ""

    /** The paging of the rows; null when the screen is not paged. */
    fun listPagination(): PaginationController? = pagination

    /**
     * The position among the screen's fields where the rows begin: before the paging controls
     * when the screen has them, else after the last field.
     */
    open fun findMapFieldIndex(screen: Screen): Int {
        val model = paginationModel(screen)
        // For example, with containerName "pager" as field 4 of 6, the rows go at 4. A missing
        // container or no paging gives -1, and the rows then go after the last field.
        val controls = model?.let { m -> screen.fields.indexOfFirst { it.name == m.containerName } } ?: -1
        return if (controls != -1) controls else screen.fields.size
    }

    /** Views left out of the screen's state handling (see [createStateHandlers]). */
    open fun getExcludedViews(): MutableSet<View> = mutableSetOf()

    /** The views the screen's states apply to: the root view, the field views and the rows. */
    open fun getTouchableViews(): ArrayList<View> {
        val views = ArrayList<View>()
        rootView?.let { views.add(it) }
        fieldViews.values.filterNotNullTo(views)
        views.addAll(itemViews)
        return views
    }

    override fun createStateHandlers(): StateHandlers =
        DefaultStateHandlers({
            val excluded = getExcludedViews()
            // The views are gathered each time this lambda runs, so it sees the rows drawn by
            // then. The set drops excluded views and duplicates and keeps the order.
            getTouchableViews().filterNotTo(LinkedHashSet<View>()) { it in excluded }
        }, createDefaultStateHandlersProvider())

    /** The screen is shown. */
    open fun onStart() {
    }

    /** The screen is no longer shown. */
    open fun onScreenHidden() {
    }

    /** The activity reported an event (e.g. it came back to the front). */
    open fun onActivityEvent(activityType: AppEvent, map: HashMap<EventSource?, Any?>?) {
    }

    override fun onWillAppear() {
        super.onWillAppear()
        onStart()
    }

    override fun onWillDisappear() {
        super.onWillDisappear()
        onScreenHidden()
    }

    override fun onActivityChanged(event: AppEvent, data: HashMap<EventSource?, Any?>?) {
        super.onActivityChanged(event, data)
        onActivityEvent(event, data)
    }

    /**
     * Changes the JSON of one row's field before it is read: [dataModel] is the row's entry,
     * [itemIndex] its index in the data set, [screenIndex] its position among the rows shown.
     */
    open fun prepareItemField(dataModel: JSONObject, itemField: JSONObject, itemIndex: Int, screenIndex: Int) {
    }

    /** Draws one row's field where the rows go; returns its view, or null when none was drawn. */
    open fun createFieldView(field: FormField): View? {
        val container = screenItemsContainer
        val before = container.childCount
        // Rows follow one another from rowsStartIndex: a start of 3 with two rows drawn gives 5.
        // The index is clamped to the child count, so a shorter container takes the row at its
        // end.
        val index = (rowsStartIndex + itemViews.size).coerceIn(0, before)
        addFieldView(container, index, field)
        // No new child means no view was produced, so nothing is tagged or tracked.
        if (container.childCount == before) return null
        // The child read back at the insertion index is taken as the view just drawn.
        val view = container.getChildAt(index)
        view.setTag(R.id.gardafen_templated_view_type_tag, field.data[FieldCreator.TEMPLATE_TYPE_KEY])
        itemViews.add(view)
        return view
    }

    override fun onScreenDataLoaded(s: Screen?) {
        super.onScreenDataLoaded(s)
        loadScreenData(s)
    }

    /** Reads the templated lists of [screen] and draws the rows (the first page when paged). */
    open fun loadScreenData(screen: Screen?) {
        // A null screen leaves the rows and paging from the previous load in place.
        if (screen == null) return
        val list = TemplatedList.fromScreen(screen)
        templatedList = list
        val source = TemplatedListSource(list, name(), typeName, ::prepareItemField)
        val model = paginationModel(screen)
        if (model != null) {
            pagination = PaginationPresenter(source, model, PaginationView(screen, model), this).also {
                it.goToPage(0)
            }
        } else {
            pagination = null
            // An unpaged screen builds and draws every row of the data set at once.
            setFields(source.buildRows(source.rows.indices))
        }
    }

    /** Shows [fields] as the rows, in place of the ones shown before. */
    override fun setFields(fields: List<FormField>) {
        // Old rows are removed before rowsStart runs, because they sit before the anchor field and
        // would otherwise shift its index.
        itemViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        itemViews.clear()
        shownFields = fields
        rowsStartIndex = rowsStart()
        fields.forEach { createFieldView(it) }
    }

    /** The title of the first row shown. */
    override fun getLabel(): String = shownFields.firstOrNull()?.title.orEmpty()

    /** The placeholder of the first row shown. */
    override fun getPlaceholder(): String = shownFields.firstOrNull()?.placeholder.orEmpty()

    /** Adds the picked row's values to an outgoing request. */
    open fun addRequestParams(request: ApiRequest) {
        // A value replaces any param of the same name already in the request.
        formValues.forEach { (key, value) -> request.params[key] = value }
    }

    override fun onPrepareRequest(request: ApiRequest) {
        // The base params are set first, so the picked row's values override them.
        super.onPrepareRequest(request)
        addRequestParams(request)
    }

    /** Applies the screen states that the event [action] sets among [destinations] (a field's event states). */
    fun triggerActionEvent(action: ActionEventState, destinations: JSONArray?) {
        val matches = action.matching(destinations)
        for (i in 0 until matches.length()) {
            // Entries are applied in order, and an entry without a states array is skipped.
            matches.optJSONObject(i)?.optJSONArray("states")?.let { updateStates(it) }
        }
    }

    /** The container child index where the rows begin: at the view of the field they go before. */
    private fun rowsStart(): Int {
        val container = screenItemsContainer
        val s = screen ?: return container.childCount
        // The anchor is the field at findMapFieldIndex. An index past the last field, as with no
        // paging, or a field without a view, puts the rows at the end of the container. So does a
        // view that is not in this container.
        val before = s.fields.getOrNull(findMapFieldIndex(s))?.view ?: return container.childCount
        val index = container.indexOfChild(before)
        return if (index >= 0) index else container.childCount
    }

    private fun paginationModel(screen: Screen): PaginationModel? {
        // The screen value is read first, then the raw screen data.
        val json = AppUtils.getScreenValue(screen, "pagination") as? JSONObject
            ?: screen.data["pagination"] as? JSONObject
            ?: return null
        val perPage = json.optInt("perPage", 0)
        // A missing, zero or negative perPage returns null, which leaves the screen unpaged.
        if (perPage <= 0) return null
        return PaginationModel(
            perPage,
            json.optString("containerName"),
            json.optString("prevButtonName"),
            json.optString("nextButtonName"),
            json.optString("pageTextName")
        )
    }
}
