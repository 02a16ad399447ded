/*
 * Measures one horizontal swipe from raw touch events, keeping its state in a LinkedList the
 * caller owns. The caller passes every MotionEvent of a view to track, together with the same list
 * each time. A down replaces whatever the list held with a fresh tracker, and moves update the
 * newest one. An up or cancel removes that tracker and yields the scaled distance. release empties
 * the list.
 */
package app.attachment;

import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * Follows one horizontal swipe from the finger going down to it going up. track feeds it the touch
 * events; at the end of a swipe it gives the horizontal distance travelled in units of [scale]
 * pixels (e.g. the default font size), so the caller can tell a swipe from a tap.
 */
public final class GestureTracker {

    /** The owner of the gesture trackers, told to let them go when it is disposed. */
    public interface GestureListener {
        void dispose();
    }

    private final float startX;
    private float lastX;

    private GestureTracker(float startX) {
        this.startX = startX;
        this.lastX = startX;
    }

    /**
     * Feeds [event] to the trackers: a down starts a tracker, a move updates it, an up or cancel
     * ends it and returns the distance (right is positive). Null while a swipe goes on.
     */
    public static Float track(MotionEvent event, LinkedList<GestureTracker> trackers, GestureListener listener, float scale) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing first means a second down without an up in between starts the
                // measurement over instead of stacking trackers.
                trackers.clear();
                trackers.add(new GestureTracker(event.getX()));
                return null;
            case MotionEvent.ACTION_MOVE:
                if (!trackers.isEmpty()) {
                    trackers.getLast().lastX = event.getX();
                }
                return null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up with no down seen gives null, the same answer as mid-swipe.
                if (trackers.isEmpty()) {
                    return null;
                }
                GestureTracker tracker = trackers.removeLast();
                // The end position comes from the final event itself, not the last move. Example:
                // down at x=100 and up at x=340 with scale 48 gives (340 - 100) / 48 = 5.0. With a
                // scale of 0 or below, the result is the raw 240 pixels.
                tracker.lastX = event.getX();
                float distance = tracker.lastX - tracker.startX;
                return scale > 0 ? distance / scale : distance;
            default:
                return null;
        }
    }

    /** Drops every tracker. */
    public static void release(LinkedList<GestureTracker> trackers) {
        trackers.clear();
    }
}
