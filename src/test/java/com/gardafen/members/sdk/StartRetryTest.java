/*
 * Overrides the launch so that MainActivity starts while the stub server is down. The test checks
 * the start-up error screen, restarts the server on the same port, and then checks that Try Again
 * leads to the sign-in screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import app.screens.AppSteps;
import screens2.LoginScreen;
import stubserver.StubServer;

/** The start while the server can't be reached: the start-up screen offers Try Again, which reaches sign-in once the server is back. */
public class StartRetryTest extends AppSteps {

    private int port;

    /** Launched with the server stopped (its address already given to the program). */
    @Override
    protected void launchSignedIn() {
        // The port is saved before stopping, so the server can come back at the address the
        // program already holds.
        port = StubServer.port();
        StubServer.stop();
        // setup() takes the activity through create, start and resume, and this override does no
        // sign-in.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void tryAgainReachesSignInOnceTheServerIsBack() throws Exception {
        View window = activity.getWindow().getDecorView();
        // The error screen must show exactly its message and the Try Again button, nothing more.
        idleUntil(() -> texts(window).contains("Try Again"));
        assertEquals(List.of("There has been an error initializing application. Please make sure this device is connected to the internet and try again.", "Try Again"), texts(window));
        StubServer.start(port);
        tap(window, "Try Again");
        // One second of main-looper time lets the retry's delayed work run before the test waits
        // for LoginScreen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> top() instanceof LoginScreen);
        assertEquals(LoginScreen.class, top().getClass());
    }
}
