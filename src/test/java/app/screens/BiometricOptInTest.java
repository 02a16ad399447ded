package app.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** On a device with an enrolled fingerprint, a member not yet asked turns biometric sign-in on from the offer after signing in. */
@RunWith(RobolectricTestRunner.class)
public class BiometricOptInTest {

    private ActivityController<MainActivity> controller;

    @Test
    public void biometricSignInTurnedOnFromTheOfferAfterSignIn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        int port = 0;
        try { // the program keeps its base URL in statics: the same port, a new store
            port = StubServer.port();
            StubServer.stop();
        } catch (IllegalStateException notRunning) {
            // started below
        }
        StubServer.start(port);
        GardafenSdk.tracker = null;
        GardafenSdk.activeFragment = null;
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("sam.rivera");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Blue-Harbor-7");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> top() instanceof BiometricsController);

        top().fieldViews.get("enableBiometricsButton").performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
        assertTrue(MessagesSteps.texts(top().contentLayout).contains("Welcome, Sam Rivera"));
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
    }

    private BaseScreen top() {
        return StartTest.top(controller.get());
    }
}
