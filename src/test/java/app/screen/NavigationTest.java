package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.data.FieldAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The navigation rules the screens rest on: push, modal, back (pop) and the reset on a progress-0 screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NavigationController nav;

    @Before
    public void start() throws Exception {
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() != null && "AuthorizationLogin".equals(top().screenData.name));
        nav = activity.rootNavigation;
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    private void settle(int stackSize) throws InterruptedException {
        StartTest.idleUntil(() -> nav.screenStack.size() == stackSize && !nav.animating);
        assertEquals(stackSize, nav.screenStack.size());
    }

    @Test
    public void pushModalBackAndResetOnAFlowStart() throws Exception {
        BaseScreen login = top();
        login.fieldViews.get("signUpButton").performClick();
        settle(2);
        assertEquals("ActivationAccount", top().screenData.name);

        top().performAction(new FieldAction("modal_screen", "EmployerSearch"), null);
        StartTest.idleUntil(() -> nav.modalScreen != null);
        assertEquals("EmployerSearch", nav.modalScreen.screenData.name);
        assertEquals(2, nav.screenStack.size());
        activity.onBackPressed();
        StartTest.idleUntil(() -> nav.modalScreen == null);
        assertEquals(null, nav.modalScreen);

        activity.onBackPressed();
        settle(1);
        assertSame(login, top());

        login.fieldViews.get("signUpButton").performClick();
        settle(2);
        top().performAction(new FieldAction("screen", "AuthorizationLogin"), null);
        StartTest.idleUntil(() -> top() != login && nav.screenStack.size() == 1 && !nav.animating);
        assertEquals(1, nav.screenStack.size());
        assertEquals("AuthorizationLogin", top().screenData.name);
    }
}
