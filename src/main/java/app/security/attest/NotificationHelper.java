/*
 * Runs a SafetyNet attestation check of the device and, when the signed answer fails any check or
 * reports no basic integrity, marks the SDK as rooted and shows a warning screen. start stores the
 * API key and runs the preconditions; the request is sent at once when the network is up, or else
 * from a connectivity broadcast receiver. requestAttestation stores the nonce, signing-certificate
 * digests, APK digest and request time in fields; the success callback then checks the JWS and
 * compares the payload with those fields. Unavailable services, null results and call failures are
 * only reported to analytics. stop drops a pending receiver.
 */
package app.security.attest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.attachment.AppUtils;
import app.attachment.TdLog;

import res.BoolRes;

import com.google.android.gms.safetynet.SafetyNetApi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONObject;

import com.google.android.gms.common.GoogleApiAvailability;

public final class NotificationHelper {
    /**
     * SecureRandom fills the 24-byte salt at the front of each nonce, so two requests built in the
     * same millisecond still get different nonces.
     */
    private final Random random = new SecureRandom();
    private MainActivity activity;
    /**
     * Set by verifyJws and validatePayload to the first check that failed; showRootedDeviceWarning
     * appends it to the details it reports.
     */
    private String failureReason;
    /**
     * Wall-clock time taken just before attest is called; validatePayload subtracts it from the
     * payload timestamp to limit how old a response may be.
     */
    private long requestTime;
    /*
     * The nonce sent with the attestation request, built by {@link #buildNonce(String)}.
     */
    private byte[] nonce;
    /**
     * The receiver is dropped before the response is checked, so a later connectivity broadcast
     * cannot send a second request.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> attestationCallback = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse results) {
            TdLog.info(this, "onSuccess");
            unregisterConnectivityReceiver();
            handleResponse(results);
        }
    };
    /**
     * A failed call is only reported and never shows the rooted-device warning, so a network or
     * service error is not taken as a rooted device.
     */
    private OnFailureListener failureCallback = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            TdLog.error(this, "onFailure");
            String failureMessage;
            // An ApiException carries a numeric status; getStatusCodeString turns it into a
            // readable name, which is followed by the status message.
            if (e instanceof com.google.android.gms.common.api.ApiException) {
                com.google.android.gms.common.api.ApiException apiException = (com.google.android.gms.common.api.ApiException) e;
                failureMessage = com.google.android.gms.common.api.CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage();
                TdLog.error(this, "Root check ApiException: " + failureMessage);
            } else {
                failureMessage = e.getMessage();
                TdLog.error(this, "Root check Exception: " + failureMessage);
            }
            GardafenSdk.analytics.sendNotification("notifications/root_check_failure/" + getPlayServicesVersion() + "/"
                    + NotificationHelper.getDeviceInfo() + "/" + failureMessage);
            GardafenSdk.dispatchTracking();
            unregisterConnectivityReceiver();
        }
    };
    /**
     * Non-null only after startRootCheck found no network; it is not cleared after unregistering,
     * so a later unregister call may repeat, which the try/catch absorbs.
     */
    private BroadcastReceiver connectivityReceiver;

    /**
     * Static and shared by all instances; CertHostnameVerifier has no instance fields, so sharing
     * it carries no per-call state.
     */
    private static final CertHostnameVerifier hostnameVerifier = new CertHostnameVerifier();
    private String apiKey;
    /**
     * Largest allowed gap in milliseconds (120000 is two minutes) between requestTime and the
     * payload timestamp.
     */
    private static int timeoutMillis = 120000;
    /**
     * Filled by requestAttestation; validatePayload compares it with the payload's certificate
     * digests in order.
     */
    private List<String> apkCertDigests;
    /**
     * Filled by requestAttestation; validatePayload compares it with the payload's APK digest as a
     * string.
     */
    private String apkDigest;

    /**
     * The activity is the Context for package queries and receiver registration, and it shows the
     * warning screen.
     */
    public NotificationHelper(MainActivity activity) {
        this.activity = activity;
    }


    /**
     * Returns the Base64 (no line wrap) SHA-256 of each signing certificate, in the order the
     * package manager lists them, or an empty list when the package is not found; the order
     * matters because validatePayload compares the lists position by position.
     */
    private static List<String> getSignatureDigests(Context context, String packageName) {
        List<String> sigs = new ArrayList<String>();

        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return sigs;
        }

        for (Signature signature : packageInfo.signatures) {
            MessageDigest md;
            try {
                // A new MessageDigest per signature keeps each digest from mixing in bytes of
                // another certificate.
                md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                sigs.add(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                // should never happen
                e.printStackTrace();
            }
        }

        return sigs;
    }

    /**
     * NO_WRAP keeps the encoded digest on one line with no trailing newline, so it can be compared
     * with the payload's apkDigest by equals.
     */
    private static String getApkDigest(Context context) {
        byte[] digest = readApkDigest(context);

        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * getPackageCodePath names the installed APK file; any error while opening or reading it is
     * printed and gives null.
     */
    private static byte[] readApkDigest(Context context) {
        String apkPath = context.getPackageCodePath();

        try {
            return computeDigest(new FileInputStream(apkPath), "SHA-256");
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The input passes through a DigestInputStream in 2048-byte chunks, so the file is hashed
     * without being held in memory; the finally block closes the input even when reading throws.
     */
    private static byte[] computeDigest(InputStream is, String digestAlg) throws Throwable {
        MessageDigest digest = MessageDigest.getInstance(digestAlg);
        try {
            DigestInputStream dis = new DigestInputStream(is, digest);

            byte[] buf = new byte[2048];
            // reading the stream feeds the digest
            while (dis.read(buf) != -1) {
            }
            dis.close();
        } finally {
            is.close();
        }
        // digest() runs only after the loop has read to end of stream, so the result covers every
        // byte of the file.
        return digest.digest();
    }

    /**
     * Gives the versionName of the com.google.android.gms package, or fixed text when there is no
     * package manager or the package is missing; used only in analytics paths.
     */
    private String getPlayServicesVersion() {
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return "no package manager";
        }

        PackageInfo playServicePackageInfo;
        try {
            GoogleApiAvailability.getInstance();
            playServicePackageInfo = pm.getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return "play services package not found";
        }

        return playServicePackageInfo.versionName;
    }

    /**
     * Nonce is 24 random bytes followed by nonceData's bytes in the platform default charset; a
     * 13-digit millisecond count plus a 36-character UUID gives 24 + 13 + 36 = 73 bytes.
     */
    private byte[] buildNonce(String nonceData) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] salt = new byte[24];
        random.nextBytes(salt);
        try {
            bytes.write(salt);
            bytes.write(nonceData.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    /**
     * Checks run in order: the boolean resource, the foreground flag, the API key, then Play
     * services; each returns quietly except the Play services check, which also reports to
     * analytics.
     */
    private void startRootCheck() {
        if (!activity.getResources().getBoolean(BoolRes.attestationEnabled)) {
            return;
        }

        if (GardafenSdk.isInForeground) {
            return;
        }

        if (apiKey == null) {
            return;
        }

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // 0 means Google Play services are available
        boolean available = availability.isGooglePlayServicesAvailable(activity) == 0;
        if (!available) {
            TdLog.error(this, "Error: SafetyNet Attestation API is not available");
            GardafenSdk.analytics.sendNotification("notifications/root_check_not_available/"
                    + getPlayServicesVersion() + "/" + getDeviceInfo());
            GardafenSdk.dispatchTracking();
            return;
        }

        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(activity);
        TdLog.info(this, "initializing, isNetworkAvailable " + isNetworkAvailable);
        if (isNetworkAvailable) {
            requestAttestation();
        } else {
            // register actions to be done once we get connectivity
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
                    TdLog.info(this, "connectivity change event, isNetworkAvailable " + isNetworkAvailable);
                    if (isNetworkAvailable) {
                        unregisterConnectivityReceiver();
                        requestAttestation();
                    }
                }
            };
            // CONNECTIVITY_ACTION fires on every network change, including losses, which is why
            // onReceive checks availability again before acting.
            activity.registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The rooted flag and the report are set before the screen lookup, so they hold even when the
     * screen is missing or do_not_show is true.
     */
    private void showRootedDeviceWarning() {

        GardafenSdk.isRooted = true;

        String details = NotificationHelper.getDeviceInfo();

        if (failureReason != null) {
            details += ", " + failureReason;
        }

        GardafenSdk.analytics.sendNotification("notifications/rooted_device/" + details);
        GardafenSdk.dispatchTracking();

        Screen screen = GardafenSdk.tracker.findScreen("RootedDeviceWarning");
        if (screen == null) {
            GardafenSdk.analytics.sendNotification(
                "notifications/root_check_no_warning_screen/RootedDeviceWarning screen not found");
            GardafenSdk.dispatchTracking();
            return;
        }

        String alertTitle = "";
        String alertMessage = "";

        // screen_data is optional; when it is missing or not a JSONObject, the title and message
        // stay empty strings, and optString also gives an empty string for absent keys.
        if (screen.data.containsKey("screen_data")) {
            Object x = screen.data.get("screen_data");

            if (x instanceof JSONObject) {
                JSONObject screenData = (JSONObject) x;

                alertTitle = screenData.optString("alert_title");
                alertMessage = screenData.optString("alert_message");

                // do_not_show only suppresses the screen; isRooted and the analytics report have
                // already been set above.
                boolean doNotShow = screenData.optBoolean("do_not_show");
                if (doNotShow) {
                    return;
                }
            }
        }

        // Only fields named continueButton and exitButton get click handlers; every other field is
        // shown as it is.
        for (FormField field: screen.fields) {
            if (field.name.equals("continueButton")) {
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onClick(FormField field) {
                        GardafenSdk.analytics.trackEvent("Continue Button Pressed", "rooted_device_notification", "");
                        GardafenSdk.dispatchTracking();

                        // blockedByWarning is cleared before proceed, so the activity continues
                        // past the warning.
                        activity.blockedByWarning = false;
                        activity.proceed(true);
                    }
                };
            } else if (field.name.equals("exitButton")) {
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onClick(FormField field) {
                        GardafenSdk.analytics.trackEvent("Exit Button Pressed", "rooted_device_notification", "");
                        GardafenSdk.dispatchTracking();

                        activity.finish();
                    }
                };
            }
        }

        // The fields passed here carry the click handlers attached in the loop above.
        activity.showScreen(null, alertTitle, screen.title, alertMessage, null, screen.fields, false, null, true);

    }


    /**
     * A JWS in compact form is header.payload.signature; input that does not split into exactly
     * three dot-separated parts gives null, which validatePayload treats as a failure.
     */
    private AttestationPayload parsePayload(String result) {
        if (result == null)
            return null;
        String[] parts = result.split("\\.");

        if (parts.length != 3)
            return null;

        // The payload is decoded with Base64.URL_SAFE. The decoded bytes become a String in the
        // platform default charset.
        final String payloadDetail = new String(Base64.decode(parts[1], Base64.URL_SAFE));
        return AttestationPayload.parse(payloadDetail);
    }

    /**
     * The nonce, certificate digests, APK digest and requestTime are stored in fields before
     * attest is called, because the callbacks check the response against them.
     */
    private void requestAttestation() {
        TdLog.info(NotificationHelper.this, "sending SafetyNet attestation request...");

        nonce = buildNonce(System.currentTimeMillis() + UUID.randomUUID().toString());

        apkCertDigests = getSignatureDigests(activity, activity.getPackageName());

        apkDigest = getApkDigest(activity);

        // Call the SafetyNetApi attest method
        com.google.android.gms.safetynet.SafetyNetClient safetyNetClient = com.google.android.gms.safetynet.SafetyNet.getClient(activity);
        // requestTime is taken after the APK hashing, so the hashing time does not count against
        // timeoutMillis.
        requestTime = System.currentTimeMillis();
        Task<SafetyNetApi.AttestationResponse> task = safetyNetClient.attest(nonce, apiKey);
        // Both listeners go on the same task and run later; success leads to the full check in
        // handleResponse, failure only to a report.
        task.addOnSuccessListener(attestationCallback);
        task.addOnFailureListener(failureCallback);
    }

    /**
     * Parses the JWS, verifies its signature to get the signing certificate, checks the
     * certificate's validity dates, then matches it to attest.android.com; the first failing step
     * sets failureReason and returns false.
     */
    private boolean verifyJws(String jws) {
        com.google.api.client.json.webtoken.JsonWebSignature jwt;
        try {
            jwt = com.google.api.client.json.webtoken.JsonWebSignature.parser(com.google.api.client.json.gson.GsonFactory.getDefaultInstance()).parse(jws);
        } catch (IOException e) {
            failureReason = "Failure: " + jws + " is not valid JWS format.";
            return false;
        }

        X509Certificate cert;
        try {
            // A null certificate means the signature did not verify, and it is handled like a
            // thrown security exception.
            cert = jwt.verifySignature();

            if (cert == null) {
                failureReason = "Failure: Signature verification failed.";
                return false;
            }
        } catch (GeneralSecurityException e) {
            failureReason = "Failure: Error during cryptographic verification of the JWS signature.";
            return false;
        }

        try {
            // checkValidity tests the certificate's validity dates against the current time.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            failureReason = "CertificateExpiredException: " + e.getMessage();
            return false;
        } catch (CertificateNotYetValidException e) {
            failureReason = "CertificateNotYetValidException: " + e.getMessage();
            return false;
        }

        // Check the hostname of the certificate. This should be attest.android.com.
        boolean hostnameIsVerified = hostnameVerifier.verify("attest.android.com", cert);
        if (!hostnameIsVerified) {
            failureReason = "Hostname validation failed";
            return false;
        }

        return true;
    }

    /**
     * Checks, in order, the nonce, package name, response age, certificate digests and APK digest,
     * and stops at the first mismatch; a null payload fails without setting failureReason.
     */
    private boolean validatePayload(AttestationPayload payload) {
        if (payload == null)
            return false;

        // The payload holds the nonce as Base64 text, so the sent bytes are encoded the same way,
        // with no wrap, and compared as strings.
        boolean nonceIsValid = Base64.encodeToString(nonce, Base64.NO_WRAP).trim()
                .equals(payload.nonce());
        if (!nonceIsValid) {
            failureReason = "nonce did not match";
            return false;
        }

        if (!activity.getPackageName().equalsIgnoreCase(payload.packageName())) {
            failureReason = "package name in response: " + payload.packageName() +
                " does not match application package name";
            return false;
        }

        // Example: with a payload timestamp 150000 ms after requestTime, the duration 150000
        // exceeds 120000 and the check fails.
        long duration = payload.timestampMillis() - requestTime;
        if (duration > timeoutMillis) {
            failureReason = "duration response " + duration + " exceeds permitted duration of " + timeoutMillis;
            return false;
        }

        // Arrays.equals compares element by element, so the payload must list the same digests in
        // the same order and count as getSignatureDigests.
        boolean digestValid = java.util.Arrays.equals(apkCertDigests.toArray(), payload.apkCertificateDigests());
        if (!digestValid) {
            failureReason = "invalid apkCertificateDigest";
            return false;
        }

        if (!apkDigest.equals(payload.apkDigest())) {
            failureReason = "invalid ApkDigest";
            return false;
        }

        return true;
    }

    /**
     * A null response or null JWS is only reported; a failed signature check, a failed payload
     * check or basicIntegrity false shows the warning; passing every check does nothing further.
     */
    private void handleResponse(SafetyNetApi.AttestationResponse response) {
        if (response != null) {
            String jwsResult = response.getJwsResult();
            if (jwsResult == null) {
                TdLog.error(this, "Error: SafetyNet getJwsResult() null");
                GardafenSdk.analytics.sendNotification("notifications/root_check_jws_result_null/"
                        + getPlayServicesVersion() + "/" + getDeviceInfo());
                GardafenSdk.dispatchTracking();
                return;
            }

            if (!verifyJws(jwsResult)) {
                TdLog.error(this, "Error: response validation failed");
                showRootedDeviceWarning();
                return;
            }

            AttestationPayload payload = parsePayload(jwsResult);

            if (!validatePayload(payload)) {
                TdLog.error(this, "Error: payload validation failed");
                showRootedDeviceWarning();
                return;
            }

            // The payload is non-null here, because validatePayload returns true only for a
            // non-null payload.
            if (!payload.basicIntegrity()) {
                showRootedDeviceWarning();
                return;
            }
        } else {
            TdLog.error(this, "Error: SafetyNet response null");
            GardafenSdk.analytics.sendNotification("notifications/root_check_response_null/"
                    + getPlayServicesVersion() + "/" + getDeviceInfo());
            GardafenSdk.dispatchTracking();
        }
    }

    /**
     * Only drops a pending connectivity receiver; an attest task already sent still delivers its
     * result to the callbacks.
     */
    public void stop() {
        if (connectivityReceiver != null) {
            unregisterConnectivityReceiver();
        }
    }

    /**
     * The key is stored first because startRootCheck returns early while apiKey is null.
     */
    public void start(String _apiKey) {
        apiKey = _apiKey;

        startRootCheck();
    }

    /**
     * Comma-separated manufacturer, model, Android release and build ID, used as a path segment in
     * analytics notifications.
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + ", " + Build.MODEL +
                ", Android " + Build.VERSION.RELEASE +
                ", " + Build.ID;
    }

    /**
     * The exception is swallowed so this can be called from the callbacks, from stop and from the
     * receiver, even when the receiver was never registered or is already gone.
     */
    private void unregisterConnectivityReceiver() {
        try {
            activity.unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
    }
}
