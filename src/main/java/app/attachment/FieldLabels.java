/*
 * Static readers and one writer for the FormField data the field views use: labels, link
 * ownership, length limits from the field data, the "field_data" JSON object and the flattening of
 * composite fields. Most queries accept a null field and answer null, false or an empty list. The
 * flattening walks each field's layouts recursively. It serves form checks, which want leaf fields
 * only, and collectLabels, which also wants the containers. setLabel is the one method that
 * changes state, writing a key into both the field's data and its action's data.
 */
package app.attachment;

import android.view.View;

import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the views read of a field besides its value: its label, its length limits, its
 * "field_data" object, its links, and the fields nested in a composite (container) field.
 * The limits are the field data's "minLength" and "maxLength" (whole numbers).
 */
public final class FieldLabels {

    /** The field type drawn as a text label (FormTextLabelTextView). */
    public static final String LABEL_TYPE = "text";
    public static final String EMAIL_OPTION = "TDFieldOptionEmail";

    private FieldLabels() {
    }

    // ----------------------------------------------------------------------------------------
    // Label
    // ----------------------------------------------------------------------------------------

    /** The field's title, else its accessibility label; null when both are blank. */
    public static String label(final FormField field) {
        if (field == null) {
            return null;
        }
        // Blank means only whitespace; the title itself is returned untrimmed.
        if (field.title != null && !field.title.trim().isEmpty()) {
            return field.title;
        }
        if (field.accessibilityLabel != null && !field.accessibilityLabel.trim().isEmpty()) {
            return field.accessibilityLabel;
        }
        return null;
    }

    public static String getLabel(final FormField field) {
        return label(field);
    }

    /** Whether the field has text to show: a title or a text. */
    public static boolean hasLabel(final FormField field) {
        // Unlike label, this checks the title and the visible text, not the accessibility label.
        return field != null && (notBlank(field.title) || notBlank(field.text));
    }

    /** Whether the field is drawn as a text label. */
    public static boolean isLabelField(final FormField field) {
        // The type must equal LABEL_TYPE exactly; a difference in case does not match.
        return field != null && LABEL_TYPE.equals(field.type);
    }

    /** The views of the label fields among the field and the fields nested in it. */
    public static List<View> collectLabels(final FormField field) {
        final List<View> views = new ArrayList<>();
        // Containers are kept in the walk, so a container that is itself a label field counts too;
        // only fields with a created view are returned.
        for (final FormField f : expandFields(field, true)) {
            if (isLabelField(f) && f.view != null) {
                views.add(f.view);
            }
        }
        return views;
    }

    /** Whether the field takes an e-mail address. */
    public static boolean isEmailField(final FormField field) {
        return field != null && field.hasOption(EMAIL_OPTION);
    }

    /**
     * Sets a value on the field: in its data, and in its action's data so that the action sends
     * it (for example the index of the photo a dialog entry acts on).
     */
    public static void setLabel(final FormField field, final String key, final Object value) {
        if (field == null || key == null) {
            return;
        }
        // The field's data is set before the action's, so a failure in the JSON put below still
        // leaves the field's own value set.
        field.data.put(key, value);
        if (field.action != null) {
            try {
                if (field.action.data == null) {
                    // The action's JSON object is created on first use, so an action that arrives
                    // without data still receives the value.
                    field.action.data = new JSONObject();
                }
                field.action.data.put(key, value);
            } catch (JSONException e) {
                TdLog.logError(FieldLabels.class, "setLabel " + key + ": " + e.getMessage());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Links
    // ----------------------------------------------------------------------------------------

    /** Whether the link is one of the field's own: its string stands in the field's title or text. */
    public static boolean isFieldLink(final FormField field, final FieldLink link) {
        if (field == null || link == null || link.string == null || link.string.isEmpty()) {
            return false;
        }
        // A link bound to a field applies only to that exact instance. An unbound link may match
        // any field whose text contains its string.
        if (link.field != null && link.field != field) {
            return false;
        }
        // A plain substring test: with the title "Accept the terms", a link string "terms" belongs
        // to the field.
        return (field.title != null && field.title.contains(link.string))
                || (field.text != null && field.text.contains(link.string));
    }

    public static boolean isLinkOf(final FormField field, final FieldLink link) {
        return isFieldLink(field, link);
    }

    // ----------------------------------------------------------------------------------------
    // Length limits
    // ----------------------------------------------------------------------------------------

    public static Integer maxLength(final FormField field) {
        return intValue(AppUtils.getFieldData(field, "maxLength"));
    }

    public static Integer minLength(final FormField field) {
        return intValue(AppUtils.getFieldData(field, "minLength"));
    }

    public static Integer getMaxCharacters(final FormField field) {
        return maxLength(field);
    }

    public static Integer getMinCharacters(final FormField field) {
        return minLength(field);
    }

    /** The minimum the character counter shows beside the count. */
    public static Integer counterLabel(final FormField field) {
        return minLength(field);
    }

    private static Integer intValue(final Object value) {
        if (value instanceof Number) {
            // Numbers are truncated toward zero: 12.7 gives 12.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed first, so " 40 " gives 40, while "40.5" or "abc" gives null.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // "field_data"
    // ----------------------------------------------------------------------------------------

    /** The field's "field_data" object, or null. */
    public static JSONObject jsonData(final FormField field) {
        if (field == null || field.data == null) {
            return null;
        }
        final Object value = field.data.get("field_data");
        // Only a JSONObject counts; a string holding JSON under that key also gives null.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONObject getFieldJson(final FormField field) {
        return jsonData(field);
    }

    public static JSONObject getFieldData(final FormField field) {
        return jsonData(field);
    }

    public static JSONObject extractFieldData(final FormField field) {
        return jsonData(field);
    }

    public static JSONObject getExtraData(final FormField field) {
        return jsonData(field);
    }

    // ----------------------------------------------------------------------------------------
    // Composite fields
    // ----------------------------------------------------------------------------------------

    /**
     * The fields a form checks for the field: a container's nested fields (through all levels of
     * its layouts), else the field itself.
     */
    public static List<FormField> expandFields(final FormField field) {
        return expandFields(field, false);
    }

    private static List<FormField> expandFields(final FormField field, final boolean withContainers) {
        final List<FormField> out = new ArrayList<>();
        // One shared output list is filled by the recursion, so fields keep their layout order.
        collect(field, withContainers, out);
        return out;
    }

    private static void collect(final FormField field, final boolean withContainers, final List<FormField> out) {
        if (field == null) {
            return;
        }
        // nested records whether any child was seen. A container whose layouts hold no children
        // stays false and is added as a leaf.
        boolean nested = false;
        if (field.fieldLayouts != null) {
            for (final FieldLayout layout : field.fieldLayouts) {
                // Null layouts and layouts without a containerFields list are skipped rather than
                // ending the walk.
                if (layout == null || layout.containerFields == null) {
                    continue;
                }
                for (final FormField child : layout.containerFields) {
                    // When containers are wanted, the container goes in just before its first
                    // child, giving parent-first order.
                    if (!nested && withContainers) {
                        out.add(field);
                    }
                    nested = true;
                    // Recursion goes through every level: a container C holding A and B gives [A,
                    // B], or [C, A, B] with containers.
                    collect(child, withContainers, out);
                }
            }
        }
        if (!nested) {
            out.add(field);
        }
    }

    private static boolean notBlank(final String text) {
        return text != null && !text.trim().isEmpty();
    }
}
