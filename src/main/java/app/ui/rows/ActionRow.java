/*
 * Builds a one-line list row. The constructor inflates the row layout, then binds the item's
 * selectable state, click, arrow, detail, labels and background, and finally adds the row to its
 * container. Subclasses change only the detail, by overriding bindDetail.
 */
package app.ui.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.list.ListItem;
import app.screens.ListScreen;

import res.IdRes;
import res.LayoutRes;

/**
 * A list row for an ActionItem: title and subtitle; a click runs the row's action through the list screen.
 * The other one-line rows (CareTeamRow, ExpandableSectionRow) are this row with another detail.
 */
public class ActionRow extends TableRow {

    /**
     * Protected so that subclasses can bind their own detail from the item.
     */
    protected final ListItem data;
    private final LinearLayout container;
    private final int position;
    private final MainActivity activity;
    /**
     * The list screen that the row's click, background and layout steps report to.
     */
    protected final ListScreen listener;

    public ActionRow(MainActivity activity, ListItem data, ListScreen listener, LinearLayout container, int position) {
        super(activity);
        this.data = data;
        this.activity = activity;
        this.listener = listener;
        this.container = container;
        this.position = position;
        this.rowData = data;
        // Inflating comes before bind, since the detail step of a subclass looks up views with
        // findViewById.
        inflateLayout();
        setTag(IdRes.ROW_DATA_TAG, this.data);
        // bind runs inside this constructor, so a subclass's bindDetail runs before the subclass
        // constructor body. It may use only fields that this class has already set.
        bind();
    }

    private void inflateLayout() {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added to the row on the next line.
        rowView = vi.inflate(LayoutRes.FIELD_ROW, null);
        // The row's layout takes on the pressed and selected state of the row itself.
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    private void bind() {
        setSelectableStatus(data);
        setupClick(listener, data, this);
        bindCarrot(data);
        bindDetail();
        bindNameLabel(data);
        bindSubLabel(data);
        bindBackground(listener, data, position);
        // Runs last, so the row is fully bound before it joins the container.
        addToLayout(listener, data, position, container);
    }

    /** The row's detail beside its name: the right label. */
    protected void bindDetail() {
        bindRightLabel(data);
    }
}
