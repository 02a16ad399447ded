package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.items.SectionItem;
import app.screens.ListScreen;

import res.IdRes;
import res.LayoutRes;

/** A section row (SectionItem): section title and subtitle; a click hands the section's data, with its rows, to the list screen's action. */
public final class ExpandableSectionRow extends TableRow {

    private final SectionItem data;
    private final LinearLayout container;
    private final int position;
    private final MainActivity activity;
    private final ListScreen listener;

    public ExpandableSectionRow(MainActivity activity, SectionItem data, ListScreen listener, LinearLayout container, int position) {
        super(activity);
        this.data = data;
        this.activity = activity;
        this.listener = listener;
        this.container = container;
        this.position = position;
        this.rowData = data;
        inflateLayout();
        setTag(IdRes.ROW_DATA_TAG, this.data);
        bind();
    }

    private void inflateLayout() {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = vi.inflate(LayoutRes.FIELD_ROW, null);
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    private void bind() {
        setSelectableStatus(data);
        setupClick(listener, data, this);
        bindCarrot(data);
        bindRightLabel(data);
        bindNameLabel(data);
        bindSubLabel(data);
        bindBackground(listener, data, position);
        addToLayout(listener, data, position, container);
    }
}
