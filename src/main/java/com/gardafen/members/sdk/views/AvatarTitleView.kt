/*
 * Builds a horizontal row for one form field: a square avatar at the start, then the field's
 * title. When the field names an image, an ImageView loads it through ImageLoader. Otherwise a
 * text label shows the title's initials on a drawable background and is hidden from accessibility,
 * so the title is announced once. The view sets itself as the field's view at the end of
 * construction and holds no value. The companion's attachTo builds it and hands it to
 * ScreenFieldRenderer at the given index.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.attachment.getDimensionPixelSize
import app.util.initials
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import images.ImageLoader
import res.R

/**
 * Shows the avatar image, or the initials of the title when there is no image, followed by the title.
 */
class AvatarTitleView(
  context: Context,
  private val field: FormField
): LinearLayout(context), FormFieldView {
  /**
   * Reports no bottom margin; the row's spacing comes from the top margin set in init.
   */
  override fun getBottomMargin(): Int = 0

  override fun getField(): FormField = field

  private var avatarView: View
  private var titleView: TDTextView

  init {
    val params = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    )
    val hPadding = context.getDimensionPixelSize(R.dimen.form_side_margin)
    val topMargin = context.getDimensionPixelSize(R.dimen.avatar_top_margin)
    // Both sides get form_side_margin and the bottom margin is 0, which agrees with
    // getBottomMargin.
    params.setMargins(hPadding, topMargin, hPadding,0)
    layoutParams = params

    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL

    val imageName: String = field.image
    // A blank name, empty or whitespace only, falls through to the initials label.
    avatarView = if (!imageName.isBlank()) {
      ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP

        // The cast requires context to be a MainActivity; any other Context throws
        // ClassCastException here.
        ImageLoader.loadImage(context as MainActivity, imageName, this, null, isSecure = false, isAvatar = true)
      }
    } else {
      TDTextView(context, null).apply {
        background = ContextCompat.getDrawable(context, R.drawable.text_label_avatar)
        gravity = Gravity.CENTER
        text = field.title.initials()
        setTextColor(Color.WHITE)
        FontUtils.setFont(this, AppFonts.regularFont())
        // The row itself is marked important for accessibility below, so the title beside the
        // initials carries the spoken text.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
      }
    }

    val avatarViewSize = context.getDimensionPixelSize(R.dimen.avatar_view_size)
    val avatarViewParams = LayoutParams(avatarViewSize, avatarViewSize)
    val avatarRightMargin = context.getDimensionPixelSize(R.dimen.text_field_padding)
    // The avatar is avatarViewSize square, and only its end side gets a gap before the title.
    avatarViewParams.setMargins(0, 0, avatarRightMargin,0)
    avatarView.layoutParams = avatarViewParams

    addView(avatarView)

    titleView = TDTextView(context, null).apply {
      text = field.title
      setTextColor(Color.BLACK)
      FontUtils.setFont(this, AppFonts.regularFont().withMediumBodySize(context))
    }
    addView(titleView)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

    // Setting field.view lets other code that holds the field reach this view.
    field.view = this
  }

  override fun setFieldValue(value: Any?) {
    // not used
  }

  override fun getFieldValue(): Any? {
    // The row is display-only, so it reports no value and setFieldValue ignores its input.
    return null
  }

  override fun reset() {
    // not supported
  }

  override fun refresh() {
    // not supported
  }

  companion object AvatarTitleViewCreator {
    /** The field type the renderer draws with this view. */
    const val TYPE = "avatarTitle"

    fun attachTo(
      context: Context,
      root: ViewGroup,
      field: FormField,
      index: Int
    ): Boolean {
      val formFieldView = AvatarTitleView(context, field)

      ScreenFieldRenderer.addFieldView(formFieldView, root, index)

      // Field padding is applied only under a ConstraintLayout root, and the method returns true
      // in both cases.
      if (root is ConstraintLayout) {
        ScreenFieldRenderer.applyFieldPadding(context, field)
      }
      return true
    }
  }
}
