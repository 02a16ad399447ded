/*
 * Moves a side panel by its horizontal translation alone. dragTo follows a finger, open and close
 * animate the panel to 0 or to minus its width, and closeImmediately jumps it shut. The open flag
 * changes only when an animation finishes, so isOpen stays false while the panel slides in, and
 * the animating flag stops a second open. The panel is invisible whenever it is closed and is made
 * visible before any drag or opening; drags and opens do nothing while menuScreen is null.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.gardafen.members.sdk.views.ScreenScrollView;

import app.screens.MenuScreen;

/**
 * The side menu that slides in from the left edge over the screens. Its offset is the panel's
 * horizontal translation: minus the panel width when closed, 0 when open.
 */
public final class SideMenu {

    /**
     * Milliseconds per open or close slide; not used when MainActivity.animationsEnabled is off.
     */
    private static final long ANIMATION_DURATION = 250L;

    // while locked, a swipe does not open the menu (set during a push)
    public boolean locked;
    // the scroll view of the top screen, scrolled back when the menu closes
    public ScreenScrollView scrollView;
    // the menu screen shown in the panel
    public MenuScreen menuScreen;

    private final View panel;
    private boolean open;
    private boolean animating;
    private boolean dragging;
    private String currentScreen;

    public SideMenu(View panel) {
        this.panel = panel;
        panel.setVisibility(View.INVISIBLE);
        // A view reports width 0 until it is laid out, so the closed position is set in a posted
        // run, which leaves alone a panel that a drag or an open has already moved.
        panel.post(new Runnable() {
            @Override
            public void run() {
                if (!open && !dragging) panel.setTranslationX(-getWidth());
            }
        });
    }

    public View getView() {
        return panel;
    }

    private float getWidth() {
        return panel.getWidth();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** True when there is no menu screen to show. */
    public boolean isDisabled() {
        return menuScreen == null;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** The name of the screen on top of the stack, remembered for the menu. */
    public void setCurrentScreen(String name) {
        currentScreen = name;
    }

    /** The panel's translation in pixels: -width when closed, 0 when open. */
    public int getOffset() {
        return Math.round(panel.getTranslationX());
    }

    /**
     * Follows a drag of dx pixels from the menu's resting position (positive opens, negative
     * closes).
     */
    public void dragTo(float dx) {
        // Example with a width of 300: closed with dx 120 gives -180; open with dx -50 gives -50;
        // closed with dx -20 would give -320 and is held at -300; open with dx 40 is held at 0.
        if (isDisabled()) return;
        // Lets the posted first placement skip a panel that is being dragged; animateTo clears the
        // flag again.
        dragging = true;
        panel.setVisibility(View.VISIBLE);
        float width = getWidth();
        float offset = open ? dx : -width + dx;
        if (offset > 0) offset = 0;
        if (offset < -width) offset = -width;
        panel.setTranslationX(offset);
    }

    /**
     * Slides the menu open; returns false when it cannot open (disabled, locked or animating).
     */
    public boolean open() {
        if (isDisabled() || locked || animating) return false;
        panel.setVisibility(View.VISIBLE);
        // Draws the panel above its sibling views, the screens.
        panel.bringToFront();
        animateTo(0f, new Runnable() {
            @Override
            public void run() {
                // Only now does the menu count as open and focus move into the menu screen.
                open = true;
                if (menuScreen != null) menuScreen.focusMenu();
            }
        });
        return true;
    }

    /** Slides the menu closed, then runs onClosed (may be null). */
    public void close(final Runnable onClosed) {
        // Unlike open, close checks no flags and slides from wherever the panel is.
        animateTo(-getWidth(), new Runnable() {
            @Override
            public void run() {
                open = false;
                panel.setVisibility(View.INVISIBLE);
                if (onClosed != null) onClosed.run();
            }
        });
    }

    public void closeImmediately() {
        // Stops any slide first, then resets every flag, so the menu can be opened again straight
        // away.
        panel.animate().cancel();
        animating = false;
        dragging = false;
        open = false;
        panel.setTranslationX(-getWidth());
        panel.setVisibility(View.INVISIBLE);
    }

    private void animateTo(float offset, final Runnable onEnd) {
        animating = true;
        dragging = false;
        // With animations off, the move is instant and onEnd runs before animateTo returns, so
        // callers see the final state at once.
        if (!MainActivity.animationsEnabled) {
            panel.setTranslationX(offset);
            animating = false;
            onEnd.run();
            return;
        }
        panel.animate()
                .translationX(offset)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animator keeps its listener for later animations of the same view,
                        // so the listener is removed before onEnd to keep it from firing again.
                        panel.animate().setListener(null);
                        animating = false;
                        onEnd.run();
                    }
                });
    }
}
