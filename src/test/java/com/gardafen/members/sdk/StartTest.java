package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.screen.BaseScreen;
import stubserver.StubServer;

/**
 * The start (README): the server stand-in on this machine, MainActivity launched as the
 * manifest does, the screens downloaded, and the first screen shown. Prints the screen and
 * writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
    }

    @After
    public void stopServer() {
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    /** Runs the main looper until the condition holds (the downloads run on OkHttp's threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BaseScreen top(MainActivity activity) {
        return activity.navigationController == null || activity.navigationController.screenStack.isEmpty()
                ? null : activity.navigationController.screenStack.peek();
    }

    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void startShowsTheFirstScreen() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            idleUntil(() -> top(activity) != null && !"Startup".equals(top(activity).screenData.name));
            BaseScreen first = top(activity);
            assertEquals("LoginViewController", first.screenData.osController);

            List<String> shown = new ArrayList<>();
            View root = activity.getWindow().getDecorView();
            texts(root, shown);
            System.out.println("first screen: " + first.screenData.name + " (" + first.screenData.osController + "): " + shown);
            assertFalse(shown.isEmpty());
            // the rooted-device check ran: without Play services (Robolectric has none) it reports so
            GardafenSdk.dispatchTracking();
            BooleanSupplier reported = () -> stubserver.HomeAndSettings.tracking().stream().anyMatch(t ->
                    String.valueOf(t.get("action_name")).startsWith("notifications/root_check_not_available/"));
            idleUntil(reported);
            assertTrue(stubserver.HomeAndSettings.tracking().toString(), reported.getAsBoolean());

            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
