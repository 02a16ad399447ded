/*
 * Builds an abstract form field for choosing a visit date and then a time. Subclasses supply the
 * layout resource and a data model parsed from the field's JSON. bindViews inflates that layout,
 * wires the calendar picker to the model's date range and selectable-date filter, and styles the
 * labels. The time grid and visit-times label start hidden; the show and hide methods toggle them
 * with an animated transition under the scene root. setErrorStatus stores the flag and recolours
 * the title, frame, visit-times label and grid according to whether the date or the time is
 * missing.
 */
package com.gardafen.members.sdk.views.calendar

import android.annotation.SuppressLint
import android.graphics.Color
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.ErrorAwareField
import app.attachment.FieldErrorState
import app.attachment.FormFieldView
import app.attachment.ScheduleCalculator
import app.attachment.StateDrawable
import attachment.findViewGroup
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TDCalendarPicker
import display.DensityUtils
import fieldlayout.DefaultTypographyStyle
import calendardata.CalendarDataModel
import res.R
import app.screens.ScreenActions
import app.util.Strings
import app.util.ViewStyler
import util.setErrorState
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

abstract class CalendarFieldView<T : CalendarDataModel>(
    private val activityBase: MainActivity2,
    private val field: FormField,
    baseViewController: ScreenActions
) : FrameLayout(activityBase), FormFieldView, ErrorAwareField {
    /**
     * Validity and the error message both come from this validator, built once from the same
     * field.
     */
    private val fieldValidator = FieldErrorState(field)
    /**
     * Resolved once at construction and shared by the data model and the calendar picker, so both
     * work in the same zone.
     */
    private val timeZone: TimeZone = ScheduleCalculator.getTimeZone(baseViewController)
    private var errorStatus = false
    private val dayFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
    private var titleView: TextView? = null
    private var fieldContainer: FrameLayout? = null
    protected var calendarPickerView: TDCalendarPicker? = null
    private var visitTimesView: TextView? = null
    protected var timeSelectionGrid: SelectionGrid? = null
    private var timeSection: LinearLayout? = null
    private var errorMessageView: TextView? = null

    /**
     * Assigned in bindViews. Reading it earlier, including through the picker's selectable-date
     * filter, throws.
     */
    protected lateinit var calendarDataModel: T

    override fun isValid() = fieldValidator.isValid()

    override fun getBottomMargin() = 0

    override fun getField(): FormField = field

    /** Whether the field holds a whole value; the subclasses say what makes it whole. */
    open fun isFilled(): Boolean = getFieldValue() != null

    open fun getErrorStatus(): Boolean = errorStatus

    override fun getFieldErrorMessage(): String? = fieldValidator.fieldErrorMessage

    protected val targetTimeZone get() = timeZone

    /**
     * When no scene root can be found, the visibility changes that follow apply at once without
     * animation.
     */
    protected open fun beginSceneTransition() {
        sceneRootForTransition?.let { root ->
            TransitionManager.beginDelayedTransition(root)
        }
    }

    /**
     * Resolved on first use and then kept, including a null result. The lookup falls back to the
     * direct parent when no view with the scene-root id is found.
     */
    protected val sceneRootForTransition: ViewGroup? by lazy {
        findViewGroup(this, R.id.sceneRoot) ?: parent as? ViewGroup
    }

    /**
     * Must run before any other method that touches the views or calendarDataModel. Until then
     * every view reference is null.
     */
    fun bindViews(activityBase: MainActivity2) {
        field.view = this
        LayoutInflater.from(activityBase).inflate(layout, this)

        // Created before the picker is set up, because the filter lambda and initCalendar both
        // read this model. The cast throws if the "field_data" entry is absent or is not a
        // JSONObject.
        calendarDataModel = createDataModel(
            field.data["field_data"] as JSONObject,
            targetTimeZone
        )
        titleView = findViewById<TextView>(R.id.title)?.apply {
            text = Strings.localize("Visit date*")
            setTextColor(-11118761) // gray
            ViewStyler.applyTypography(this, DefaultTypographyStyle.LABEL)
        }
        // Unlike the other lookups this one is not null-safe, so the layout must contain this
        // container.
        fieldContainer = findViewById<FrameLayout>(R.id.fieldContainer).apply {
            val padding = DensityUtils.dpToPx(16)
            setPadding(padding, padding, padding, padding)
            background = createFieldBackground()
        }
        val header = findViewById<ImageView>(R.id.leftNav)
        val footer = findViewById<ImageView>(R.id.rightNav)
        // The picker receives the model's start and end as epoch milliseconds. Its navigation
        // arrows are attached only when both arrow views exist in the layout.
        calendarPickerView = findViewById<TDCalendarPicker>(R.id.calendarPicker)?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setDateSelectableFilter {
                calendarDataModel.isDateSelectable(it)
            }
            this.initCalendar(
                activityBase,
                field,
                calendarDataModel.startDate.time,
                calendarDataModel.endDate.time,
                targetTimeZone,
            )
            if (header != null && footer != null) {
                setNavigationButtons(header, footer)
            }
            setDividerHeight(DensityUtils.dpToPx(125))
            setSelection(0)
        }
        // Stays hidden until showVisitTimes runs for a chosen date.
        visitTimesView = findViewById<TextView>(R.id.visitTimes)?.apply {
            visibility = GONE
            setTextColor(-11118761) // gray
            ViewStyler.applyTypography(this, DefaultTypographyStyle.LABEL)
        }

        timeSelectionGrid = findViewById<SelectionGrid>(R.id.timeSelectionGrid)?.apply {
            visibility = GONE
            setSpacing(DensityUtils.dpToPx(16), DensityUtils.dpToPx(12))
        }

        timeSection = findViewById<LinearLayout>(R.id.timeSection)
        findViewById<ImageView>(R.id.errorIcon)?.apply {
            setColorFilter(-3591910) // red
        }
        errorMessageView = findViewById<TextView>(R.id.errorMessage)?.apply {
            setTextColor(-15197927)
            ViewStyler.applyTypography(this, DefaultTypographyStyle.MESSAGE)
        }
    }

    /**
     * The error style copies the default style and changes only strokeColor, to the same red used
     * for the title in error.
     */
    private fun createFieldBackground(): StateDrawable {
        val defaultBg = StateDrawable.Style(
            -1,
            -7236717,
            DensityUtils.dpToPxFloat(1F),
            DensityUtils.dpToPxFloat(8F)
        )
        val errorBg = defaultBg.copy(strokeColor = -3591910)

        val bg = StateDrawable()
        bg.setStyle(StateDrawable.ViewState.DEFAULT, defaultBg)
        bg.setStyle(StateDrawable.ViewState.ERROR, errorBg)
        return bg
    }

    protected abstract fun createDataModel(data: JSONObject, timeZone: TimeZone): T
    protected abstract val layout: Int

    /**
     * Also true when there is no picker, because the safe call then yields null.
     */
    protected open fun isDateMissing(isErrorStatus: Boolean) =
        isErrorStatus && calendarPickerView?.selectedDate == null

    /**
     * Unlike the date check, a missing grid yields null, which is not equal to false, so it never
     * counts as a missing time.
     */
    protected open fun isTimeMissing(isErrorStatus: Boolean) =
        isErrorStatus && timeSelectionGrid?.hasSelection() == false

    fun showTimeSection() {
        beginSceneTransition()
        timeSelectionGrid?.visibility = View.VISIBLE
    }

    /**
     * The selection is cleared before the grid is hidden, so a time picked for an earlier date is
     * not kept.
     */
    fun hideTimeSection() {
        beginSceneTransition()
        timeSelectionGrid?.clearSelection()
        visitTimesView?.visibility = View.GONE
        timeSelectionGrid?.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    fun showVisitTimes(date: Date) {
        visitTimesView?.apply {
            visibility = View.VISIBLE
            text = Strings.localize("Visit times for %s*", dayFormat.format(date))
        }
    }

    /**
     * The picker is looked up again and refreshed only when the bounds changed. The !! throws if
     * the layout has no picker.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            findViewById<TDCalendarPicker>(R.id.calendarPicker)!!.refreshLayout()
        }
    }

    /**
     * The activity is notified only when the error is cleared. Example: in error with a date
     * picked but no time, the title stays gray and the frame normal, while the visit-times label
     * turns red and the grid shows its error state. The animation starts only when entering error,
     * and the time section is visible only while in error.
     */
    override fun setErrorStatus(isErrorStatus: Boolean) {
        errorStatus = isErrorStatus
        if (!isErrorStatus) {
            activityBase.onFieldErrorCleared()
        }
        val isDateMissing = isDateMissing(errorStatus)
        titleView?.setTextColor(if (isDateMissing) -3591910 else -11118761) // red : gray
        fieldContainer?.setErrorState(isDateMissing)

        val isTimeMissing = isTimeMissing(errorStatus)
        visitTimesView?.setTextColor(if (isTimeMissing) -3591910 else -11118761) // red : gray
        timeSelectionGrid?.setErrorStatus(isTimeMissing)

        if (errorStatus) {
            beginSceneTransition()
        }
        timeSection?.visibility = if (isErrorStatus) View.VISIBLE else View.GONE
    }
    override fun hasErrorStatus() = errorStatus
    /**
     * The parameter is the message text itself, and null clears the label.
     */
    override fun setErrorMessage(status: String?) {
        errorMessageView?.text = status
    }
    override fun refresh() {}
    override fun reset() {}
    abstract override fun getFieldValue(): Any?

    protected open val errorTitle: String?
        get() = Strings.localize("Visit date")

    companion object {
        /** A plain calendar field: drawn as the date-picking calendar, [CalendarPickerField]. */
        const val fieldType = "calendarField"

        // Delegates entirely to CalendarPickerField.attach and returns its result.
        fun addToRoot(context: MainActivity2, root: ViewGroup, field: FormField, position: Int,
                      controllerActions: ScreenActions): Boolean =
            CalendarPickerField.attach(context, root, field, position, controllerActions)
    }
}
