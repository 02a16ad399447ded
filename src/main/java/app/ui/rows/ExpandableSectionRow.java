/*
 * A list row that only narrows its item to SectionItem. It keeps the default right-label detail
 * and all of ActionRow's binding.
 */
package app.ui.rows;

import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;

import app.items.SectionItem;
import app.screens.ListScreen;

/** A section row (SectionItem): section title and subtitle; a click hands the section's data, with its rows, to the list screen's action. */
public final class ExpandableSectionRow extends ActionRow {

    public ExpandableSectionRow(MainActivity activity, SectionItem data, ListScreen listener, LinearLayout container, int position) {
        super(activity, data, listener, container, position);
    }
}
