/*
 * A builder extension that skips null text and returns the builder for chaining.
 */
package app.text

import android.text.SpannableStringBuilder

/** Appends [text] when there is one; a null text leaves the builder as it is (no "null"). */
fun SpannableStringBuilder.appendSafely(text: CharSequence?): SpannableStringBuilder {
    if (text != null) append(text)
    return this
}
