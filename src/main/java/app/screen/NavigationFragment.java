/*
 * Keeps a record of the screens a caller pushed onto one NavigationController, so it can later ask
 * whether any of them is still on that controller's stack. Only pushes made through
 * ScreenStack.pushScreen are counted, and each call to hasPresentedScreens trims the record
 * against the controller's current stack.
 */
package app.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of the app the member currently navigates in (NavigationController.getCurrentFragment):
 * its screenStack pushes screens onto that navigation and remembers them, so the caller can tell
 * whether any screen it presented there is still shown.
 */
public final class NavigationFragment {
    public final ScreenStack screenStack;

    NavigationFragment(NavigationController navigation) {
        screenStack = new ScreenStack(navigation);
    }

    public static final class ScreenStack {
        private final NavigationController navigation;
        /**
         * Holds the screens pushed through this stack, in push order. It is trimmed only when
         * hasPresentedScreens is called, so between calls it can still hold screens that have
         * already been popped.
         */
        private final List<BaseScreen> presented = new ArrayList<>();

        ScreenStack(NavigationController navigation) {
            this.navigation = navigation;
        }

        /** Pushes the screen (animated); onPushed runs once the push has finished. */
        public void pushScreen(BaseScreen screen, Runnable onPushed) {
            presented.add(screen);
            navigation.pushScreen(screen, true, onPushed, null);
        }

        /** Whether a screen pushed through this stack is still on the navigation's stack. */
        public boolean hasPresentedScreens() {
            // Removes every recorded screen the controller no longer holds. A screen dropped here
            // is not counted again, even if other code pushes it later.
            presented.retainAll(navigation.screenStack);
            return !presented.isEmpty();
        }
    }
}
