/*
 * Turns a checkbox container into a single-choice radio group. When clearErrorStatuses receives an
 * option's checkbox, it sends an onItemSelect action for that option, unchecks every other checked
 * option, runs the base handling and then notifies the selection listener. The field value and the
 * selected name both come from the first checked option found in field.options order.
 */
package com.gardafen.members.sdk.views

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.data.FieldAction
import app.util.ActionHelper
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import app.screens.ScreenActions

class RadioButtonFieldView(
    activity: MainActivity,
    controller: ScreenActions,
    field: FormField
) : FormCheckboxContainerView(activity, field, controller) {

    private var selectionListener: Executable? = null

    //region Checkbox Implementation

    override val checkboxMode get() = CheckBoxFieldOptionView.CheckboxMode.MODE_RADIOBUTTON

    /**
     * If checkbox is null or matches no option, no action is sent and every checked option is
     * unchecked.
     */
    override fun clearErrorStatuses(checkbox: CheckBoxFieldOptionView?) {
        for (option in field.options) {
            val cb = option.view
            if (cb is CheckBoxFieldOptionView) {
                if (cb == checkbox) {
                    // The action carries the option's name, and its parameters are built from the
                    // whole field.
                    controller.sendAction(FieldAction("onItemSelect", option.name), ActionHelper.buildFieldParams(field))
                } else if (cb.isCheckedState()) {
                    cb.setChecked(false)
                }
            }
        }
        // Other options are unchecked before the base handling runs.
        super.clearErrorStatuses(checkbox)
        // The listener runs last, after the selection and error statuses are settled.
        selectionListener?.execute()
    }

    //endregion

    //region Selected Options

    val selectedFieldName: String?
        get() = getSelectedFieldOption()?.name

    /**
     * A linear scan that returns the first checked option. It gives null when none is checked or
     * no option view is a CheckBoxFieldOptionView.
     */
    private fun getSelectedFieldOption(): FieldOption? {
        for (option in field.options) {
            var cb = option.view
            if (cb is CheckBoxFieldOptionView) {
                if (cb.isCheckedState())
                    return option
            }
        }
        return null
    }

    //endregion

    //region FormFieldView Override

    override fun getFieldValue(): String? {
        // Returns the option's value, while selectedFieldName returns its name.
        return getSelectedFieldOption()?.value
    }

    override fun isFieldFilled(): Boolean {
        // The field counts as filled only when getFieldValue returns a non-null value.
        return getFieldValue() != null
    }

    //endregion

    //region Listener

    fun setSelectionChangeListener(selectionChangeListener: Executable) {
        this.selectionListener = selectionChangeListener
    }

    //endregion

    //region Factory

    companion object Factory {

        private var FIELD_TYPE = "formRadioButtons"

        fun getFieldType() = FIELD_TYPE

        fun create(context: MainActivity, root: ViewGroup, field: FormField, index: Int, controllerActions: ScreenActions): Boolean {
            val edit = RadioButtonFieldView(context, controllerActions, field)
            ScreenFieldRenderer.Helper.addFieldView(edit, root, index)
            // Unlike the spinner factory, padding is applied only when the root is a
            // ConstraintLayout.
            if (root is ConstraintLayout)
                ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            return true
        }
    }
    //endregion
}
