/*
 * Describes a check cell as a checkbox whose spoken state comes from a separate check button view.
 */
package accessibility

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CellWithCheckView
import kotlin.reflect.KClass

open class CheckBoxAccessibilityDelegate(view: CellWithCheckView, field: FormField?, label: TextView, private val checkButton: View)
    : FieldAccessibilityDelegate<CellWithCheckView>(view, field, label) {

    private val checkBoxClass = CheckBox::class

    /**
     * The state follows the check button's selected flag, not a checked property.
     */
    override fun getStateText() = when (checkButton.isSelected) {
        true -> localize("selected")
        else -> localize("not selected")
    }

    /**
     * This role is spoken alongside the label and the state text.
     */
    override fun getRoleName(): String? {
        return localize("checkbox")
    }

    override fun getViewClass(): KClass<out View> {
        return checkBoxClass
    }
}
