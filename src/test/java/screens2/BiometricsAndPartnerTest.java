/*
 * Runs the biometric and partner sign-in flows on a Robolectric device that reports a fingerprint
 * reader and a biometric manager able to authenticate. Biometric prompts are answered through
 * ShadowBiometricPrompt, and success is read from the stored user session of the SDK's tracker.
 * The partner sign-in never loads a real page. partnerSignIn plays the web view's part: it reads
 * the credentials out of the script the app loads, posts them to StubServer itself, and feeds the
 * answer back through the web view client and the last JavaScript callback.
 */
package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import com.gardafen.members.sdk.GardafenSdk;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import app.attachment.OAuthWebView;
import app.screens.AppSteps;
import app.screens.BiometricsController;
import app.screens.ConsultHeaderScreen;
import app.screens.TouchIdViewController;
import stubserver.StubServer;

/**
 * On a device with an enrolled fingerprint: biometric sign-in turned on from the menu or from the
 * offer after a first sign-in, then used at the sign-in screen; the partner's sign-in, whose
 * redirect carries the tokens.
 */
public class BiometricsAndPartnerTest extends AppSteps {

    @Override
    protected String[] member() {
        // No member is supplied, so the tests sign in themselves.
        return null;
    }

    @Override
    protected void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // These are set before super.launch so the app finds biometric hardware ready from its
        // first screen; the relaunch in signInWithTheBiometricPrompt also goes through this
        // override.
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

        // Turning the switch must raise the biometric prompt; only a successful authentication
        // stores the enabled flag, which the wait then polls for.
        top().fieldViews.get("touchIDSwitch").performClick();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
    }

    /** A member not yet asked (sam.rivera) is offered biometric sign-in once after a password sign-in. */
    @Test
    public void biometricSignInTurnedOnFromTheOfferAfterSignIn() throws Exception {
        // A member signing in by password gets the offer screen instead of home.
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
        // Sets the flag on the stored session directly rather than through the prompt, so this
        // test covers only its use at sign-in.
        GardafenSdk.tracker.loadUserSession().setBiometricsEnabled(true);
        controller.close(); // the app is closed and opened again; the session stays stored
        launch();

        // With the flag stored, the sign-in screen now shows the biometric button.
        top().fieldViews.get("biometricLogin").performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> !(top() instanceof LoginScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());

        // Forces a session refresh and waits until the access token changes, then checks that the
        // refresh kept the biometric flag.
        activity.sessionManager.refreshSession(true, false, null);
        String token = GardafenSdk.apiClient.accessToken;
        idleUntil(() -> !token.equals(GardafenSdk.apiClient.accessToken));
        assertTrue(GardafenSdk.tracker.loadUserSession().hasBiometricsEnabled());
    }

    /**
     * The partner's sign-in with the member's partner password (not the member's own): the page's
     * redirect carries the tokens, and the sign-in goes on from them to the member's home; a wrong
     * partner password shows the page's error and stays on sign-in.
     */
    @Test
    public void partnerSignInWithThePartnersPasswordReachesHomeAndAWrongOneIsTold() throws Exception {
        // The member's own password is wrong for the partner, so the partner page's error must
        // show and sign-in must stay on screen.
        fill("username", "sam.rivera");
        fill("password", "Blue-Harbor-7"); // the member's own password, not the partner's
        partnerSignIn();
        assertEquals("Incorrect Username or Password", error());
        assertTrue(top() instanceof LoginScreen);

        fill("password", "Partner-Pass-9");
        partnerSignIn();
        idleUntil(() -> top() instanceof ConsultHeaderScreen); // the member's data, then home
        assertTrue(top() instanceof ConsultHeaderScreen);
        assertEquals("sam.rivera", GardafenSdk.currentUser.getUsername());
        assertTrue(texts(top().contentLayout).contains("Welcome, Sam Rivera"));
    }

    /**
     * The reserved .invalid domain never resolves; the app learns that the page loaded only
     * through load().
     */
    private static final String PARTNER_PAGE = "https://partner.invalid/oauth/authorize";

    /**
     * The partner's sign-in pressed: its page (an outside service) loads in the hidden web view,
     * which fills in the typed username and password and submits them; the stand-in answers as the
     * partner's server, and its answer loads: the redirect with the tokens in its fragment, or the
     * page again with its error.
     */
    private void partnerSignIn() throws Exception {
        top().fieldViews.get("loginWithLivongo").performClick();
        OAuthWebView web = (OAuthWebView) find(top().rootLayout, v -> v instanceof OAuthWebView);
        // The app must first have asked the hidden web view to load the partner page.
        assertEquals(PARTNER_PAGE, shadowOf(web).getLastLoadedUrl());
        // Reporting the page as finished with no error makes the app load its form-filling script,
        // which the next line reads back as the last loaded URL.
        load(web, PARTNER_PAGE, "null");
        String form = shadowOf(web).getLastLoadedUrl(); // the script that fills in the form and submits it
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL(StubServer.baseUrl() + "/partner/oauth/authorize").openConnection();
        http.setDoOutput(true);
        // Replays what the page's form would submit: the values the script typed, posted to the
        // partner endpoint of StubServer.
        http.getOutputStream().write(new JSONObject().put("username", typed(form, "username"))
                .put("password", typed(form, "password")).toString().getBytes());
        boolean signedIn = http.getResponseCode() == 200;
        // getInputStream throws on an error status, so a refused sign-in reads the error stream
        // instead; both bodies are JSON.
        JSONObject answer = new JSONObject(new String((signedIn ? http.getInputStream() : http.getErrorStream()).readAllBytes()));
        // On success, the redirect location, with the tokens in its fragment, is reported as
        // loaded with no error. On failure, the partner page is reported again with the error
        // JSON-quoted, as evaluateJavascript returns strings.
        load(web, signedIn ? answer.getString("location") : PARTNER_PAGE,
                signedIn ? "null" : JSONObject.quote(answer.getString("error")));
    }

    /** The value the form's script puts in the page's field of that id. */
    private static Object typed(String form, String id) throws Exception {
        // Splits the script at the regex "'id').value=" and reads the single JSON value after it;
        // for a script holding ('password').value="p1"; it returns "p1". The id is not
        // regex-quoted, and if it is absent, index 1 throws ArrayIndexOutOfBoundsException.
        return new JSONTokener(form.split("'" + id + "'\\)\\.value=")[1]).nextValue();
    }

    /** The page finished loading in the web view; its error element shows the text (JSON), "null": none. */
    private static void load(OAuthWebView web, String url, String error) {
        // The page finish is reported first, so the callback fetched next is the one registered
        // for this load and not an earlier one.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(error);
    }
}
