package app.screens;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.EmptyView;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.rows.FieldRow;
import com.gardafen.members.sdk.views.rows.MessageRowView;
import com.gardafen.members.sdk.views.rows.MessageThreadRow;
import com.gardafen.members.sdk.views.rows.MessageRow;
import com.gardafen.members.sdk.views.rows.PharmacyRow;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.attachment.ActionParser;
import app.attachment.AppFonts;
import app.attachment.FormFieldView;
import app.attachment.JsonCallback;
import app.attachment.TdLog;

import app.screen.BaseScreen;

import app.ui.rows.ActionRow;
import app.ui.rows.CareTeamRow;
import app.ui.rows.ExpandableFilterRow;
import app.ui.rows.ExpandableSectionRow;
import app.ui.rows.FilterHeaderRow;
import app.ui.rows.ProviderRow;
import app.ui.rows.SingleChoiceRow;

import app.items.ActionItem;
import app.items.FilterRowData;
import app.list.ListItem;
import app.list.MessageListItem;
import app.items.MessageThreadItem;
import app.items.ProviderItem;
import app.items.SectionItem;

import res.ColorRes;
import res.DimenRes;
import res.IdRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that formats, builds, and displays rows of data from
 * the <code>list_data</code> property of the Screen object, using {@link com.gardafen.members.sdk.views.rows.TableRow}
 * views.
 *
 */
public class ListScreen extends BaseScreen implements JsonCallback {

    JSONArray fallbackListData;

    int visibleCount;

    // THIS IS THE INSTALLED CUSTOM HEADER VIEW, IF THERE IS ONE
    View headerView;
    View footerView;

    JSONArray listData;

    /** The list data last received (the screen's cell_data array), under the name the Kotlin list screens read. */
    public JSONArray getRecentDataArray() {
        return listData;
    }

    ArrayList<ListItem> rowItems = new ArrayList<>();

    public ArrayList<FilterRowData> filterItems = new ArrayList<>();

    /** The size in pixels of a row's thumbnail (48 dp, as in table_row). */
    public int thumbnailSize = display.DensityUtils.dpToPx(48);

    /** A link in a row's text to an app action, "http://gardafen/action/<type>/<value>": runs that action. */
    public void handleActionUrl(String url) {
        String rest = url.substring("http://gardafen/action/".length());
        int slash = rest.indexOf('/');
        String type = slash < 0 ? rest : rest.substring(0, slash);
        String value = slash < 0 ? null : android.net.Uri.decode(rest.substring(slash + 1));
        performAction(new com.gardafen.members.sdk.data.FieldAction(type, value), null);
    }

    /** The maximum number of rows shown; grows when more results are requested. */
    int pageSize = 20;

    /** The spinner shown under the list while its rows are being built. */
    View loadingView;

    /** The empty list's title (getEmptyTitle), shown above the rows once it is given one. */
    public TextView emptyView;

