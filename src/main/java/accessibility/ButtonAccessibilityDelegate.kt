/*
 * Builds what accessibility services say for an option cell. It reports the cell as a Button, can
 * drop the default activation hint, and can add extra text below the label.
 */
package accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.OptionCellView

@SuppressLint("UseSwitchCompatOrMaterialCode")
class ButtonAccessibilityDelegate(view: OptionCellView, private val elementData: FormField?, label: TextView, private var includeDefaultHint: Boolean)
    : FieldAccessibilityDelegate<OptionCellView>(view, elementData, label) {

    /**
     * Added on its own line after the label; null leaves that line empty.
     */
    private var extraDescription: String? = null
    private val viewClass = Button::class

    /**
     * When disabled, the hint is null, so the cell is announced without one.
     */
    override fun getHint() = when (includeDefaultHint) {
        true -> super.getHint()
        else -> null
    }

    override fun getContentLabel(): String {
        // The field text is only appended when a custom accessibility label is set
        val text = when {
            !elementData?.accessibilityLabel.isNullOrBlank() -> elementData?.text
            else -> null
        } ?: ""

        // With accessibility label "Pay", field text "10 EUR" and extra description "Due today",
        // this gives "Pay 10 EUR\nDue today".
        return "${super.getContentLabel()} $text\n${extraDescription ?: ""}"
    }
    override fun getViewClass() = viewClass

    fun setExtraDescription(description: String?) {
        extraDescription = description
    }

    fun setIncludeDefaultHint(value: Boolean) {
        this.includeDefaultHint = value
    }
}
