/*
 * Classifies a card number by its leading digits into one of four brands and looks up each brand's
 * icon drawable by resource name. detectCardType tests prefixes in a fixed order, and inRange
 * reads a fixed-length prefix as a number.
 */
package app.attachment;

import com.gardafen.members.sdk.GardafenSdk;

/**
 * Tells the card brand from the first digits of a card number (spaces and dashes are ignored)
 * and names the brand's icon.
 */
public final class CreditCardDetector {

    public enum CardType {
        VISA, MASTERCARD, AMEX, DISCOVER, UNKNOWN
    }

    private CreditCardDetector() {
    }

    /**
     * Visa starts with 4; Mastercard with 51-55 or 2221-2720; American Express with 34 or 37;
     * Discover with 6011, 622126-622925, 644-649 or 65. Anything else, or too few digits to tell,
     * is UNKNOWN.
     */
    public static CardType detectCardType(final String number) {
        final String digits = AppUtils.stripNonDigits(number);
        if (digits.isEmpty()) {
            return CardType.UNKNOWN;
        }
        if (digits.startsWith("4")) {
            return CardType.VISA;
        }
        if (digits.startsWith("34") || digits.startsWith("37")) {
            return CardType.AMEX;
        }
        // A range prefix counts only once enough digits are typed: "22" is UNKNOWN, while "2300"
        // reads as 2300 and is MASTERCARD.
        if (inRange(digits, 2, 51, 55) || inRange(digits, 4, 2221, 2720)) {
            return CardType.MASTERCARD;
        }
        if (digits.startsWith("6011") || digits.startsWith("65")
                || inRange(digits, 3, 644, 649) || inRange(digits, 6, 622126, 622925)) {
            return CardType.DISCOVER;
        }
        return CardType.UNKNOWN;
    }

    /** Whether the number's first `length` digits, read as a number, lie in [low, high]. */
    private static boolean inRange(final String digits, final int length, final int low, final int high) {
        if (digits.length() < length) {
            return false;
        }
        // At most six digits are parsed here, so the prefix always fits an int.
        final int prefix = Integer.parseInt(digits.substring(0, length));
        return prefix >= low && prefix <= high;
    }

    /** The drawable of the brand's icon in the app, or 0 when the app ships none. */
    private static int icon(final String name) {
        // The icon methods below resolve the drawable by name through GardafenSdk.appContext on
        // each call.
        return AppUtils.getDrawableId(GardafenSdk.appContext, name);
    }

    public static int visaIcon() {
        return icon("card_visa");
    }

    public static int mastercardIcon() {
        return icon("card_mastercard");
    }

    public static int amexIcon() {
        return icon("card_amex");
    }

    public static int discoverIcon() {
        return icon("card_discover");
    }
}
