package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import app.attachment.FormFieldView;
import app.attachment.OAuthWebView;
import app.screen.BaseScreen;
import app.screens.TouchIdViewController;
import res.IdRes;
import stubserver.StubServer;

/**
 * On a device with an enrolled fingerprint: biometric sign-in turned on, then used at the sign-in
 * screen; the partner's sign-in, whose redirect carries the tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricsAndPartnerTest {

    private static int port;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        port = StubServer.start(port); // the program's statics outlive a test: same server port, a new store
        GardafenSdk.tracker = null;
        GardafenSdk.activeFragment = null;
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        launch();
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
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

    private void signIn() throws InterruptedException {
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> !(top() instanceof LoginScreen));
    }

    @Test
    public void turnOnBiometricSignInWithThePrompt() throws Exception {
        assertNull(top().fieldViews.get("biometricLogin")); // not shown before biometrics are turned on
        signIn();
        activity.findViewById(IdRes.menuButton).performClick();
        StartTest.idleUntil(() -> activity.sideMenu.isOpen());
        activity.sideMenu.menuScreen.fieldViews.get("biometricsItem").performClick();
        StartTest.idleUntil(() -> top() instanceof TouchIdViewController);

        top().fieldViews.get("touchIDSwitch").performClick();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        StartTest.idleUntil(() -> GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
    }

    @Test
    public void signInWithTheBiometricPrompt() throws Exception {
        signIn();
        GardafenSdk.tracker.loadUserSession().setBiometricsEnabled(true);
        controller.close(); // the app is closed and opened again; the session stays stored
        launch();

        top().fieldViews.get("biometricLogin").performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        StartTest.idleUntil(() -> !(top() instanceof LoginScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());

        activity.sessionManager.refreshSession(true, false, null);
        String token = GardafenSdk.apiClient.accessToken;
        StartTest.idleUntil(() -> !token.equals(GardafenSdk.apiClient.accessToken));
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
    }

    @Test
    public void partnerSignInTakesTheTokensFromTheRedirectAndReachesHome() throws Exception {
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("loginWithLivongo").performClick();
        OAuthWebView web = null;
        for (int i = 0; i < top().rootLayout.getChildCount(); i++) {
            if (top().rootLayout.getChildAt(i) instanceof OAuthWebView) web = (OAuthWebView) top().rootLayout.getChildAt(i);
        }
        assertNotNull(web);
        assertEquals("https://partner.invalid/oauth/authorize", shadowOf(web).getLastLoadedUrl());

        // the partner's page redirects with the tokens in the fragment and shows no error
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://partner.invalid/done#access_token=pa-1&refresh_token=pr-2");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("pa-1", GardafenSdk.apiClient.accessToken);
        assertEquals("pr-2", new com.activeandroid.query.Select()
                .from(com.gardafen.members.sdk.data.TokenRecord.class).<com.gardafen.members.sdk.data.TokenRecord>executeSingle().refreshToken);
        StartTest.idleUntil(() -> !(top() instanceof LoginScreen)); // the sign-in goes on: the member's data, then home
        assertEquals("MyGardafenViewController", top().screenData.osController);
        assertEquals("jane.doe", GardafenSdk.currentUser.getUsername());
    }
}
