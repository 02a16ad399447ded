package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import com.gardafen.members.sdk.GardafenSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import app.attachment.OAuthWebView;
import app.screens.AppSteps;
import app.screens.BiometricsController;
import app.screens.ConsultHeaderScreen;
import app.screens.TouchIdViewController;

/**
 * On a device with an enrolled fingerprint: biometric sign-in turned on from the menu or from the
 * offer after a first sign-in, then used at the sign-in screen; the partner's sign-in, whose
 * redirect carries the tokens.
 */
public class BiometricsAndPartnerTest extends AppSteps {

    @Override
    protected String[] member() {
        return null;
    }

    @Override
    protected void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        super.launch();
    }

    private void signIn() throws InterruptedException {
        signIn("jane.doe", "Garden-Path-42");
        idleUntil(() -> !(top() instanceof LoginScreen));
    }

    @Test
    public void turnOnBiometricSignInWithThePrompt() throws Exception {
        assertNull(top().fieldViews.get("biometricLogin")); // not shown before biometrics are turned on
        signIn();
        openFromMenu("biometricsItem");
        idleUntil(() -> top() instanceof TouchIdViewController);

        top().fieldViews.get("touchIDSwitch").performClick();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
    }

    /** A member not yet asked (sam.rivera) is offered biometric sign-in once after a password sign-in. */
    @Test
    public void biometricSignInTurnedOnFromTheOfferAfterSignIn() throws Exception {
        signIn("sam.rivera", "Blue-Harbor-7");
        idleUntil(() -> top() instanceof BiometricsController);
        top().fieldViews.get("enableBiometricsButton").performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> top() instanceof ConsultHeaderScreen);
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
        assertTrue(texts(top().contentLayout).contains("Welcome, Sam Rivera"));
    }

    @Test
    public void signInWithTheBiometricPrompt() throws Exception {
        signIn();
        GardafenSdk.tracker.loadUserSession().setBiometricsEnabled(true);
        controller.close(); // the app is closed and opened again; the session stays stored
        launch();

        top().fieldViews.get("biometricLogin").performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> !(top() instanceof LoginScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());

        activity.sessionManager.refreshSession(true, false, null);
        String token = GardafenSdk.apiClient.accessToken;
        idleUntil(() -> !token.equals(GardafenSdk.apiClient.accessToken));
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
    }

    @Test
    public void partnerSignInTakesTheTokensFromTheRedirectAndReachesHome() throws Exception {
        fill("username", "jane.doe");
        fill("password", "Garden-Path-42");
        top().fieldViews.get("loginWithLivongo").performClick();
        OAuthWebView web = (OAuthWebView) find(top().rootLayout, v -> v instanceof OAuthWebView);
        assertNotNull(web);
        assertEquals("https://partner.invalid/oauth/authorize", shadowOf(web).getLastLoadedUrl());

        // the partner's page redirects with the tokens in the fragment and shows no error
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://partner.invalid/done#access_token=pa-1&refresh_token=pr-2");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("pa-1", GardafenSdk.apiClient.accessToken);
        assertEquals("pr-2", new com.activeandroid.query.Select()
                .from(com.gardafen.members.sdk.data.TokenRecord.class).<com.gardafen.members.sdk.data.TokenRecord>executeSingle().refreshToken);
        idleUntil(() -> !(top() instanceof LoginScreen)); // the sign-in goes on: the member's data, then home
        assertEquals("MyGardafenViewController", top().screenData.osController);
        assertEquals("jane.doe", GardafenSdk.currentUser.getUsername());
    }
}
