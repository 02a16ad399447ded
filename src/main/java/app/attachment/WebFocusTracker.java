/*
 * The same Rect is reused on every call, so each result overwrites the last one and a caller that
 * keeps it must copy it.
 */
package app.attachment;

import android.graphics.Rect;
import android.view.View;

/**
 * Tracks where the focus (the text cursor or the focused element) is inside a view such as a web
 * view, so a scroll container can keep it in sight.
 */
public final class WebFocusTracker {

    private final View view;
    private final Rect rect = new Rect();

    public WebFocusTracker(View view) {
        this.view = view;
    }

    /**
     * The focused area in the view's own coordinates; the whole view when nothing inside it has
     * focus.
     */
    public Rect getFocusedRect() {
        // Clearing first means that a view without focus, or one whose focused area comes back
        // empty, falls through to the whole-view case.
        rect.setEmpty();
        if (view.hasFocus()) {
            view.getFocusedRect(rect);
        }
        if (rect.isEmpty()) {
            rect.set(0, 0, view.getWidth(), view.getHeight());
        }
        return rect;
    }
}
