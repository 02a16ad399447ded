/*
 * The constructor sets none of the added fields, so the strings stay null and the flags false
 * until the code that builds the row fills them.
 */
package app.items;

import org.json.JSONObject;

import app.list.ListItem;
import app.screen.BaseScreen;

/** A provider row: the provider's photo, location, languages and what the provider offers. */
public class ProviderItem extends ListItem {

    public String profileImage;
    public String locationSubtitle;
    /** The grey line of the row (the provider's languages). */
    public String graySubtitle;
    /** Shown when the provider can be seen now; empty otherwise. */
    public String availableNow;
    public String vpcpLabel;
    public String vpcpTooltip;
    /**
     * These flags change nothing here; they only carry values for the row view.
     */
    public boolean bhAcceptsVideo;
    public boolean bhCanPrescribe;
    public boolean bhIsPsychiatrist;
    public boolean bhNotAcceptingNewPatients;

    public ProviderItem(String title, CharSequence subtitle, JSONObject data, BaseScreen screen) {
        super(title, subtitle, data, screen);
    }
}
