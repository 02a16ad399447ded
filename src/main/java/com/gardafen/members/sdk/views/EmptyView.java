/*
 * A plain View with no behaviour beyond the platform View it extends.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

public final class EmptyView extends View {

    public EmptyView(Context context) {
        super(context);
    }
}
