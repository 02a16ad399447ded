/*
 * applyTranslations walks an object's keys. It puts each string value into
 * GardafenSdk.stringOverrides and recurses only into a nested object whose key matches the device
 * language. getErrorMessage reads the default error text back, through the analytics lookup when
 * analytics exists and otherwise straight from the override map.
 */
package app.attachment;

import com.gardafen.members.sdk.GardafenSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * Loads the server's translations (the "translations" of the settings) into
 * GardafenSdk.stringOverrides, where getLocalizedString looks every string up.
 */
public final class TranslationLoader {

    /** The text shown for a failed request when no translation replaces it. */
    public static final String DEFAULT_ERROR_MESSAGE = "Something went wrong. Please try again.";

    private TranslationLoader() {
    }

    /**
     * Takes every "key": "text" pair as an override. A nested object under a language code
     * ("fr": {...}) holds the texts of that language and is used only for the current language.
     */
    public static void applyTranslations(final JSONObject translations) throws JSONException {
        // The default locale's language code, for example "fr" for a French-Canadian locale; it is
        // compared with nested keys ignoring case.
        final String language = Locale.getDefault().getLanguage();
        final Iterator<String> keys = translations.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Values that are neither strings nor objects, such as numbers, booleans and arrays,
            // are skipped.
            final Object value = translations.get(key);
            if (value instanceof JSONObject) {
                // A key found both at the top level and in the language object gets whichever
                // value is put last, which depends on the order translations.keys() returns.
                if (key.equalsIgnoreCase(language)) {
                    applyTranslations((JSONObject) value);
                }
            } else if (value instanceof String) {
                // Put, not merged: a repeated key replaces an earlier override.
                GardafenSdk.stringOverrides.put(key, (String) value);
            }
        }
    }

    /** The (translated) message for a request that failed without a server message. */
    public static String getErrorMessage() {
        // When analytics exists its lookup decides the text. Otherwise the map is read directly
        // and the untranslated default is used if no override exists.
        if (GardafenSdk.analytics != null) {
            return GardafenSdk.analytics.getLocalizedString(DEFAULT_ERROR_MESSAGE);
        }
        final String override = GardafenSdk.stringOverrides.get(DEFAULT_ERROR_MESSAGE);
        return override != null ? override : DEFAULT_ERROR_MESSAGE;
    }
}
