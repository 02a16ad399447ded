/*
 * Builds the shared base of a form input row: a horizontal container whose background, icons and
 * hooks follow a FieldStatus, while subclasses supply the input, its text and the status
 * container. Options arrive as strings in tdField.params, and view-only and locked options
 * override whatever status is requested. The status setter is the single path for visual state: it
 * stores the resolved status, switches the BackgroundStateList, toggles icons, calls the matching
 * hook and updates the focus flag on MainActivity2 and the parent form's status. Async validation
 * runs through a lazily built AsyncValidator, whose callbacks drive the done and error icons,
 * loading state and asyncValidationListener. Subclasses call the setup steps in order: status
 * views, layout, then initial state.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.AnimatedCheckView
import com.gardafen.members.sdk.views.FormFieldView as FormView
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.form.text.field.container.DropdownField.ItemChangedListener
import components.BackgroundStateList
import app.attachment.ComponentStyle
import app.attachment.TimedEventListener
import components.getJsonValue
import app.util.LayoutApplier
import helpers.translate
import app.form.support.FieldIconFactory
import org.json.JSONArray
import res.DimenRes
import res.IdRes
import app.screen.BaseScreen
import units.dpToPx
import validation.AsyncValidator

abstract class FormFieldView(
    protected val tdField: FormField,
    protected val mainAct: MainActivity2,
    protected val controller: BaseScreen?,
    componentStyle: ComponentStyle = ComponentStyle.defaultStyle()
) : LinearLayout(mainAct), FieldContainer {

    /**
     * Made visible only by the VIEW_ONLY branch of the status setter.
     */
    protected val lockedIcon: View
    /**
     * Non-null only when the field has the async validation option, as is
     * iconAsyncValidationError.
     */
    protected val iconDone: AnimatedCheckView?
    protected val iconAsyncValidationError: ImageView?
    protected val backgroundStateList: BackgroundStateList

    override var asyncValidationListener: TimedEventListener? = null

    /**
     * True only when params contain the optional option; null params give false.
     */
    override var bypassIsValid: Boolean = tdField.params?.contains("TDFieldOptionIsOptional") == true

    // The view-only and locked options take precedence over the requested status.
    override var status: FieldStatus = if (tdField.params?.contains("TDFieldOptionViewOnly") == true)
        FieldStatus.VIEW_ONLY else FieldStatus.DEFAULT
        set(value) {
            // Example: requesting FOCUSED on a locked field stores DISABLED and runs the DISABLED
            // branch, with no focus flag set on the activity.
            var newStatus = value
            if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
                newStatus = FieldStatus.VIEW_ONLY
            } else if (tdField.params?.contains("TDFieldOptionLocked") == true) {
                newStatus = FieldStatus.DISABLED
            }
            // Stored before the branch runs, so the hooks and onCreateDrawableState already see
            // the new status.
            field = newStatus
            when (newStatus) {
                FieldStatus.DEFAULT -> {
                    backgroundStateList.setState(BackgroundStateList.State.DEFAULT)
                    onDefaultStatus()
                    // DEFAULT clears the activity's focus flag and resets the parent form to Idle;
                    // without a FormView parent the form reset does nothing.
                    mainAct.isFieldFocused = false
                    formStatus = FormView.FormStatus.Idle
                }

                FieldStatus.FOCUSED -> {
                    backgroundStateList.setState(BackgroundStateList.State.FOCUSED)
                    mainAct.isFieldFocused = true
                    onFocusedStatus()
                    (parent as? FormView)?.formStatus = FormView.FormStatus.Idle
                }

                FieldStatus.WARNING -> {
                    backgroundStateList.setState(BackgroundStateList.State.WARNING)
                    onWarningStatus()
                }

                FieldStatus.ERROR -> {
                    backgroundStateList.setState(BackgroundStateList.State.ERROR)
                    onErrorStatus()
                }

                FieldStatus.VIEW_ONLY -> {
                    backgroundStateList.setState(BackgroundStateList.State.LOCKED)
                    // Hides every child of the status container, including async icons added
                    // there, before the lock icon is shown.
                    statusContainer?.children?.forEach { it.visibility = View.GONE }
                    lockedIcon.visibility = View.VISIBLE
                    onViewOnlyStatus()
                }

                FieldStatus.DISABLED -> {
                    backgroundStateList.setState(BackgroundStateList.State.DISABLED)
                    // Unlike VIEW_ONLY, no lock icon is shown here.
                    statusContainer?.children?.forEach { it.visibility = View.GONE }
                    onDisabledStatus()
                }

                else -> {
                    // no-op
                }
            }
        }

    init {
        // Runs first so the container has its id, orientation and height before icons are built.
        configureLayout()

        lockedIcon = FieldIconFactory.createCenteredIcon(context)

        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            iconDone = FieldIconFactory.createLabelView(context)
            iconAsyncValidationError = createAsyncErrorIcon()
        } else {
            iconDone = null
            iconAsyncValidationError = null
        }

        // Replaces any background; from here on only the status setter changes its state.
        backgroundStateList = BackgroundStateList.create(componentStyle)
        background = backgroundStateList
    }

    private fun configureLayout() {
        // Height comes from a dimension resource; the 8dp top margin is converted to pixels by
        // dpToPx.
        val viewHeight = resources.getDimensionPixelSize(DimenRes.form_field_height)

        id = IdRes.form_field_container
        orientation = HORIZONTAL

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, viewHeight).apply {
            topMargin = dpToPx(8)
        }
    }

    private fun createAsyncErrorIcon(): ImageView {
        // A click shows the validator's current error through the activity, if there is one.
        return FieldIconFactory.createLeadingIcon(context).apply {
            setOnClickListener { onAsyncErrorIconClick(it) }
            this@FormFieldView.setLabelFor(id)
        }
    }

    protected fun addAsyncViews(container: ViewGroup) {
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            // Guarded by the same option that makes both icons non-null, so a null view is never
            // added; the error icon goes before the done icon.
            container.addView(iconAsyncValidationError)
            container.addView(iconDone)
        }
    }

    protected fun applyViewOnlyOption() {
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            // Assigned through the setter so the view-only branch hides status views and shows the
            // lock icon once children exist.
            status = FieldStatus.VIEW_ONLY
        }
    }

    /**
     * Called once the subclass has put its own icons in the status container: the async
     * validation icons follow them (see addAsyncViews).
     */
    protected fun setUpStatusContainer(container: ViewGroup) {
        addAsyncViews(container)
    }

    protected fun addStatusViews(container: ViewGroup) {
        setUpStatusContainer(container)
    }

    /**
     * Called once every child is added: a view-only field takes its view-only look (status views
     * hidden, locked icon shown), see applyViewOnlyOption.
     */
    protected fun applyLayout() {
        applyViewOnlyOption()
    }

    protected fun setUpLayout() {
        applyLayout()
    }

    /**
     * The last step of building a container: the preset value of an async-validated field is
     * checked, and the outcome reaches the asyncValidationListener (see runAsyncValidation).
     */
    protected fun applyInitialState() {
        runAsyncValidation()
    }

    protected fun refreshStatus() {
        applyInitialState()
    }

    protected fun setupListeners() {
        applyInitialState()
    }

    /**
     * Called when the input is left: an async-validated field checks its value again.
     */
    protected fun validateAsync() {
        revalidate()
    }

    /**
     * Called after the text was set in code, which the typing watcher does not see: an
     * async-validated, editable field schedules the check of its new value.
     */
    protected fun onValueChanged() {
        val params = tdField.params
        // Same conditions as runAsyncValidation, but an empty value is still scheduled here.
        if (params?.contains("TDFieldOptionAsyncValidation") == true &&
            params.contains("TDFieldOptionLocked") != true && params.contains("TDFieldOptionViewOnly") != true) {
            asyncValidator.scheduleValidate(fieldValue)
        }
    }

    protected fun notifyTextChanged() {
        onValueChanged()
    }

    /**
     * For containers whose text setter does not tell the change listener itself: it is told here,
     * then the new value is handled as in onValueChanged.
     */
    protected fun onTextUpdated() {
        itemChangedListener?.onItemChanged()
        onValueChanged()
    }

    /**
     * Reads and writes the parent FormView's status; with any other parent, reads give Idle and
     * writes are dropped.
     */
    protected var formStatus: FormView.FormStatus
        get() = (parent as? FormView)?.formStatus ?: FormView.FormStatus.Idle
        set(value) {
            (parent as? FormView)?.formStatus = value
        }

    override fun setContainerEnabled(enabled: Boolean) {
        this.isEnabled = enabled
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Enabling resets to DEFAULT even after an error; view-only and locked fields keep their
        // forced status through the setter.
        status = if (enabled) FieldStatus.DEFAULT else FieldStatus.DISABLED
    }

    override var fieldValue: String?
        get() = resolveFieldValue()
        set(value) {
            applyFieldValue(value)
        }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace)
        val currentStatus = status
        // The current status is passed to LayoutApplier.mergeDrawableStates together with the base
        // states.
        return LayoutApplier.mergeDrawableStates(drawableState, currentStatus)
    }

    abstract override fun setContainerFocusable(focusable: Boolean)

    abstract override fun setContainerFocusableInTouchMode(focusable: Boolean)

    abstract override val statusContainer: ViewGroup?

    abstract override var text: String

    /**
     * Defaults to text; resolveFieldValue falls back to this when no search item matches.
     */
    open val displayText: String?
        get() = this.text

    abstract override val leftIcon: View?

    protected abstract fun applyFieldValue(value: String?)

    /**
     * Example: search_data [{"text":"Paris","value":"75"}] and text "Paris" followed by a space
     * and the translated current_location give "75"; no match returns displayText, or "" when it
     * is null.
     */
    protected open fun resolveFieldValue(): String {
        val value = displayText ?: ""
        if (tdField.params?.contains("TDFieldOptionSearch") == true) {
            val trimmedText = text.replace(" ${translate("current_location")}", "")
            val searchData = getJsonValue(tdField, "search_data")
            if (searchData is JSONArray) {
                for (i in 0 until searchData.length()) {
                    val item = searchData.optJSONObject(i)
                    item?.optString("text")?.let { searchText ->
                        if (searchText.isNotEmpty() && trimmedText == searchText) {
                            return item.optString("value")
                        }
                    }
                }
            }
        }
        return value
    }

    abstract override var itemChangedListener: ItemChangedListener?

    protected open fun onErrorStatus() {}

    protected open fun onWarningStatus() {}

    protected open fun onDefaultStatus() {}

    protected open fun onFocusedStatus() {}

    protected open fun onViewOnlyStatus() {}

    protected open fun onDisabledStatus() {}

    /**
     * Built on first use, which includes reading asyncValidationError or clicking the error icon.
     */
    private val asyncValidator: AsyncValidator by lazy {
        createAsyncValidator()
    }

    /**
     * onWaiting hides both icons and shows loading; the other three callbacks set the icons and
     * then finish through reportValidation.
     */
    private fun createAsyncValidator() = AsyncValidator(
        field = tdField,
        controller = controller,
        onWaiting = { delay, value ->
            asyncValidationListener?.onError(delay, value)
            iconDone?.visibility = View.GONE
            iconAsyncValidationError?.visibility = View.GONE
            if (this is LoadingFieldContainer) {
                setLoading(true)
            }
        },
        onFail = { delay, error ->
            iconDone?.visibility = View.GONE
            iconAsyncValidationError?.visibility = View.VISIBLE
            reportValidation(translate("Validation Failed."), delay)
        },
        onSuccess = { delay, response ->
            iconAsyncValidationError?.visibility = View.GONE
            iconDone?.playCheckAnimation()
            reportValidation(translate("Validated Successfully."), delay)
        },
        onError = { delay, error ->
            iconDone?.visibility = View.GONE
            iconAsyncValidationError?.visibility = View.VISIBLE
            reportValidation(translate("Validation Failed"), delay)
        }
    )

    /**
     * Ends loading, clears the parent form's error message, hands the delay and current error to
     * the listener and announces the outcome for accessibility.
     */
    private fun reportValidation(message: String?, delay: Long) {
        if (this is LoadingFieldContainer) {
            setLoading(false)
        }
        (parent as? FormView)?.clearErrorMessage()
        asyncValidationListener?.onEvent(delay, asyncValidationError)
        announceForAccessibility(message)
    }

    protected fun runAsyncValidation() {
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            if (tdField.params?.contains("TDFieldOptionLocked") != true && tdField.params?.contains("TDFieldOptionViewOnly") != true) {
                // An empty preset text is not checked at setup.
                if (tdField.text.isNotEmpty()) {
                    asyncValidator.scheduleValidate(fieldValue)
                }
            }
        }
    }

    protected open fun triggerAsyncValidation() {
        // Calls validate directly rather than scheduleValidate.
        asyncValidator.validate(fieldValue)
    }

    protected open fun revalidate() {
        asyncValidator.revalidate(fieldValue)
    }

    /**
     * Reflects the validator's latest outcome; reading it creates the validator if needed.
     */
    val asyncValidationError: String?
        get() = asyncValidator.currentError()

    private fun onAsyncErrorIconClick(view: View) {
        val error = asyncValidator.currentError()
        // Nothing is shown while there is no current error.
        error?.let {
            mainAct.showError(it)
        }
    }
}
