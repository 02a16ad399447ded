/*
 * Tells the form validation whether a view's error status was settled by the server, by reading
 * the mark that ViewUtils keeps.
 */
package app.util;

import android.view.View;

/** What the form validation asks of a field view's state. */
public final class LayoutParamsHelper {

    private LayoutParamsHelper() {
    }

    /**
     * Whether the view's error status was already settled by the server (ViewUtils.markValidated),
     * so the form keeps that status instead of checking the field again.
     */
    public static boolean isLaidOut(final View view) {
        return ViewUtils.isValidated(view);
    }
}
