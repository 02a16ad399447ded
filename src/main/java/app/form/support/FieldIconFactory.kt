package app.form.support

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.util.Strings
import com.gardafen.members.sdk.GardafenSdk as SdkSettings
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.AnimatedCheckView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import display.DensityUtils
import res.DimenRes
import res.DrawableRes
import app.units.toPixels

/**
 * Factory for creating the icon views used in field containers.
 *
 * Each icon type is configured with:
 * - LayoutParams for positioning
 * - Initial visibility
 * - Image resource
 * - Color filter
 * - Accessibility settings
 */
object FieldIconFactory {

  /**
   * Create a leading icon view, hidden by default.
   *
   * @param context Android context
   * @return Configured ImageView for leading icon
   */
  fun createLeadingIcon(context: Context): ImageView {
    return ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        // Small start inset so the icon does not touch the field edge.
        leftMargin = DensityUtils.dpToPx(7f).toPixels()
      }
      visibility = View.GONE
      setImageResource(DrawableRes.leadingIcon)
    }
  }

  /**
   * Create a full-size icon view, visible by default.
   *
   * @param context Android context
   * @return Configured ImageView for full-size icon
   */
  @SuppressLint("ClickableViewAccessibility")
  fun createFullSizeIcon(context: Context): ImageView {
    return ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
      }
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      visibility = View.VISIBLE
      setImageResource(DrawableRes.fullSizeIcon)
      // Same grey tint used by most icons in this factory.
      setColorFilter(0xFF565757.toInt())
    }
  }

  /**
   * Create a password toggle icon view.
   * Its image depends on the field's password options.
   *
   * @param context Android context
   * @param tdField Field for determining icon type
   * @return Configured ImageView for password toggle
   */
  fun createPasswordToggleIcon(context: Context, tdField: FormField): ImageView {
    return ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        leftMargin = DensityUtils.dpToPx(7.5f).toPixels()
      }
      visibility = View.GONE

      setColorFilter(0xFF565757.toInt())

      // Either option switches to the show/hide image; without params the plain show image is
      // used.
      val showHideFlag =
        tdField.params?.contains("TDFieldOptionShowHidePassword") == true ||
        tdField.params?.contains("TDFieldOptionShowPasswordButton") == true

      if (showHideFlag) {
        setImageResource(DrawableRes.passwordShowHideIcon)
      } else {
        setImageResource(DrawableRes.passwordShowIcon)
      }

      // The accessibility label is set only while the SDK is not in the foreground; it names the
      // password show/hide toggle, or the clear button that the icon is without either option.
      if (!SdkSettings.isInForeground) {
        contentDescription = Strings.localize(if (showHideFlag) "Show/Hide password." else "Clear field.")
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
      }
    }
  }

  /**
   * Create a hidden icon view.
   *
   * @param context Android context
   * @return Configured ImageView (hidden by default)
   */
  fun createHiddenIcon(context: Context): ImageView {
    return ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
      }
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      visibility = View.GONE
    }
  }

  /**
   * Create a non-focusable icon view.
   *
   * @param context Android context
   * @return Configured ImageView for non-focusable icon
   */
  fun createNonFocusableIcon(context: Context): ImageView {
    return ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        leftMargin = DensityUtils.dpToPx(7.5f).toPixels()
      }
      // Not focusable and hidden from accessibility, so taps and screen readers go to the field
      // instead.
      isFocusable = false  // View itself can't take focus
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO  // Hidden from accessibility
      setColorFilter(0xFF565757.toInt())
      setImageResource(DrawableRes.nonFocusableIcon)
    }
  }

  /**
   * Create a check label view, hidden by default.
   *
   * @param context Android context
   * @return Configured AnimatedCheckView
   */
  fun createLabelView(context: Context): AnimatedCheckView {
    return AnimatedCheckView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        leftMargin = DensityUtils.dpToPx(7.5f).toPixels()
        // Only this view has a top margin; dpToPx here takes an Int, not a Float as elsewhere.
        topMargin = DensityUtils.dpToPx(8)
      }

      visibility = View.GONE
    }
  }

  /**
   * Create an icon view for a LinearLayout parent.
   *
   * @param context Android context
   * @return Configured ImageView for linear icon
   */
  fun createLinearIcon(context: Context): ImageView {
    return ImageView(context).apply {
      // Uses LinearLayout params, so this icon must be added to a LinearLayout parent, unlike the
      // FrameLayout icons.
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
      }
      visibility = View.GONE
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      // Tinted black, unlike the grey used by the other icons.
      setColorFilter(0xFF000000.toInt())
    }
  }

  /**
   * Create a centered icon view, hidden by default.
   *
   * @param context Android context
   * @return Configured ImageView for centered icon
   */
  @SuppressLint("ClickableViewAccessibility")
  fun createCenteredIcon(context: Context): ImageView {
    return ImageView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
      }
      visibility = View.GONE
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      setImageResource(DrawableRes.centeredIcon)
      setColorFilter(0xFF565757.toInt())
    }
  }

  /**
   * Create a progress spinner view, hidden by default.
   *
   * @param context Android context
   * @return Configured ProgressSpinner
   */
  fun createProgressSpinner(context: Context): ProgressSpinner {
    return ProgressSpinner(context).apply {
      // Width and height both come from one dimension, so the spinner is always square.
      val pixelSize = context.resources.getDimensionPixelSize(DimenRes.progressSpinnerSize)
      layoutParams = FrameLayout.LayoutParams(pixelSize, pixelSize).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
      }
      setColor(0xFF181919.toInt())
      // Stroke is 2dp converted to pixels for the current screen density.
      setThickness(DensityUtils.dpToPx(2f))
      visibility = View.GONE
    }
  }

  /**
   * Create the container layout for the icons.
   *
   * @param context Android context
   * @param resources Resources for dimension access
   * @return Configured FrameLayout container
   */
  fun createContainerLayout(context: Context, resources: Resources): FrameLayout {
    return FrameLayout(context).apply {
      // LinearLayout params: the container is meant to sit in a LinearLayout row at a fixed width
      // and full height.
      layoutParams = LinearLayout.LayoutParams(
        resources.getDimensionPixelSize(DimenRes.containerWidth),
        LinearLayout.LayoutParams.MATCH_PARENT
      )
      isFocusable = false
      setBackgroundColor(Color.TRANSPARENT)
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      // Pressed and focused states come from the parent field, so icons react with it.
      isDuplicateParentStateEnabled = true  // Inherits state from parent
    }
  }

  /**
   * Create a filled icon view, visible by default.
   */
  fun createFilledIcon(context: Context) = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ).apply {
      gravity = android.view.Gravity.CENTER_VERTICAL
    }
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    // Visible from the start, like the full-size icon; most other icons start as GONE.
    visibility = View.VISIBLE
    setImageResource(DrawableRes.filledIcon)
    setColorFilter(0xFF565757.toInt())
  }
}
