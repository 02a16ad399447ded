/*
 * Gives the app's string resources named int constants, each the resource id rather than the text,
 * so callers still read the text through a Context. The base URL ids sit side by side, a default
 * and one each for the EU and US.
 */
package res;

/** String resource ids (res/values/strings.xml). */
public final class AppStrings {
    /**
     * A private constructor keeps the class from being instantiated; it only holds constants.
     */
    private AppStrings() {
    }

    public static final int API_REQUEST_TOKEN = R.string.apiRequestToken;
    public static final int SAFETY_NET_API_KEY = R.string.safetyNetApiKey;
    /**
     * Three separate resources, so a region can be chosen by picking one constant.
     */
    public static final int BASE_URL_DEFAULT = R.string.baseUrlDefault;
    public static final int BASE_URL_EU = R.string.baseUrlEu;
    public static final int BASE_URL_US = R.string.baseUrlUs;
    public static final int callCenterPhone = R.string.callCenterPhone;
    public static final int supportEmail = R.string.supportEmail;
    public static final int KINSA_ACTION = R.string.kinsaAction;
    public static final int KINSA_PACKAGE_NAME = R.string.kinsaPackageName;
    public static final int gardafen_app_name = R.string.gardafenAppName;
    public static final int kinsaAppName = R.string.kinsaPackageName;
    public static final int navBarDescription = R.string.navBarDescription;
    public static final int navContainerDescription = R.string.navContainerDescription;
    public static final int notificationTitle = R.string.notificationTitle;
    public static final int pictureDirectoryName = R.string.pictureDirectoryName;
    public static final int screenDescription = R.string.screenDescription;
}
