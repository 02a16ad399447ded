/*
 * Reads the fields of an attestation payload from its JSON text into an immutable value. parse is
 * the only way to build one: it reads a JSON object, or logs and returns null when the text is not
 * one. Each accessor then returns the field as it was read at construction.
 */
package app.security.attest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.attachment.TdLog;

/**
 * The payload of a device attestation answer (the JSON in the middle part of its JWS): the nonce
 * sent, when it was made, the app's package name, digests of the APK and of its signing
 * certificates, and whether the device passed the basic integrity check.
 */
public final class AttestationPayload {

    private final String nonce;
    private final long timestampMillis;
    private final String packageName;
    private final String apkDigest;
    private final String[] apkCertificateDigests;
    private final boolean basicIntegrity;

    private AttestationPayload(JSONObject json) {
        // A missing string field comes back as null, since null is passed as the fallback.
        nonce = json.optString("nonce", null);
        // A missing timestamp reads as 0.
        timestampMillis = json.optLong("timestampMs", 0L);
        packageName = json.optString("apkPackageName", null);
        apkDigest = json.optString("apkDigestSha256", null);
        JSONArray digests = json.optJSONArray("apkCertificateDigestSha256");
        // A missing digest array gives an empty array, so the loop never runs and digests is never
        // read while null. Two entries give an array of two elements.
        apkCertificateDigests = new String[digests != null ? digests.length() : 0];
        for (int i = 0; i < apkCertificateDigests.length; i++)
            apkCertificateDigests[i] = digests.optString(i);
        // A missing flag reads as false, so a payload without the check counts as not having
        // passed it.
        basicIntegrity = json.optBoolean("basicIntegrity", false);
    }

    /** The payload of the JSON text, or null when it is not a JSON object. */
    public static AttestationPayload parse(String json) {
        try {
            return new AttestationPayload(new JSONObject(json));
        } catch (JSONException e) {
            TdLog.error(AttestationPayload.class, "not an attestation payload: " + e.getMessage());
            return null;
        }
    }

    public String nonce() {
        return nonce;
    }

    public long timestampMillis() {
        return timestampMillis;
    }

    public String packageName() {
        return packageName;
    }

    public String apkDigest() {
        return apkDigest;
    }

    public String[] apkCertificateDigests() {
        return apkCertificateDigests;
    }

    public boolean basicIntegrity() {
        return basicIntegrity;
    }
}
