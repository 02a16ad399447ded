package voice;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * The device's voice assistant (a screen reader such as TalkBack that speaks what is on screen):
 * the app announces its changes and describes its views only while one is on.
 */
public final class VoiceAssistant {

    private VoiceAssistant() {
    }

    /** True while touch exploration or a service with spoken feedback is on. */
    public static boolean isEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) return false;
        if (manager.isTouchExplorationEnabled()) return true;
        return !manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
    }
}
