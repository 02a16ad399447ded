/*
 * Stacks two text views vertically, a field's title above its text, each set in its own app font.
 */
package app.ui.rows;

import android.content.Context;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.TDTextView;

import app.attachment.AppFonts;
import app.screen.BaseScreen;

/** A detail row for one field: its title above its text (a message thread's header). */
public final class FieldDetailRow extends LinearLayout {

    /**
     * The two lines are exposed to callers after construction.
     */
    public final TDTextView titleView;
    public final TDTextView detailView;

    public FieldDetailRow(Context context, FormField field, BaseScreen screen) {
        super(context);
        // The views are stacked in the order they are added, so the title sits above the detail.
        setOrientation(VERTICAL);
        titleView = new TDTextView(context, null);
        titleView.setText(field.title);
        FontUtils.setFont(titleView, AppFonts.mediumFont());
        addView(titleView);
        detailView = new TDTextView(context, null);
        detailView.setText(field.text);
        FontUtils.setFont(detailView, AppFonts.fieldBodyFont());
        addView(detailView);
    }
}
