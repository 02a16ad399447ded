/*
 * Gives the app's boolean flags named int constants. The flags' values must still be read through
 * Resources.getBoolean, so one id can give a different value per build or device configuration.
 */
package res;

/** Boolean resource ids (res/values/bools.xml; isTablet and isLandscape vary by configuration). */
public final class BoolRes {
    private BoolRes() {
    }

    /**
     * The flag that turns on certificate pinning of the PinnedHosts names.
     */
    public static final int USE_CERT_PINNING = R.bool.useCertPinning;
    public static final int USE_SHORT_TIMEOUT = R.bool.useShortTimeout;
    public static final int attestationEnabled = R.bool.attestationEnabled;
    public static final int demoModeDisabled = R.bool.demoModeDisabled;
    public static final int enablePushRegistration = R.bool.enablePushRegistration;
    public static final int hideDemoMode = R.bool.hideDemoMode;
    public static final int isLandscape = R.bool.isLandscape;
    public static final int isTablet = R.bool.isTablet;
    public static final int logoTouchDisabled = R.bool.logoTouchDisabled;
    public static final int trackLogins = R.bool.trackLogins;
}
