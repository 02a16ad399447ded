/*
 * Turns a server distance string into miles with one decimal and a localized unit, e.g. " 1.25 "
 * becomes "1.3" followed by that unit. Text that is not a number is returned unchanged.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;

import java.util.Locale;

/**
 * Formats a pharmacy's distance as the server sends it (miles, as text) for display, e.g. "1.3 mi".
 */
final class DistanceFormatter {

    private DistanceFormatter() {
    }

    /** A number is shown with one decimal and the localized mile unit; other text is shown as is. */
    static String format(String distance) {
        try {
            double miles = Double.parseDouble(distance.trim());
            // Locale.US keeps the decimal point a dot, whatever the device locale.
            return String.format(Locale.US, "%.1f %s", miles, GardafenSdk.analytics.getLocalizedString("mi"));
        } catch (NumberFormatException e) {
            return distance;
        }
    }
}
