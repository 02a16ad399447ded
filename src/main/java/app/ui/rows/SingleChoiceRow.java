/*
 * Single-choice list row: it inflates the singleChoiceRow layout into itself, tags itself with its
 * ListItem and runs the shared TableRow binding steps, the last of which gets layoutParent and
 * index. Accessibility events may be replaced by a spoken announcement, and theme colors pass
 * through ColorUtils.scaleColor.
 */
package app.ui.rows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.views.rows.TableRow;

import res.IdRes;
import res.LayoutRes;

import app.screens.ListScreen;

import app.attachment.ColorUtils;

import app.list.ListItem;

public final class SingleChoiceRow extends TableRow {

    private MainActivity activity;
    private ListScreen listener;
    private LinearLayout layoutParent;
    private int index;
    public boolean selected;

    public SingleChoiceRow(MainActivity a, ListItem listItem, ListScreen listener, LinearLayout layoutParent, int index, boolean selected) {
        super(a);
        this.rowData = listItem;
        this.activity = a;

        this.listener = listener;
        this.layoutParent = layoutParent;
        this.index = index;
        this.selected = selected;

        inflateView();
        setTag(IdRes.rowDataTag, rowData);
        bindRow();
    }

    private void inflateView() {
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rowView = vi.inflate(LayoutRes.singleChoiceRow, null);
        // Lets the inflated content mirror this row's pressed and selected state.
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    protected void bindRow() {
        setupClick(listener, rowData, this);
        bindCarrot(rowData);
        bindImage(listener, rowData);
        bindRightLabel(rowData);
        bindLinksV1(listener, rowData);
        bindNameLabel(rowData);
        bindSubLabel(rowData);
        bindBody(rowData, listener);
        bindBackground(listener, rowData, index);
        bindStoredImage(listener, rowData);
        applyEllipsize(rowData);
        addToLayout(listener, rowData, index, layoutParent);
    }

    /**
     * When the voice assistant is on and isInForeground is false, the event is replaced by an
     * announcement of the name label, with an activation hint only if the row has a cell action;
     * otherwise the default event is sent.
     */
    @Override
    public void sendAccessibilityEvent(int event) {
        if (GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground) {
            if (rowData.cellAction != null) {
                announceForAccessibility(rowData.nameLabel + ". Double tap to activate.");
            } else {
                announceForAccessibility(rowData.nameLabel);
            }
        } else {
            super.sendAccessibilityEvent(event);
        }
    }

    /**
     * Passes every theme color through ColorUtils.scaleColor with a factor of 0.8.
     */
    @Override
    protected int themeColor(int color) {
        return ColorUtils.scaleColor(color, 0.8f);
    }
}
