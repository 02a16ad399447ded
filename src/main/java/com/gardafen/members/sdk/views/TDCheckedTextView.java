/*
 * A CheckedTextView that, after standard inflation, also applies the app's text attributes from
 * the same attribute set through AppUtils.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import app.attachment.AppUtils;

public final class TDCheckedTextView extends CheckedTextView {

    public TDCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AppUtils.applyTextAttributes(context, this, attrs);
    }
}
