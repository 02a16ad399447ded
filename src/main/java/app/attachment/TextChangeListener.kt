/*
 * Lets a TextWatcher implementer override only afterTextChanged, since the other two callbacks get
 * empty default bodies.
 */
package app.attachment

import android.text.TextWatcher

interface TextChangeListener : TextWatcher {

    override fun beforeTextChanged(
        p0: CharSequence?,
        p1: Int,
        p2: Int,
        p3: Int
    ) {}

    override fun onTextChanged(
        p0: CharSequence?,
        p1: Int,
        p2: Int,
        p3: Int
    ) {}

}
