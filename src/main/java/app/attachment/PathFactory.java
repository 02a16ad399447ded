/*
 * All four public builders share two steps. bounds shrinks the view's width and height by the
 * inset on every side. path then adds a clockwise rounded rectangle, with one radius for both top
 * corners and another for both bottom ones. Each call returns a new Path.
 */
package app.attachment;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Outline paths of buttons that can join the buttons above and below them: a joined edge has
 * square corners, a free edge rounded ones. Every path is inset from the view's bounds by the
 * given inset (half the border width, so the stroke stays inside the view).
 */
public final class PathFactory {

    private PathFactory() {
    }

    private static RectF bounds(final float width, final float height, final float inset) {
        // Example: width 200, height 60 and inset 1.5 give the rect from (1.5, 1.5) to (198.5,
        // 58.5); an inset over half the width or height gives an inverted rect.
        return new RectF(inset, inset, width - inset, height - inset);
    }

    /** Corner radii for Path.addRoundRect: top-left, top-right, bottom-right, bottom-left (x, y each). */
    private static Path path(final RectF rect, final float top, final float bottom) {
        final Path path = new Path();
        // The first four values round the two top corners and the last four the two bottom ones,
        // so a radius of 0 squares off that pair.
        path.addRoundRect(rect, new float[]{top, top, top, top, bottom, bottom, bottom, bottom}, Path.Direction.CW);
        return path;
    }

    /** All four corners rounded: a free-standing button. */
    public static Path createRoundedPath(final float width, final float height, final float inset, final float radius) {
        return path(bounds(width, height, inset), radius, radius);
    }

    /** Joined to the button above: square top corners, rounded bottom ones. */
    public static Path createTopJoinedPath(final float width, final float height, final float inset, final float radius) {
        return path(bounds(width, height, inset), 0f, radius);
    }

    /** Joined to the button below: rounded top corners, square bottom ones. */
    public static Path createBottomJoinedPath(final float width, final float height, final float inset, final float radius) {
        return path(bounds(width, height, inset), radius, 0f);
    }

    /** Joined above and below (the middle of a run): square on every corner. */
    public static Path createCapsulePath(final float width, final float height, final float inset) {
        return path(bounds(width, height, inset), 0f, 0f);
    }
}
