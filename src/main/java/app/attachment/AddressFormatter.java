/*
 * Builds address text from separate parts through one join helper that drops null or blank parts
 * and trims the rest, so missing pieces never leave stray separators or empty lines.
 */
package app.attachment;

import com.gardafen.members.sdk.data.Pharmacy;

import java.util.ArrayList;
import java.util.List;

/**
 * Postal addresses as text: a multi-line block for display ("Name / street / City, ST 12345 /
 * phone") and a one-line form for screen readers with the state's full name.
 */
public final class AddressFormatter {

    private AddressFormatter() {
    }

    private static boolean has(final String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String join(final String separator, final String... parts) {
        final List<String> kept = new ArrayList<>();
        for (final String part : parts) {
            // Example: joining "City", " " and null with ", " gives "City"; a join of only blank
            // parts gives an empty string.
            if (has(part)) {
                kept.add(part.trim());
            }
        }
        return android.text.TextUtils.join(separator, kept);
    }

    /** "City, ST 12345" (each part only when present). */
    private static String cityLine(final String city, final String state, final String zip) {
        // The inner join runs first, so a missing state still gives "City, 12345" and a missing
        // city gives "ST 12345".
        return join(", ", city, join(" ", state, zip));
    }

    /** The lines of name, street (line 1 and 2), city/state/zip and phone that are present. */
    public static String format(final String name, final String addressLine1, final String addressLine2,
                                final String city, final String state, final String zip, final String phone) {
        // Name and phone each get their own line, and both street parts share one line.
        return join("\n", name, join(" ", addressLine1, addressLine2), cityLine(city, state, zip), phone);
    }

    /**
     * The pharmacy's address: street and "City, ST 12345" on two lines, or for accessibility one
     * line with commas and the state's full name when known.
     */
    public static String format(final Pharmacy pharmacy, final boolean forAccessibility) {
        final String street = join(" ", pharmacy.addressLine1, pharmacy.addressLine2);
        if (forAccessibility) {
            // The full state name is preferred for speech; the abbreviation is used when the name
            // is blank.
            final String state = has(pharmacy.stateName) ? pharmacy.stateName : pharmacy.state;
            return join(", ", street, pharmacy.city, state, pharmacy.zip);
        }
        // Only the street and the city line are used here; name and phone are not included.
        return join("\n", street, cityLine(pharmacy.city, pharmacy.state, pharmacy.zip));
    }
}
