/*
 * Base accessibility delegate for form fields. It names the node with the field's custom
 * accessibility label, or else the visible label text. It gives a default activation hint and sets
 * the node's class name to a type that each subclass picks.
 */
package accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityHelper
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk as SdkState
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldBase
import kotlin.reflect.KClass

/**
 * The lambda passed to the helper is true only while the voice assistant is on and the SDK is not
 * in the foreground.
 */
abstract class FieldAccessibilityDelegate<out V : FormFieldBase>(
    view: V,
    private val field: FormField?,
    private val label: TextView)
    : AccessibilityHelper<V>(view, AccessibilityConfig.defaults(),
    { SdkState.isVoiceAssistantEnabled() && !SdkState.isInForeground }) {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // This runs after the base setup, so the subclass's class name is the one the node keeps.
        info.setClassName(getViewClass().qualifiedName)
    }

    override fun getContentLabel() = when {
        // A blank custom label counts as absent, so the visible label text is used instead.
        !field?.accessibilityLabel.isNullOrBlank() -> field?.accessibilityLabel
        else -> label.text?.toString()
    }

    protected abstract fun getViewClass(): KClass<out View>

    override fun getHint(): String? {
        return localize("Double tap to activate.")
    }
}
