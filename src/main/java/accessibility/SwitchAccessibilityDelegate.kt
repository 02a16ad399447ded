/*
 * Describes a switch field with a switch role. Its spoken state comes from the ToggleSwitch, and
 * it reports Button as its class name.
 */
package accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.ToggleSwitch

@SuppressLint("UseSwitchCompatOrMaterialCode")
class SwitchAccessibilityDelegate(view: SwitchFieldView, field: FormField?, label: TextView, private val tdSwitch: ToggleSwitch)
    : FieldAccessibilityDelegate<SwitchFieldView>(view, field, label) {

    private val switchClass = Button::class

    /**
     * Checked reads as selected and unchecked as not selected, the same texts the checkbox uses.
     */
    override fun getStateText() = when (tdSwitch.isChecked) {
        true -> localize("selected")
        else -> localize("not selected")
    }

    override fun getRoleName() = localize("switch")

    override fun getViewClass() = switchClass
}
