/*
 * Checks the root NavigationController's stack. Sign-up pushes a second screen. A modal is held
 * apart from the stack and does not grow it. Back closes the modal first and then pops. A "screen"
 * action to the login screen brings the stack back to one new screen.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.gardafen.members.sdk.data.FieldAction;

import org.junit.Test;

import app.screens.AppSteps;

/** The navigation rules the screens rest on: push, modal, back (pop) and the reset on a progress-0 screen. */
public class NavigationTest extends AppSteps {

    @Override
    protected String[] member() {
        return null;
    }

    private void settle(int stackSize) throws InterruptedException {
        NavigationController nav = activity.rootNavigation;
        // Waits for both the stack size and the end of the transition animation, so later checks
        // see a settled stack.
        idleUntil(() -> nav.screenStack.size() == stackSize && !nav.animating);
        assertEquals(stackSize, nav.screenStack.size());
    }

    @Test
    public void pushModalBackAndResetOnAFlowStart() throws Exception {
        NavigationController nav = activity.rootNavigation;
        BaseScreen login = top();
        assertEquals("AuthorizationLogin", login.screenData.name);
        login.fieldViews.get("signUpButton").performClick();
        settle(2);
        assertEquals("ActivationAccount", top().screenData.name);

        top().performAction(new FieldAction("modal_screen", "EmployerSearch"), null);
        idleUntil(() -> nav.modalScreen != null);
        assertEquals("EmployerSearch", nav.modalScreen.screenData.name);
        // The modal is held in modalScreen and leaves the stack at two.
        assertEquals(2, nav.screenStack.size());
        activity.onBackPressed();
        idleUntil(() -> nav.modalScreen == null);
        assertEquals(null, nav.modalScreen);

        activity.onBackPressed();
        settle(1);
        // The pop goes back to the very same login instance, not a rebuilt one.
        assertSame(login, top());

        login.fieldViews.get("signUpButton").performClick();
        settle(2);
        // A "screen" action naming the flow's first screen resets the stack to one, and top() !=
        // login shows that the screen is a new instance.
        top().performAction(new FieldAction("screen", "AuthorizationLogin"), null);
        idleUntil(() -> top() != login && nav.screenStack.size() == 1 && !nav.animating);
        assertEquals(1, nav.screenStack.size());
        assertEquals("AuthorizationLogin", top().screenData.name);
    }
}
