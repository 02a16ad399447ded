/*
 * Every constructor ends in the first one. It sets the name, a subtitle that is never null, and
 * the raw JSON, then reads an accessibility label from cell_data. The JSON-only constructor takes
 * its title and subtitle from cell_data. The message constructors add the body line and the
 * message-cell flag, and the thread constructor also takes its raw JSON and viewed flag from the
 * thread. All other fields are public and set by the code that builds the row.
 */
package app.list;

import android.text.Spannable;
import android.text.SpannableString;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Pharmacy;

import java.util.ArrayList;

import org.json.JSONObject;

import app.screen.BaseScreen;
import chat.ThreadItem;

/**
 * The data of one row of a list screen: the labels a row view shows, its flags, and the row's raw
 * JSON (the entry of the screen's list data, whose "cell_data" object describes the cell).
 */
public class ListItem {

    /**
     * Keys inside a row's JSON: cell_data holds accessibility_data, which holds
     * accessibility_label.
     */
    public static final String CELL_DATA_KEY = "cell_data";
    public static final String ACCESSIBILITY_DATA_KEY = "accessibility_data";
    public static final String ACCESSIBILITY_LABEL_KEY = "accessibility_label";

    /** The row's JSON as the server sent it; copied into the action's data when the row is clicked. */
    public JSONObject rawData;

    public String nameLabel;
    /** The line under the name (the date of a message cell). */
    public Spannable subLabel;
    /** The body line under the sub label (the text of a message cell). */
    public Spannable subLabelLower;
    public String rightLabel;
    public String messageSenderLabel;
    /** A server path of an image, or a name whose initials are drawn on a background. */
    public String thumbnail;
    public String iconPath;
    public String accessibilityLabel;
    public String brandColor;

    /** Member and attachment ids of a stored image; -1 when the row shows none. */
    public int memberID = -1;
    /**
     * Like memberID, it stays -1 until the code that builds the row sets it.
     */
    public int attachmentID = -1;
    /** Drawable resource ids shown in the row; -1 when there is none. */
    public int storedImageID = -1;
    public int storedImageID2 = -1;

    /** Position of the row in the screen's row list. */
    public int rowIndex;

    /**
     * Rows start enabled and with showCarrot on; every other flag starts false.
     */
    public boolean enabled = true;
    public boolean showCarrot = true;
    public boolean viewed;
    public boolean expanded;
    public boolean useMessageCell;
    public boolean useMessageHeaderExtraCell;
    public boolean useHTMLBody;
    public boolean disableEllipsize;
    public boolean hideBottomDivider;
    public boolean hideFromPrinting;
    public boolean doNotAddView;
    public boolean isBranded;
    public boolean is24hr;
    public boolean isMailOrder;

    /** The action a header action cell runs. */
    public FieldAction cellAction;
    /** The message thread a message-center row stands for. */
    public ThreadItem tdMessage;
    /** Action buttons shown under a message cell. */
    public ArrayList<FormField> messageActionFields = new ArrayList<>();

    public ListItem(String title, CharSequence subtitle, JSONObject data, BaseScreen screen) {
        this.nameLabel = title;
        // A null subtitle becomes an empty Spannable. subLabelLower, by contrast, stays null
        // unless a message constructor sets it.
        this.subLabel = new SpannableString(subtitle != null ? subtitle : "");
        this.rawData = data;
        // Runs after rawData is set; a later applyAccessibilityLabel call replaces the label read
        // here.
        readCellData(data);
    }

    /** A row taken from an entry's "cell_data" title and subtitle. */
    public ListItem(JSONObject data, BaseScreen screen) {
        // cellData has to be static because it runs before this(...). It always returns an object,
        // empty when data or cell_data is missing, so a missing title or subtitle becomes an empty
        // string, not null.
        this(cellData(data).optString("title"), cellData(data).optString("subtitle"), data, screen);
    }

    /** A message cell: name, date line and body line. */
    public ListItem(String title, CharSequence subLabel, CharSequence subLabelLower, JSONObject data,
                    boolean useMessageCell, BaseScreen screen) {
        this(title, subLabel, data, screen);
        // Same rule as subLabel: null becomes an empty Spannable.
        this.subLabelLower = new SpannableString(subLabelLower != null ? subLabelLower : "");
        this.useMessageCell = useMessageCell;
    }

    /** A message cell standing for a message-center thread. */
    public ListItem(String title, CharSequence subLabel, CharSequence subLabelLower, ThreadItem thread,
                    boolean useMessageCell, BaseScreen screen) {
        // The thread must not be null. Its raw JSON becomes the row's rawData, so the
        // accessibility label comes from the thread's own cell_data.
        this(title, subLabel, subLabelLower, thread.getRawData(), useMessageCell, screen);
        this.tdMessage = thread;
        this.viewed = thread.getViewed();
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    /** Makes the pharmacy's name and address the row's spoken label. */
    public void applyAccessibilityLabel(Pharmacy pharmacy) {
        // Store name first, then the address on a new line when it is non-empty: name "A" and
        // address "B" give "A\nB". With no name, the label starts with the newline.
        StringBuilder label = new StringBuilder();
        if (pharmacy.storeName != null) label.append(pharmacy.storeName);
        if (pharmacy.addressString != null && !pharmacy.addressString.isEmpty()) {
            label.append("\n").append(pharmacy.addressString);
        }
        // Replaces any label read from cell_data; a pharmacy with neither name nor address gives
        // an empty label, not null.
        accessibilityLabel = label.toString();
    }

    private void readCellData(JSONObject data) {
        // A missing accessibility_data object, or one that is not an object, is skipped.
        JSONObject accessibility = cellData(data).optJSONObject(ACCESSIBILITY_DATA_KEY);
        if (accessibility != null) {
            String label = accessibility.optString(ACCESSIBILITY_LABEL_KEY);
            // An empty label leaves accessibilityLabel as it was, null after construction.
            if (!label.isEmpty()) accessibilityLabel = label;
        }
    }

    private static JSONObject cellData(JSONObject data) {
        // Never returns null: a null data, or a missing or non-object cell_data, gives a new empty
        // object, so callers can chain optString.
        JSONObject cell = data != null ? data.optJSONObject(CELL_DATA_KEY) : null;
        return cell != null ? cell : new JSONObject();
    }
}
