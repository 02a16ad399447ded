/*
 * An image button for sending that starts disabled and recolors itself whenever its enabled state
 * changes. Its accessibility helper reads isEnabled at query time, giving a send hint when the
 * button is enabled and a disabled-state description otherwise.
 */
package com.gardafen.members.sdk.views.chat

import app.accessibility.AccessibilityHelper
import android.content.Context
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.TDImageButton
import app.attachment.AccessibilityConfig
import res.DimenRes
import res.DrawableRes

class SendButton(
  context: Context,
  private val enabledColor: Int,
  private val disabledColor: Int
) : TDImageButton(context) {

  init {
    setImageResource(DrawableRes.icSend)
    // Goes through the setEnabled override below, so the disabled color is applied at
    // construction.
    isEnabled = false
    val pad = context.resources.getDimensionPixelSize(DimenRes.sendButtonPadding)
    setPadding(pad, pad, pad, pad)
    ViewCompat.setAccessibilityDelegate(this, SendButtonAccessibilityHelper(this))
  }

  private class SendButtonAccessibilityHelper(
    view: SendButton
  ) : AccessibilityHelper<SendButton>(
    view,
    AccessibilityConfig.current(),
    { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground }
  ) {

    override fun hintText(): String? {
      // The hint appears only when the button is enabled, and stateDescription only when it is
      // disabled, so exactly one of the two is given.
      return if (hostView().isEnabled) {
        localized("Double tap to send")
      } else {
        null
      }
    }

    override fun stateDescription(): String? {
      return if (!hostView().isEnabled) {
        localized("Disabled. Type message to enable")
      } else {
        null
      }
    }

    override fun roleDescription(): String? {
      return localized("button")
    }

    override fun contentDescriptionText(): String? {
      return hostView().contentDescription?.toString()
    }
  }

  /**
   * Every enable change, including the one in init, swaps the button color between the two
   * constructor colors.
   */
  override fun setEnabled(isEnabled: Boolean) {
    super.setEnabled(isEnabled)
    setButtonColor(if (isEnabled) enabledColor else disabledColor)
  }
}
