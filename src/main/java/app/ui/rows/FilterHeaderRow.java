/*
 * Builds a fixed-height table row that shows one header string from its item's raw data. The row
 * inserts itself, plus an optional divider, into a list layout while it is being constructed. The
 * constructor stores its collaborators, inflateLayout attaches the view, and bindHeader fills the
 * text and calls addToLayout, so the row is already placed when the constructor returns. When no
 * container is given, the row goes into the screen's content layout ahead of its last three
 * children.
 */
package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.items.FilterRowData;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.attachment.AppFonts;
import app.screens.ConsultMessageScreen;
import app.screens.ListScreen;

import app.list.ListItem;

import res.IdRes;
import res.LayoutRes;

public final class FilterHeaderRow extends TableRow {

    private MainActivity mainActivity;
    private int rowIndex;
    private ListScreen listener;
    private LinearLayout containerLayout;

    private TDTextView filterHeaderText;

    public FilterHeaderRow(MainActivity activity, FilterRowData filterHeader, ListScreen listener,
            LinearLayout containerLayout, int rowIndex) {
        super(activity);

        this.rowData = filterHeader;

        this.mainActivity = activity;
        this.listener = listener;
        this.containerLayout = containerLayout;
        this.rowIndex = rowIndex;

        // Must run before bindHeader, because findViewById there searches the view attached here.
        inflateLayout();
        bindHeader();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(LayoutRes.filterHeaderRow, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(GardafenSdk.defaultFontSize * 55));
        setLayoutParams(layoutParams);
        addView(rowView);
    }

    @Override
    protected void addToLayout(ListScreen listener, ListItem data, int rowIndex,
                               LinearLayout layout) {
        if (layout != null) {
            layout.addView(this);
        } else {
            // Inserting at childCount minus three keeps the screen's three trailing children at
            // the end; with eight children the row goes in at index 5.
            listener.contentLayout.addView(this, listener.contentLayout.getChildCount() - 3);
        }
        addBottomDivider(listener, data, layout);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // The text view is looked up only in bindHeader and stays null if the layout does not
        // contain it.
        if (filterHeaderText != null) {
            FontUtils.setFont(filterHeaderText, AppFonts.lightFont());
        }
    }

    protected void addBottomDivider(ListScreen screen, ListItem rowData, LinearLayout parent) {
        if (rowData != null && !rowData.hideBottomDivider) {
            // The second flag is true only when the screen is a ConsultMessageScreen.
            View cellSeparator = screen.createSeparator(false, (screen instanceof
                    ConsultMessageScreen));
            if (parent != null) {
                parent.addView(cellSeparator);
            } else {
                // Uses the same rule as the row, so the divider lands right after it: with n
                // children the row went in at n-3, the count became n+1, and the divider goes in
                // at n-2.
                screen.contentLayout.addView(cellSeparator, screen.contentLayout
                        .getChildCount() - 3);
            }
        }
    }

    protected void bindHeader() {
        filterHeaderText = (TDTextView) findViewById(IdRes.filterHeaderText);
        if (filterHeaderText != null) {
            String headerText = rowData.rawData.optString("filter_super_header");
            filterHeaderText.setText(headerText);
            RelativeLayout.LayoutParams hairlineLayout
                    = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            hairlineLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // Runs even when the header text view is missing, so the row is still placed.
        addToLayout(listener, rowData, rowIndex, containerLayout);
    }
}
