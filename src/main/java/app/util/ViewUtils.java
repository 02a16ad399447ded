/*
 * Keeps a validated mark for views in one shared static map. markValidated sets or clears the
 * mark, and isValidated reads it; an unmarked or null view reads as not validated.
 */
package app.util;

import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Marks on views. A field view whose error status was set by the server is marked validated: the
 * form's own checks then take its status as it is (see LayoutParamsHelper.isLaidOut).
 */
public final class ViewUtils {

    /**
     * Weak keys let a marked view be garbage-collected together with its entry. The synchronized
     * wrapper lets marks be set and read from different threads.
     */
    private static final Map<View, Boolean> VALIDATED = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());

    private ViewUtils() {
    }

    public static void markValidated(final View view, final boolean validated) {
        if (view == null) {
            return;
        }
        if (validated) {
            VALIDATED.put(view, Boolean.TRUE);
        } else {
            VALIDATED.remove(view);
        }
    }

    public static boolean isValidated(final View view) {
        return view != null && Boolean.TRUE.equals(VALIDATED.get(view));
    }
}