    @Override
    public void attach(app.screen.NavigationController nav, View view) {
        super.attach(nav, view);
        ProgressSpinner spinner = new ProgressSpinner(view.getContext());
        int size = Math.round(32 * view.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        spinner.setLayoutParams(params);
        spinner.setVisibility(View.GONE);
        loadingView = spinner;
        if (rootLayout != null)
            rootLayout.addView(spinner);
    }

    /** The screen's views as the list screens reach them; its pullToRefresh loads the list again. */
    public final ViewHolder viewHolder = new ViewHolder();

    public final class ViewHolder {
        public final PullToRefresh pullToRefresh = new PullToRefresh();
    }

    public final class PullToRefresh {
        /** Loads the named screen of the stack again from the server, as NavigationController.reload does. */
        public void refresh(boolean animated, boolean backToRoot, String screenName) {
            navigation.reload(animated, backToRoot, screenName);
        }
    }

    // CLICK POINTERS
    TableRow lastClickedRow;

    // THE BUTTON BOX IN THE FOOTER
    private LinearLayout footerLayout;

    /**
     * Hook for subclasses; does nothing here.
     */
    public void onExtraData(JSONObject data) {

    }









    public void refreshRows() {
        rebuildRows(false, null);
    }

    public void refreshRowsThen(final Runnable finishedAction) {
        rebuildRows(false, finishedAction);
    }

    public void prepareRows() {

    }

    private void reloadRows(final boolean loadAppended) {
        rebuildRows(loadAppended, null);
    }





    /**
     * Builds row views.
     */
    private void rebuildRows(final boolean appendNewRows, final Runnable finishedAction) {

        final boolean wasHidden =
                loadingView.getVisibility() == View.GONE;
        loadingView.setVisibility(View.VISIBLE);

        // `start` counts real rows already shown so appending only builds rows past them; for
        // example, with 20 rows shown and `pageSize` raised to 40, rows 20 to 39 are added.
        int start = 0;
        LinearLayout sectionLayout = null;
        if (!appendNewRows) {
            clearRows();
        } else {
            // determine starting index of new rows
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                // Only `TableRow` children are counted, and the show-more cell is itself a
                // `TableRow` tagged as a placeholder, so it is excluded or the first new row would
                // be skipped.
                if (listContainer.getChildAt(i) instanceof TableRow) {

                    if (!isPlaceholderRow(listContainer.getChildAt(i))) {
                        start++;
                    }

                }
            }

            // New rows go into an invisible holder so they can slide in together;
            // `SectionSlideListener` shows it on layout and later moves its children into the
            // list.
            sectionLayout = new LinearLayout(context);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);
            sectionLayout.setVisibility(View.INVISIBLE);

            // remove "more" button
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                View childAt = listContainer.getChildAt(i);
                Object isPlaceholder = childAt.getTag(IdRes.TAG_PLACEHOLDER);
                if (isPlaceholder != null) {
                    // Removing while iterating forward shifts later children down by one, which
                    // works here because at most one placeholder row is added per build.
                    listContainer.removeView(childAt);
                }
            }

        }

        // The footer is always added in `onSetScreen`, so an empty container means that call has
        // not run yet and no row can be placed before the footer.
        if (listContainer.getChildCount() == 0) {
            if (finishedAction != null) {
                activity.getRootView().post(finishedAction);
            }
            if (wasHidden) loadingView.setVisibility(View.GONE);
            return;
        }

        // let subclasses prepare before rows are added
        prepareRows();

        updateEmptyListMessage();

        // determine number of cells to display
        visibleCount = rowItems.size();
        // Caps the visible rows at the page size; for example, 57 items with `pageSize` 20 show
        // 20, and after two "show more" clicks `pageSize` is 60, which shows all 57.
        if (visibleCount > pageSize) {
            visibleCount = pageSize;
        }

        // add top separator
        boolean addHeaderSep = true;
        if (visibleCount > 0 && (rowItems.get(0).useMessageCell || rowItems.get(0).useMessageHeaderExtraCell)) {
            addHeaderSep = false;
        }
        if (visibleCount > 0 && addHeaderSep) {
            boolean shouldAddSep = hasTopSeparator() && (!appendNewRows);
            if (shouldAddSep) {
                View topSeparator = createSeparator(true, false);
                // Inserting at `getChildCount() - 1` keeps the footer, added last in
                // `onSetScreen`, as the final child; every row, separator and section below relies
                // on this.
                listContainer.addView(topSeparator, listContainer.getChildCount() - 1);
            }
        }

        // A full build registers its filter rows again in `addRow`, so the list is emptied first to
        // avoid keeping stale filter entries; an append keeps the entries of rows already shown.
        if (!appendNewRows) {
            filterItems.clear();
        }

        if (visibleCount == 0) {
            if (finishedAction != null) {
                activity.getRootView().post(finishedAction);
            }
            if (wasHidden) loadingView.setVisibility(View.GONE);
            return;
        }

        // rows
        for (int i = start; i < visibleCount; i++) {

            ListItem rowData = rowItems.get(i);
            addRow(sectionLayout, i, rowData);

        }

        // add whole diff section
        if (sectionLayout != null) {
            addAnimatedSection(sectionLayout);
        }

        // append "Show More" button if needed
        if (hasMoreResults()) {
            View showMoreRow = createShowMoreRow();
            listContainer.addView(showMoreRow,
                    listContainer.getChildCount() - 1);
        }

        // A one-shot listener refreshes the content view after the new rows lay out, then removes
        // itself so later layouts don't trigger it again.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {

                contentView.refresh();
                contentView.removeOnLayoutChangeListener(this);

            }
        });

        // The spinner is hidden only if it was hidden before this build; if it was already
        // showing, something else still owns it and it is left visible.
        if (wasHidden) {
            activity.getRootView().post(() -> hideLoadingThen(finishedAction));
        } else {

            if (finishedAction != null) {
                activity.getRootView().post(finishedAction);
            }

        }

    }

    private void hideLoadingThen(final Runnable finishedAction) {
        loadingView.setVisibility(View.GONE);

        if (finishedAction != null) {
            activity.getRootView().post(finishedAction);
        }

    }

    /**
     * Set the retrieved <code>list_data</code> array so we can format the table rows.
     *
     * @param listData The array of <code>cell_data</code> items.
     */
    public void setListData(JSONArray listData) {
        this.listData = listData;
        if (titleView != null) {
            if (this.getListCount() == 0) {
                titleView.setText(getEmptyTitle(true));
            } else {
                titleView.setText(getEmptyTitle(false));
            }
        }
        buildRowItems();
        refreshRows();
    }

    @Override
    public void onJsonResult(JSONObject data) {

        if (data == null) {
            return;
        }

        // The result replaces the stored screen data, so `getScreenListData` reads the new
        // `list_data` from it.
        this.screen.data.put("screen_data", data);

        this.setListData(this.getScreenListData());
    }

    @Override
    public void onScreenResumed() {
        // hide the spinner of the last clicked row
        if (lastClickedRow != null) {
            hideRowLoading(lastClickedRow);
        }
    }

    public void buildRowItems() {
        if (this.listData == null) {
            return;
        }
        rowItems.clear();

        // Entries that are not objects or that lack `cell_data` are skipped, so `rowItems` can be
        // shorter than `listData`, while `getListCount` and `hasMoreResults` still count the raw
        // array.
        for (int i = 0; i < this.listData.length(); i++) {

            JSONObject data = this.listData.optJSONObject(i);
            if (data == null) {
                continue;
            }

            JSONObject cellData = data.optJSONObject("cell_data");
            if (cellData == null) {
                continue;
            }


            ListItem rowData = new ListItem(cellData.optString("title"), cellData.optString("subtitle"), data, this);

            rowItems.add(rowData);
        }
    }

    public JSONArray getScreenListData() {
        JSONArray screenListData = null;
        Object screenData = this.screen.data.get("screen_data");
        if (screenData != null && screenData instanceof JSONObject) {
            screenListData = ((JSONObject) screenData).optJSONArray("list_data");
        }

        return screenListData;
    }

    @Override
    public void onSetScreen(Screen screen) {
        this.screen = screen;

        // `listData` must be set before `super.onSetScreen`, because the base may build views that
        // depend on it.
        this.listData = getScreenListData();
        super.onSetScreen(screen);

        if (titleView != null) {
            if (this.getListCount() == 0) {
                titleView.setText(getEmptyTitle(true));
            } else {
                titleView.setText(getEmptyTitle(false));
            }
        }
        // add the header view
        if (headerView != null) {
            // The header sits at index 0 and its separator at index 1; rows are inserted before
            // the footer, so they always come after these.
            this.listContainer.addView(headerView, 0);
            this.listContainer.addView(createSeparator(false, false), 1);
        }

        // bound again (the server's update of the list), a list that stays empty keeps the title it was given
        CharSequence emptyTitle = emptyView != null && getListCount() == 0 ? emptyView.getText() : null;
        emptyView = new TextView(activity) {
            @Override
            public void setText(CharSequence text, BufferType type) {
                super.setText(text, type);
                setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
            }
        };
        emptyView.setGravity(android.view.Gravity.CENTER);
        emptyView.setText(emptyTitle);
        this.listContainer.addView(emptyView);
        this.listContainer.addView(getOrBuildFooter());
        buildRowItems();
        this.refreshRows();
    }

    public int getListCount() {
        if (usesPrimaryList() && this.listData != null) {
            return this.listData.length();
        }

        if (this.fallbackListData != null) {
            return this.fallbackListData.length();
        }
        return 0;
    }

    /**
     * Default override for a body title. Can be used to insert a dynamic empty list title.
     *
     * @param empty True if the list is empty.
     * @return Title for the screen.
     */
    public String getEmptyTitle(boolean empty) {

        // The key is read exactly as spelled here, so server data must use this same spelling.
        Object data = this.screen.data.get("emtpy_state_screen_title");

        if(empty && data instanceof String){
            return ((String) data);
        }else{
            return this.screen.title;
        }
    }

    /**
     * Override to return the title text of the add button.
     *
     * @return Add button title.
     */
    public String getAddButtonTitle() {
        return "";
    }

    /**
     * Override to return header text. This text will contain action embedded links.
     *
     * @return The actionized text.
     */
    public String getHeaderText() {
        return "";
    }

    /**
     * Determines whether or not to add a separator above the first row.
     *
     * @return True if a separator should be added above the main list.
     */
    public boolean hasTopSeparator() {
        return true;
    }

    /**
     * Override and return false to prevent the use of the main "list_data".
     *
     * @return True if the list data should be used (typical).
     */
    public boolean usesPrimaryList() {
        return true;
    }

    /**
     * Convenience so subclasses don't have to create their own click listeners.
     */
    public void onAddClicked() {

    }

    /**
     * Handles a click on a row and performs its action.
     */
    public void onRowClicked(TableRow tableRow) {

        // resets all rows in the event that two rows are clicked immediately afterwards
        resetRowsLoading();

        this.lastClickedRow = tableRow;
        ListItem tag = (ListItem) tableRow.getTag(IdRes.TAG_ROW_ITEM);
        TdLog.info(this, "row clicked: " + tag.rawData);

        if (tag.rawData != null) {

            try {

                // The row's raw JSON fields are copied into `extras` and replace the previous
                // click's values; a read error keeps whatever keys were copied before it.
                extras.clear();
                Iterator<String> keys = tag.rawData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = tag.rawData.get(key);
                    extras.put(key, value);
                }

            } catch (Exception ignored) {

            }

        }

        FieldAction action = this.screen.action;
        // A `runAction` object in the row's data replaces the screen's default action.
        Object o = extras.get("runAction");
        if (o instanceof JSONObject) {
            JSONObject ao = (JSONObject) o;
            action = ActionParser.parse(ao);
        }

        // Empty `extras` means the row had no data, so the user sees an error alert instead of an
        // action running with no selection.
        if (extras.size() > 0) {

            try {
                // Any existing `data` on the action is replaced with just the selected row.
                action.data = new JSONObject();
                action.data.put("selectedData", tag.rawData);

                // if its a website or document, show loading wheel
                if (isExternalAction(action)) {
                    showRowLoading(tableRow);
                }
            } catch (Exception ignored) {

            }

            performAction(action, null);
        } else {
            context.showAlert(GardafenSdk.Localizer.localize("Error"), null,
                    GardafenSdk.Localizer.localize("Something went wrong, please try again or reload this screen.")
                    , context.getString(android.R.string.ok), null, false, null);
        }
    }

    /** The "Profile" link of a provider row: the row's data goes to onExtraData (a provider list opens the profile). */
    public void showProfile(JSONObject providerData) {
        onExtraData(providerData);
    }

    public static void showRowLoading(TableRow row) {
        View content = row.findViewById(IdRes.ROW_CONTENT);

        if (content != null) {
            content.setVisibility(View.INVISIBLE);
        }
        ProgressSpinner spinner = row.findViewById(IdRes.ROW_SPINNER);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
            spinner.announceForAccessibility(GardafenSdk.Localizer.localize("Loading"));
        }
    }

    public static void hideRowLoading(TableRow row) {
        View content = row.findViewById(IdRes.ROW_CONTENT);
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        ProgressSpinner spinner = row.findViewById(IdRes.ROW_SPINNER);
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    public boolean hasSubLabel(ListItem data) {
        if (data == null) {
            return false;
        }

        if (data instanceof FilterRowData) {
            return false;
        }
        if (data instanceof ProviderItem) {
            return false;
        }

        if (data.useMessageCell) {
            return false;
        }

        if (!data.useMessageHeaderExtraCell && (data.subLabelLower == null || data.subLabelLower.toString().isEmpty())) {
            return false;
        }

        return true;

    }

    public View createSeparator(boolean padTop, boolean padSidesZero) {
        View separator = new EmptyView(activity);

        // With no visible rows the separator stays in the layout for spacing but is drawn
        // transparent.
        if (this.visibleCount == 0) {
            separator.setBackgroundColor(Color.TRANSPARENT);
        } else {
            separator.setBackgroundColor(activity.getResources().getColor(ColorRes.SECTION_BACKGROUND));
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(DimenRes.DIVIDER_HEIGHT));
        int margin = activity.getResources().getDimensionPixelSize(DimenRes.SCREEN_MARGIN);
        int padTopInt = padTop ? Math.round(GardafenSdk.defaultFontSize * 25) : 0;
        margin = padSidesZero ? 0 : margin;
        lp.setMargins(margin, padTopInt, margin, 0);
        separator.setLayoutParams(lp);
        separator.setTag(IdRes.TAG_SEPARATOR, true);

        return separator;
    }

    public boolean hasMoreResults() {

        int listCount = 0;
        if (usesPrimaryList() && listData != null) {
            listCount = listData.length();
        } else if (fallbackListData != null) {
            listCount = fallbackListData.length();
        }

        // The comparison is between the raw array length and the rows shown, so skipped malformed
        // entries can keep "show more" visible.
        return listCount > visibleCount;
    }

    private boolean isPlaceholderRow(View v) {
        return v.getTag(IdRes.TAG_PLACEHOLDER) != null;
    }

    /** A refresh of the screen's data finished (the REFRESH_STACK and USER_SWIPE_REFRESH events). */
    public void onDataRefreshed(app.event.AppEvent event, java.util.HashMap<app.event.EventSource, Object> params) {
    }

    @Override
    public void onComplete(app.event.AppEvent event, java.util.HashMap<app.event.EventSource, Object> data) {
        super.onComplete(event, data);
        if (event == app.event.AppEvent.REFRESH_STACK || event == app.event.AppEvent.USER_SWIPE_REFRESH)
            onDataRefreshed(event, data);
    }

    /** Opens the details of the list's thread; closeCurrent also closes this list. Thread lists override it. */
    public void openThreadDetails(boolean closeCurrent) {
    }

    /** Closes this list: its saved field values go and the navigator goes back. */
    public void finishScreen() {
        finishScreen(screen);
        if (navigation != null)
            navigation.popScreen(true, false, null);
    }

    /** Runs the action, then onFinished (the caller's clean-up, such as hiding a row's spinner). */
    public void performAction(FieldAction action, FormField field, Runnable onFinished) {
        performAction(action, field);
        if (onFinished != null)
            onFinished.run();
    }

    /** A failed request of the list: the error is shown. Lists reset their row state first. */
    public void handleApiResult(com.gardafen.members.sdk.api.ApiError error) {
        super.onApiError(error);
    }

    @Override
    public void onApiError(com.gardafen.members.sdk.api.ApiError error) {
        handleApiResult(error);
    }

    /** The list was paused (hook for lists that reset row state). */
    public void onPause2() {
    }

    /** A pull-to-refresh finished: the spinner stops and the rows are built again. */
    public void onRefreshFinished() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        refreshRows();
    }

    /** A response that carries the screen's data: handled like any answer. */
    public void onScreenDataLoaded(com.gardafen.members.sdk.api.ApiResponse response) {
        onSuccess(response);
    }

    /** A named action of the list (e.g. "printData"); the base hands it to onCustomAction. */
    public void handleAction(String action) {
        onCustomAction(action);
    }

    /** The list left the stack (hook). */
    public void onDetach() {
    }

    /** Reloads the list from the server; list screens that know their refresh action override it. */
    public void loadScreen(boolean scrollToTop) {
        if (scrollToTop)
            resetScroll();
    }

    /** Pull-to-refresh: loads the list again from its start. */
    public void refreshScreen() {
        loadScreen(true);
    }

    /** Scrolls the list back to its start. */
    public void resetScroll() {
        if (scrollView != null)
            scrollView.scrollTo(0, 0);
    }

    protected void addRow(LinearLayout animationLayout, int index, ListItem rowData) {

        if (rowData != null) {

            boolean isExpandableSection = rowData instanceof SectionItem;

            View rowView = null;

            if (isExpandableSection) {

                // ExpandableSectionRow will do a whole slide up for all of these
                ExpandableSectionRow expandableSectionRow = new ExpandableSectionRow(activity, (SectionItem) rowData, this, animationLayout, index);
                rowView = expandableSectionRow;

                bindRowExpansion(expandableSectionRow, rowData);

            } else if (rowData instanceof FilterRowData) { // provider or standard list filters

                FilterRowData filterData = (FilterRowData) rowData;

                ExpandableFilterRow filterRow = new ExpandableFilterRow(activity, filterData, this, animationLayout, index);
                rowView = filterRow;

                filterData.filterRowView = filterRow;
                filterItems.add(filterData);

                if (filterRow.hasSuperHeader) {
                    new FilterHeaderRow(activity, filterData, this, animationLayout, index);
                }

            } else if (rowData instanceof ProviderItem) {

                // Both screen types are checked with `instanceof`, so the row class depends on
                // which subclass is running.
                if (this instanceof CareTeamMembersListController) {
                    rowView = new CareTeamRow(activity, (ProviderItem) rowData, this, animationLayout, index);
                } else {
                    rowView = new ProviderRow(activity, rowData, this, animationLayout, index);
                }

            } else if (rowData.useMessageCell) {

                if (this instanceof ConsultMessageScreen) {

                    MessageRowView row = new MessageRowView(activity, rowData, this, animationLayout, index);

                    bindRowExpansion(row, rowData);
                    rowView = row;

                } else if (this instanceof MessageCenterScreen) {
                    if (rowData instanceof MessageThreadItem) {
                        if (index == 0) {
                            View separator = createSeparator(true, true);

                            listContainer.addView(separator, listContainer.getChildCount() - 1);
                        }
                        MessageThreadRow row = rowData instanceof MessageListItem
                                ? new MessageRow(activity, (MessageListItem) rowData, this, animationLayout, index)
                                : new MessageThreadRow(activity, (MessageThreadItem) rowData, this, animationLayout, index);
                        rowView = row;

                    } else {
                        boolean showAsRead = false;

                        // Here `messageID` is compared to the literal text "null"; a null ID
                        // does not match it.
                        if (index == 0 && "null".equals(rowData.tdMessage.messageID)) {
                            showAsRead = true;
                        }
                        if (index == 0 && rowData.tdMessage.messageID != null && !rowData.tdMessage.messageID.equals("null")) {
                            View separator = createSeparator(true, true);

                            listContainer.addView(separator, listContainer.getChildCount() - 1);
                        }
                        FieldRow row = new FieldRow(activity, rowData, this, animationLayout, index, showAsRead);
                        rowView = row;
                    }
                }

            } else if (rowData.useMessageHeaderExtraCell || (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty())) {

                ListItem nextRow = null;
                try {
                    // The last row has no next row; `hasSubLabel(null)` then returns false.
                    nextRow = rowItems.get(index + 1);
                } catch (IndexOutOfBoundsException ignored) {
                }

                SingleChoiceRow row = new SingleChoiceRow(activity, rowData, this, animationLayout, index, hasSubLabel(nextRow));

                bindRowExpansion(row, rowData);

                rowView = row;
            } else if (rowData instanceof ActionItem) {

                ActionRow row = new ActionRow(activity, rowData, this, animationLayout, index);
                rowView = row;
            } else {
                PharmacyRow row = new PharmacyRow(activity, rowData, this, animationLayout, index);
                bindRowExpansion(row, rowData);
                rowView = row;
            }

            if (rowView != null) {
                TdLog.info(this, "Adding row of type: " + rowView.getClass().getSimpleName());
            }

        } else {
            PharmacyRow row = new PharmacyRow(activity, rowData, this, animationLayout, index);
        }

    }

    public void bindRowExpansion(TableRow row, ListItem listItem) {

        if (listItem != null && listItem.expanded) {
            row.disableClicks();
        } else {
            row.enableClicks();
        }

    }

    /**
     * Resets all rows back to normal. Triggered on every click (when we're unclicking
     * the previously selected row).
     */
    public void resetRowsLoading() {

        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View childAt = listContainer.getChildAt(i);
            if (childAt instanceof TableRow) {
                TableRow row = (TableRow) childAt;
                hideRowLoading(row);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View childAt = listContainer.getChildAt(i);
            if (childAt instanceof TableRow) {
                ((TableRow) childAt).applyFonts();
            }
        }

        if (footerLayout != null) {
            for (int i = 0; i < footerLayout.getChildCount(); i++) {
                View childAt = footerLayout.getChildAt(i);

                if (childAt instanceof FormFieldView) {
                    FormFieldView ffv = (FormFieldView) childAt;
                    ffv.refresh();
                }
            }
        }

    }

    private View getOrBuildFooter() {

        if (this.footerView != null) {
            ViewParent parent = this.footerView.getParent();

            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(this.footerView);
            }

            return this.footerView;
        }

        footerLayout = new LinearLayout(activity);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (getScreenConfig() != null && getScreenConfig().name != null && !getScreenConfig().name.isEmpty() && getScreenConfig().name.equals("MessageCenterDetail")) {
            lp.setMargins(0, Math.round(GardafenSdk.defaultFontSize * 5), 0, 0);
        } else {
            lp.setMargins(0, Math.round(GardafenSdk.defaultFontSize * 20), 0, 0);
        }
        footerLayout.setLayoutParams(lp);
        footerLayout.setOrientation(LinearLayout.VERTICAL);

        int halfMargin = activity.getResources().getDimensionPixelSize(DimenRes.SCREEN_MARGIN);

        // Like the check above, a missing config or name keeps the default margin.
        if (getScreenConfig() != null && "MessageCenterDetail".equals(getScreenConfig().name)) {
            halfMargin = 0;
        }

        footerLayout.setPadding(halfMargin, 0, halfMargin, 0);

        if (!getHeaderText().isEmpty()) {
            FormTextLabelTextView messageCta = new FormTextLabelTextView(activity);

            messageCta.setText(this.getHeaderText());

            FontUtils.setFont(messageCta, AppFonts.fieldBodyFont());

            messageCta.refreshLinks();

            messageCta.setOnClickListener(addClickListener);

            footerLayout.addView(messageCta);
        }

        if (!getAddButtonTitle().isEmpty()) {
            FormField field = new FormField();
            field.title = this.getAddButtonTitle();
            field.color = "purple";
            field.textColor = "black";
            // Re-adding the cached footer first requires detaching it from its old parent, or
            // `addView` would throw.
            field.image = "cta-add-manually";
            field.clickActionListener = new ClickActionListener(){
                @Override
                public void onClick(FormField field){
                    onAddClicked();
                }
            };
            FooterIconButton button = new FooterIconButton(activity, field);
            footerLayout.addView(button);
        }

        this.footerView = footerLayout;
        return footerView;
    }

    static boolean isExternalAction(FieldAction action) {
        return action.type.equals("url") || action.type.equals("document");
    }

    private View createShowMoreRow() {

        TableRow cell = new TableRow(this.activity);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = activity.getResources().getDimensionPixelSize(DimenRes.SCREEN_MARGIN);
        lp.setMargins(margin, 0, margin, 0);
        cell.setLayoutParams(lp);

        // set placeholder
        cell.setTag(IdRes.TAG_PLACEHOLDER, 0);

        int padding = Math.round(GardafenSdk.defaultFontSize * 20);
        cell.setPadding(0, padding, 0, 0);

        FormField field = new FormField();
        field.title = GardafenSdk.Localizer.localize("Show more results");
        field.color = screen.barColor;
        field.image = "icn-show-more";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                // Each click adds 20 to the page size and appends only the new rows instead of
                // rebuilding the list.
                pageSize += 20;
                reloadRows(true);
            }
        };
        CtaFieldView fieldView = new CtaFieldView(activity, field);
        cell.addView(fieldView);

        return cell;
    }

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAddClicked();
        }
    };

    // event class
    class SectionSlideListener implements View.OnLayoutChangeListener {

        final ListScreen owner;
        final LinearLayout layout;

        SectionSlideListener(final ListScreen owner, final LinearLayout layout) {
            super();

            this.owner = owner;
            this.layout = layout;
        }


        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            layout.setVisibility(View.VISIBLE);

            float finalY = GardafenSdk.defaultFontSize;

            // The slide starts 175 font units above and eases to 0 over 150 ms; for example, a
            // font size of 3 gives a start of -525 px.
            ValueAnimator va = ValueAnimator.ofFloat(-175 * finalY, 0);
            final int mDuration = 150;
            va.setDuration(mDuration);
            va.setInterpolator(new DecelerateInterpolator());
            va.start();
            va.addUpdateListener(new SlideUpdateListener(this));

            va.addListener(new SlideEndListener(this));
            // The listener is kept until the section has a real height, so a zero-height first
            // layout gets another pass.
            if (layout.getHeight() != 0) {
                layout.removeOnLayoutChangeListener(this);
            }
        }

        class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {

            final SectionSlideListener listener;

            SlideUpdateListener(final SectionSlideListener listener) {
                super();
                this.listener = listener;
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // only the first three rows are moved
                int childCount1 = layout.getChildCount();
                // Only up to the first three children are moved; the rest stay in place during the
                // slide.
                if (layout.getChildCount() >= 3) {
                    childCount1 = 3;
                }
                for (int i = 0; i < childCount1; i++) {
                    float moveY = (float) animation.getAnimatedValue();
                    layout.getChildAt(i).setTranslationY(moveY);
                }
            }
        }

        class SlideEndListener implements Animator.AnimatorListener {

            final SectionSlideListener listener;

            SlideEndListener(final SectionSlideListener listener) {
                super();
                this.listener = listener;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // move the section's rows into the list container in place of the section
                int rowIndex = listener.owner.listContainer.indexOfChild(layout);
                List<View> layoutChildren = new ArrayList<>();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    layoutChildren.add(layout.getChildAt(i));
                }
                layout.removeAllViews();
                listener.owner.listContainer.removeView(layout);

                int index =  rowIndex;
                for (View childAt : layoutChildren) {
                    listener.owner.listContainer.addView(childAt, index);
                    index++;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }


    }

    private void addAnimatedSection(LinearLayout sectionLayout) {

        // add entire animated section (at bottom)
        this.listContainer.addView(sectionLayout, this.listContainer.getChildCount() - 1);

        // event
        sectionLayout.addOnLayoutChangeListener(new SectionSlideListener(this, sectionLayout));
    }



    private void updateEmptyListMessage() {
        FormField emptyListField = FormField.getFieldByName(screen.fields, "empty_list_message");
        if (emptyListField == null) {
            return;
        }

        boolean hasRows = rowItems.size() > 0;

        // if they have zero rows, we should show it
        if (hasRows) {
            if (!emptyListField.params.contains("TDFieldOptionIgnore")) {
                emptyListField.params.add("TDFieldOptionIgnore");
            }
        } else if (emptyListField.params.contains("TDFieldOptionIgnore")) {
            emptyListField.params.remove("TDFieldOptionIgnore");
        }

        if (emptyListField.view == null) {
            addField(listContainer, null, emptyListField);
        }

        emptyListField.view.setVisibility(hasRows ? View.GONE : View.VISIBLE);

    }



    public void clearRows() {
        // clear all rows
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View childAt = listContainer.getChildAt(i);

            // `i--` keeps the index right after each removal, and `EmptyView` separators are
            // removed together with the rows.
            if (childAt instanceof TableRow || childAt instanceof EmptyView) {
                listContainer.removeView(childAt);
                i--;
            }
        }

        fallbackListData = null;
    }
}
