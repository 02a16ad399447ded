/*
 * A vertical container field. After it is added to the root, the screen renderer adds every inner
 * field of the field's layouts into it. Value reads, writes, refresh and reset all go through each
 * inner field's view that is a FormFieldView, found through the inner field's view property.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FormField
import fieldlayout.FieldRenderer
import fieldlayout.ScreenFieldRenderer

/**
 * A field made of other fields: the fields of its layouts are rendered one below the other inside
 * it by the screen's renderer. Its value maps each inner field's name to that field's value.
 * Inner fields are not registered by name on the screen.
 */
@SuppressLint("ViewConstructor")
class CompositeFieldView(context: Context, private val field: FormField) : LinearLayout(context), FormFieldView {

    init {
        // Links the field to this view; other code reaches views the same way as childViews does
        // here.
        field.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /** The inner fields, in the order of the field's layouts. */
    val childFields: List<FormField>
        get() = this.field.fieldLayouts.flatMap { it.containerFields }

    /**
     * Each inner field is rendered into this view. Inner fields whose views are not FormFieldViews
     * are skipped by every later value, refresh and reset call.
     */
    private fun addChildren(renderer: FieldRenderer) {
        for (child in childFields) {
            renderer.addField(this, null, child)
        }
    }

    private fun childViews(): List<FormFieldView> = childFields.mapNotNull { it.view as? FormFieldView }

    override fun getFieldValue(): Any? {
        val values = HashMap<String, Any?>()
        for (child in childFields) {
            // Nameless inner fields are left out of the map. A named inner field without a
            // FormFieldView maps to null.
            val name = child.name ?: continue
            values[name] = (child.view as? FormFieldView)?.fieldValue
        }
        return values
    }

    override fun getField(): FormField = field

    override fun refresh() = childViews().forEach { it.refresh() }

    override fun reset() = childViews().forEach { it.reset() }

    /** Takes a map of inner field names to values and gives each inner field its value. */
    override fun setFieldValue(value: Any?) {
        // A value that is not a map is ignored. Names missing from the map leave their fields
        // unchanged, while a key mapped to null passes null on.
        val values = value as? Map<*, *> ?: return
        for (child in childFields) {
            if (values.containsKey(child.name)) {
                (child.view as? FormFieldView)?.setFieldValue(values[child.name])
            }
        }
    }

    override fun getBottomMargin() = 0

    companion object {
        const val fieldType = "compositeField"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, renderer: FieldRenderer): Boolean {
            val view = CompositeFieldView(context, field)
            // The view goes onto the root before its children are rendered, so the renderer adds
            // them into a view that is already in place.
            val added = ScreenFieldRenderer.Helper.addToParent(context, root, index, view, field)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            view.addChildren(renderer)
            return added
        }
    }
}
