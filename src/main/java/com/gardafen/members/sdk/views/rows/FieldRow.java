/*
 * Builds a list row from a ListItem by inflating the FIELD_ROW layout and running a fixed sequence
 * of binders inherited from TableRow. The last binder adds the row to the container. The
 * constructor inflates the layout first, then adds a chevron for unviewed items, tags the row with
 * its data, binds everything, and installs an accessibility delegate. Placeholder rows, and the
 * empty-messages row, get centered gray text that fills the row.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import app.list.ListItem;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontUtils;

import app.attachment.AppFonts;

import res.IdRes;
import res.LayoutRes;

import app.screens.ListScreen;

import app.accessibility2.RowAccessibility;

public class FieldRow extends TableRow
{
    protected MainActivity activity;
    protected int position;
    protected ListScreen listener;
    protected LinearLayout container;
    /**
     * When true, the name label is styled as a centered gray notice instead of a normal title.
     */
    protected boolean placeholder;

    public FieldRow(MainActivity activity, ListItem data, ListScreen listener, LinearLayout container, int position,
                    boolean placeholder)
    {
        super (activity);
        this.rowData = data;
        this.activity = activity;
        this.listener = listener;
        this.container = container;
        this.position = position;
        this.placeholder = placeholder;
        // Runs first so that rowView is already assigned and attached when the chevron and data
        // binders run.
        inflateLayout();
        // The chevron is added only for items not yet viewed.
        if (!data.viewed)
            bindChevron(listener);
        setTag (IdRes.ROW_DATA_TAG, this.rowData);
        bindData();
        ViewCompat.setAccessibilityDelegate(this, createAccessibilityDelegate());
    }

    /**
     * Each label may be absent, so it is checked for null before its font is set; all four labels
     * use the same sublabel font.
     */
    @Override
    public void applyFonts()
    {
        if (senderView != null)
            FontUtils.setFont(senderView, AppFonts.messageThreadSublabelFont());
        if (bodyView != null)
            FontUtils.setFont(bodyView, AppFonts.messageThreadSublabelFont());
        if (badgeView != null)
            FontUtils.setFont(badgeView, AppFonts.messageThreadSublabelFont());
        if (subLabelView != null)
            FontUtils.setFont(subLabelView, AppFonts.messageThreadSublabelFont());
    }

    protected void inflateLayout()
    {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        rowView = vi.inflate(LayoutRes.FIELD_ROW, null);
        rowView.setDuplicateParentStateEnabled(true);
        this.addView(rowView);
    }

    /**
     * The binders run in this order, and addToLayout comes last, so the row is placed into the
     * container only after all its content has been bound.
     */
    protected void bindData()
    {
        setupClick (listener, rowData, this);
        bindRightLabel (rowData);
        bindNameLabel (rowData);
        bindSenderLabel (rowData);
        bindSubLabel (rowData);
        bindBadgeCount (rowData);
        bindBody (rowData, listener);
        bindBackground(listener, rowData, position);
        bindStoredImage (listener, rowData);
        applyEllipsize(rowData);
        addToLayout(listener, rowData, position, container);
    }

    @Override
    protected TextView bindNameLabel (ListItem data)
    {
        TextView rowNameLabel = super.bindNameLabel(data);
        // The check matches the exact uppercase text, so any other wording gets normal row styling
        // unless placeholder is set.
        if (placeholder || data.nameLabel.equals("YOU HAVE NO MESSAGES"))
        {
            FontUtils.setFont(rowNameLabel, AppFonts.regularFont());
            rowNameLabel.setTextColor(Color.GRAY);
            rowNameLabel.setGravity(Gravity.CENTER);
            rowNameLabel.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            rowNameLabel.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        }
        return rowNameLabel;
    }

    /**
     * Protected so that subclasses can supply their own delegate; it is called once, from the
     * constructor.
     */
    protected AccessibilityDelegateCompat createAccessibilityDelegate()
    {
        return new RowAccessibility(this, rowData);
    }
}
