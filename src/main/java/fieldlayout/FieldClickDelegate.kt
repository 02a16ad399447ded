/*
 * Gives a container field's click overlay a spoken label and button semantics. The label is
 * searched in order: the field's accessibility label, then the label view's text, then the visible
 * texts under the container, gathered depth first.
 */
package fieldlayout

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField

/**
 * Accessibility of the click overlay of a container field: the overlay reads the field's
 * accessibility label (else [labelView]'s text, else the texts of the [container]'s views) and is a
 * button when the field has an action.
 */
class FieldClickDelegate(
    private val overlay: View,
    private val field: FormField,
    private val labelView: TextView?,
    private val container: ViewGroup?,
) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.contentDescription = description()
        // Either an action or a click listener makes the overlay announced as clickable.
        val clickable = field.action != null || field.clickActionListener != null
        info.isClickable = clickable
        if (clickable) {
            // Reported as a Button, so screen readers say "button" after the label.
            info.className = Button::class.java.name
            info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        }
    }

    private fun description(): CharSequence? {
        field.accessibilityLabel?.takeIf { it.isNotBlank() }?.let { return it }
        labelView?.text?.takeIf { it.isNotBlank() }?.let { return it }
        val group = container ?: return null
        val texts = ArrayList<CharSequence>()
        collectTexts(group, texts)
        // Texts are joined with commas, so "Name" and "Edit" read as "Name, Edit". Finding nothing
        // gives null.
        return texts.joinToString(", ").takeIf { it.isNotBlank() }
    }

    private fun collectTexts(group: ViewGroup, into: MutableList<CharSequence>) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // Skips the overlay itself and any child that is not visible, including invisible
            // children that still take up space.
            if (child === overlay || child.visibility != View.VISIBLE) continue
            when {
                // A content description takes precedence over text and stops the search from going
                // into that child's own children.
                child.contentDescription?.isNotBlank() == true -> into.add(child.contentDescription)
                child is TextView && child.text.isNotBlank() -> into.add(child.text)
                child is ViewGroup -> collectTexts(child, into)
            }
        }
    }
}
