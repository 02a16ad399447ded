/*
 * Checks a text field's value against a regex kept in the field's data. On a mismatch it builds
 * the error text from the field's own message, or from a default, localized with the field's
 * formatted title. A missing, empty or non-string pattern lets the value pass, and so does one
 * that fails to compile, so a bad pattern never blocks the form.
 */
package app.util;

import android.util.Pair;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.attachment.AppUtils;
import app.attachment.TdLog;

/**
 * The regex check of text fields with TDFieldOptionRegexValidation: the field's data holds the
 * pattern ("regex") and the message shown when the text does not match ("regexErrorMessage").
 */
public final class CallState {

    private CallState() {
    }

    /**
     * Whether the whole value matches the field's regex, with the (translated) error message when
     * it does not. A field without a regex, or with one that does not compile, passes.
     */
    public static Pair<Boolean, String> validateRegex(final FormField field, final String value) {
        final Object regex = AppUtils.getFieldData(field, "regex");
        if (!(regex instanceof String) || ((String) regex).isEmpty()) {
            return new Pair<>(true, null);
        }
        final boolean matches;
        try {
            // matches() needs the whole value to match, not just a part of it. With the pattern
            // \d{5}, "12345" passes while "123456" fails. A null value is tested as the empty
            // string.
            matches = Pattern.compile((String) regex).matcher(value == null ? "" : value).matches();
        } catch (PatternSyntaxException e) {
            TdLog.logError(CallState.class, "validateRegex: bad pattern for " + field.name + ": " + e.getMessage());
            return new Pair<>(true, null);
        }
        if (matches) {
            return new Pair<>(true, null);
        }
        final Object message = AppUtils.getFieldData(field, "regexErrorMessage");
        final String text = message instanceof String && !((String) message).isEmpty()
                ? (String) message : "%s is not valid";
        return new Pair<>(false, GardafenSdk.localize(text, AppUtils.formatFieldTitle(field.title)));
    }
}
