/*
 * Presents a TextView to accessibility services as a button only while it has click listeners;
 * otherwise its description, hint and role are all null.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityHelper
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk as SdkState

/**
 * The base class also receives a predicate that is true only while the SDK reports ready and not
 * disabled.
 */
open class TextButtonDelegate @JvmOverloads constructor(view: TextView,
                         private val isActionable: () -> Boolean = { false },
                         private var customLabel: String? = null
) : AccessibilityHelper<TextView>(view, AccessibilityConfig.current(), { SdkState.isReady && !SdkState.disabled }) {

    override fun onInitializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeNodeInfo(host, info)
        if (isActionable()) {
            // Set after super, so this class name replaces any set there.
            info.setClassName(Button::class.qualifiedName)
        }
    }

    // A non-empty custom label takes precedence over the view's text.
    override fun getContentDescription(): String? =
        if (view.hasOnClickListeners()) {
            // An empty label, like null, falls back to the view's text; with null text the result
            // is null.
            customLabel?.takeIf { it.isNotEmpty() } ?: view.text?.toString()
        } else null

    override fun getHint(): String? =
        if (view.hasOnClickListeners()) translate("Double tap to activate.") else null

    override fun getRoleDescription(): String? =
        if (view.hasOnClickListeners()) translate("button") else null

    fun setCustomLabel(label: String?) {
        customLabel = label
    }

    companion object
}
