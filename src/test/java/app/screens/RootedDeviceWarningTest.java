/*
 * Starts the activity itself with a SafetyNet answer queued and checks the start-up warning: its
 * text, that start-up still finishes under it with the Startup screen on top, and what each button
 * does. One key pair and certificate sign both the app's package record and the answer, and a
 * relaunch within a test reuses them. launched marks each launch, so the wait on the stored init
 * timestamp can only be met by that launch.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.PreferencesStore;
import com.google.android.gms.safetynet.SafetyNetClient;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;

import screens2.LoginScreen;
import stubserver.HomeAndSettings;

/**
 * The rooted-device check at start-up, with Play services present (PharmacyTest's shadow) and the
 * attestation service's answer handed to the SafetyNet stand-in. Only Google can sign that answer:
 * this one is signed with a throwaway self-signed certificate, so the program's verification
 * refuses it and the warning shows.
 */
@Config(shadows = PharmacyTest.PlayServices.class)
public class RootedDeviceWarningTest extends AppSteps {

    private KeyPair keys;
    private X509Certificate certificate;
    private long launched;

    @Override
    protected String[] member() {
        // There are no member credentials, since this class's launch never signs in.
        return null;
    }

    /** Launched with the attestation's answer for the app (signed with a throwaway certificate) ready; no wait for the sign-in. */
    @Override
    protected void launch() throws Exception {
        // JUnit makes a new instance for each test, so each test makes its own keys, while the
        // relaunch inside one test reuses them.
        if (certificate == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X509V1CertificateGenerator cert = new X509V1CertificateGenerator();
            X500Principal name = new X500Principal("CN=attest.android.com");
            cert.setSerialNumber(BigInteger.ONE);
            cert.setIssuerDN(name);
            cert.setSubjectDN(name);
            // The certificate is valid from a minute before now (60_000 ms) until an hour after
            // (3_600_000 ms), which covers the whole test.
            cert.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
            cert.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
            cert.setPublicKey(keys.getPublic());
            cert.setSignatureAlgorithm("SHA256withRSA");
            certificate = cert.generate(keys.getPrivate());
            // The app is signed with the same certificate that the answer's x5c header carries.
            PharmacyTest.PlayServices.signTheApp(certificate.getEncoded());
        }
        // This is taken before the activity is built, so any init timestamp this launch writes is
        // at least this value.
        launched = System.currentTimeMillis();
        // The answer is queued before setup, because setup runs the start-up that makes the
        // request.
        SafetyNetClient.answerNextRequest(answer());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A well-formed JWS of the service's answer for this app, signed with the throwaway key. */
    private String answer() throws Exception {
        // Header and payload are base64url without padding and joined by a dot. The RS256
        // signature is computed over exactly those ASCII bytes and appended after a second dot.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The x5c entry holds the certificate's DER in standard Base64, not base64url.
        String header = url.encodeToString(("{\"alg\":\"RS256\",\"x5c\":[\""
                + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"]}").getBytes(StandardCharsets.UTF_8));
        // The payload names this app's package with a current timestamp and both integrity flags
        // true. The warning therefore comes from the signature, which the tracked message checks.
        String payload = url.encodeToString(("{\"nonce\":\"\",\"timestampMs\":" + System.currentTimeMillis()
                + ",\"apkPackageName\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                + "\",\"basicIntegrity\":true,\"ctsProfileMatch\":true}").getBytes(StandardCharsets.UTF_8));
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
        return header + "." + payload + "." + url.encodeToString(signer.sign());
    }

    /** The warning shows at start-up and holds it: start-up ends with the start-up screen still up. */
    private Dialog warningAtStart() throws Exception {
        // The isShowing check keeps a closed dialog from an earlier launch from satisfying the
        // wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).contains("This device may be rooted"));
        // Start-up must still finish while the warning is up, so the stored init timestamp has to
        // reach this launch's time.
        idleUntil(() -> PreferencesStore.Companion.getInstance().getAppInitTimestamp() >= launched);
        assertTrue(PreferencesStore.Companion.getInstance().getAppInitTimestamp() >= launched);
        assertEquals("Startup", top().screenData.name);
        return warning;
    }

    @Test
    public void warningAtStartContinueGoesToSignInExitCloses() throws Exception {
        Dialog warning = warningAtStart();
        find(warning.getWindow().getDecorView(), "Continue").performClick();
        idleUntil(() -> top() instanceof LoginScreen);
        assertTrue(top() instanceof LoginScreen);
        assertFalse(warning.isShowing());
        // the answer failed the program's own verification, and the report says so
        GardafenSdk.dispatchTracking();
        BooleanSupplier reported = () -> HomeAndSettings.tracking().stream().anyMatch(t -> String.valueOf(t.get("action_name"))
                .startsWith("notifications/rooted_device/") && t.get("action_name").toString().endsWith("Signature verification failed."));
        idleUntil(reported);
        assertTrue(HomeAndSettings.tracking().toString(), reported.getAsBoolean());

        // The first activity is closed before launch() builds a second one. The certificate is
        // already set, so the same keys sign a fresh answer.
        controller.close();
        launch();
        find(warningAtStart().getWindow().getDecorView(), "Exit").performClick();
        assertTrue(activity.isFinishing());
    }
}
