/*
 * Each method pairs a label shown to the member with the key sent to the server; NONE's key is
 * empty.
 */
package app.biometrics

/** The strongest biometric method the device offers, with the name shown to the member. */
enum class BiometricsAvailability(val displayName: String, val key: String) {

    NONE("Biometrics", ""),
    FINGERPRINT("Fingerprint", "fingerprint"),
    FACE("Face Unlock", "face"),
    IRIS("Iris", "iris")

}
