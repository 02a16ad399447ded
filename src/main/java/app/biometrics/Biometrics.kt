/*
 * hardwareMethods lists the methods whose package-manager features exist, always in the order
 * fingerprint, face, iris. isSupported needs at least one of them and, from Android 11 (R) on,
 * also needs BiometricManager to report that a weak biometric can authenticate. availability and
 * supportedBiometrics build on both, and isEnabled also needs the member's session flag.
 */
package app.biometrics

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build

/**
 * What the device offers for biometric login (MainActivity.biometrics): the methods its hardware
 * has, and whether a biometric is enrolled so that it can be used.
 */
class Biometrics(private val context: Context) {

    /** The method shown to the member: the first one the device has, or NONE. */
    val availability: BiometricsAvailability
        get() = if (isSupported()) hardwareMethods().firstOrNull() ?: BiometricsAvailability.NONE
                else BiometricsAvailability.NONE

    /** True when the device has biometric hardware and a biometric is enrolled. */
    fun isSupported(): Boolean {
        if (hardwareMethods().isEmpty()) return false
        // Below R, enrollment is not checked, so any listed hardware counts as supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A missing BiometricManager service counts as unsupported.
            val manager = context.getSystemService(BiometricManager::class.java) ?: return false
            // Any result other than success, such as none enrolled or hardware unavailable, gives
            // false.
            return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                    BiometricManager.BIOMETRIC_SUCCESS
        }
        return true
    }

    /** True when biometric login can be offered: the device supports it and the member turned it on. */
    fun isEnabled(): Boolean =
        isSupported() && com.gardafen.members.sdk.GardafenSdk.tracker?.userSession?.hasBiometricsEnabled() == true

    /** The keys of the usable methods ("fingerprint", "face", "iris"), sent to the server. */
    fun supportedBiometrics(): List<String> =
        if (isSupported()) hardwareMethods().map { it.key } else emptyList()

    /**
     * Returns the same list as supportedBiometrics under a getter-style name.
     */
    fun getSupportedBiometrics(): List<String> = supportedBiometrics()

    private fun hardwareMethods(): List<BiometricsAvailability> {
        val pm = context.packageManager
        val methods = ArrayList<BiometricsAvailability>()
        // The order of these checks decides availability: a device with fingerprint and face
        // reports FINGERPRINT.
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) methods.add(BiometricsAvailability.FINGERPRINT)
        if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) methods.add(BiometricsAvailability.FACE)
        if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) methods.add(BiometricsAvailability.IRIS)
        return methods
    }
}
