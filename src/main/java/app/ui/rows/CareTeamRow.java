package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.items.ProviderItem;
import app.screens.ListScreen;

import res.IdRes;
import res.LayoutRes;

/** A care-team member row: the provider's photo, name and subtitle; a click opens the member through the list screen. */
public final class CareTeamRow extends TableRow {

    private final ProviderItem data;
    private final LinearLayout container;
    private final int position;
    private final MainActivity activity;
    private final ListScreen listener;

    public CareTeamRow(MainActivity activity, ProviderItem data, ListScreen listener, LinearLayout container, int position) {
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
        bindImage(listener, data);
        bindNameLabel(data);
        bindSubLabel(data);
        bindBackground(listener, data, position);
        addToLayout(listener, data, position, container);
    }
}
