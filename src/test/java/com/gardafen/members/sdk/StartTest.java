/*
 * Runs the start with no member and checks that the first screen uses LoginViewController and
 * shows some text. It then dispatches tracking and waits until the stub server records the
 * root-check event. Finally it draws the window into a bitmap and saves it as a PNG under target.
 * NATIVE graphics mode makes Robolectric draw real pixels, so the saved picture shows the screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.screen.BaseScreen;
import app.screens.AppSteps;

/**
 * The start (README): the server stand-in on this machine, MainActivity launched as the
 * manifest does, the screens downloaded, and the first screen shown. Prints the screen and
 * writes it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppSteps {

    @Override
    protected String[] member() {
        // No member is given, so the test sees the screen the program shows before anyone signs
        // in.
        return null;
    }

    @Test
    public void startShowsTheFirstScreen() throws Exception {
        BaseScreen first = top();
        assertEquals("LoginViewController", first.screenData.osController);
        View root = activity.getWindow().getDecorView();
        List<String> shown = texts(root);
        System.out.println("first screen: " + first.screenData.name + " (" + first.screenData.osController + "): " + shown);
        assertFalse(shown.isEmpty());
        // the rooted-device check ran: without Play services (Robolectric has none) it reports so
        GardafenSdk.dispatchTracking();
        BooleanSupplier reported = () -> stubserver.HomeAndSettings.tracking().stream().anyMatch(t ->
                String.valueOf(t.get("action_name")).startsWith("notifications/root_check_not_available/"));
        idleUntil(reported);
        assertTrue(stubserver.HomeAndSettings.tracking().toString(), reported.getAsBoolean());

        // Two seconds of looper time let the screen settle before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The bitmap takes the decor view's laid-out size, so the whole window fits.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the target directory if it is missing, and the try-with-resources closes
        // the file even if compression fails.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
