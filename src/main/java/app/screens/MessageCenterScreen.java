package app.screens;

import android.text.SpannableString;
import android.view.View;

import app.attachment.ActionParser;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.TdLog;
import app.theme.AvatarPalette;
import app.colors.ColorSet;
import app.event.AppEvent;
import app.event.EventSource;
import app.list.ListItem;
import app.list.MessageListItem;
import app.pubnub.BasePubNubListener;
import app.pubnub.EncryptedMessageListener;
import app.pubnub.MessageDecryptor;
import app.pubnub.PubNubManager;
import res.IdRes;
import app.screen.BaseScreen;
import app.config.PubNubSettings;

import chat.InboxItem;
import chat.RoomItem;
import chat.ThreadItem;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.SegmentedFieldView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageRow;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pagination2.MessageRoomPaginator;
import pagination2.PaginationListener;
import pagination2.ScrollPaginator;
import palette.PaletteManager;

/**
 * Lists either message threads or message rooms (inbox mode), built from the current screen's
 * "screen_data" JSON. It keeps the row views, the parsed items and the stored inbox array in step
 * as rooms arrive over the socket or through pagination.
 */
public class MessageCenterScreen extends ListScreen implements PaginationListener<JSONObject> {
    private final ArrayList<ThreadItem> threads = new ArrayList<>();
    private final ArrayList<RoomItem> rooms = new ArrayList<>();
    /**
     * Items are only ever added here by collectUnviewed, and removed only when a selected item is
     * marked read, so the badge count is the size of this set.
     */
    private final HashSet<InboxItem> unviewedItems = new HashSet<>();
    private boolean rowPressed = false;
    TableRow selectedRow;
    private InboxItem selectedItem;
    private boolean showThreadsList = true;
    private boolean inboxMode = false;
    /**
     * Id of the room the user opened. Socket updates for this room are not marked unread, and
     * onAppEvent clears it to the empty string.
     */
    private String selectedId = "";
    private ScrollPaginator paginator = null;
    /**
     * True while a pagination fetch is in flight. It blocks further onPageReady calls and sends
     * onResponse into the paginated-append path.
     */
    private boolean fetchingMore = false;
    private final String consultationIdKey = "consultation_id";
    private final String inboxKey = "my_inbox";
    private final String threadsListKey = "threads_list";
    private final String threadDetailsKey = "thread_details";
    private BasePubNubListener refreshSubscription;
    private final String myInboxKey = "my_inbox";
    private SegmentedFieldView inboxSelector;

    /**
     * An empty placeholder room replaces the whole stored inbox. Any other room is moved to the
     * front, with its earlier copy or a placeholder dropped first.
     */
    private void addRoomToInbox(RoomItem roomItem) {
        JSONArray newArray;
        if (roomItem.isEmpty()) {
            newArray = new JSONArray();
            newArray.put(roomItem.getRawData());
        } else {
            this.removeFromInbox(roomItem);
            newArray = buildInboxWithRoom(roomItem);
        }

        saveInbox(newArray);
    }

    private JSONObject getPagination() {
        Object value = AppUtils.getScreenValue(this.screen, "pagination");

        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private JSONArray getScreenArray(String key) {
        Object value = AppUtils.getScreenValue(this.screen, key);

        // Falls back to the list's own data when the screen holds no array under the key, so
        // callers never get null from a screen miss.
        return value instanceof JSONArray ? (JSONArray) value : listData;
    }

    // Position of the first message row, or the last child when none is shown.
    private int findFirstRowIndex() {
        // With no message rows present this is the last child, which is the divider slot that
        // addRooms also inserts before.
        int insertIndex = listContainer.getChildCount() - 1;

        for (int index = 0; index < listContainer.getChildCount(); index++) {
            if (listContainer.getChildAt(index) instanceof MessageRow) {
                insertIndex = index;
                break;
            }
        }

        return insertIndex;
    }

    private String getTintColor() {
        Object value = AppUtils.getScreenValue(this.screen, "tint_color");

        return value instanceof String ? value.toString() : null;
    }

    private void addRooms(JSONArray rooms) {
        if (rooms == null) return;

        for (int index = 0; index < rooms.length(); index++) {
            try {
                RoomItem room = new RoomItem((JSONObject) rooms.get(index));
                // Computed per room so each one lands before the trailing child, which keeps rooms
                // in arrival order at the end of the list.
                int dividerIndex = listContainer.getChildCount() - 1;

                insertRoomRow(room, dividerIndex);
            } catch (JSONException error) {
                TdLog.error(this, error.getMessage());
            }
        }

        // Reset even when some entries failed to parse, so the next page can still be requested.
        fetchingMore = false;
    }

    private void onRoomUpdate(RoomItem updatedRoom) {
        // The placeholder shown for an empty inbox has to go before the first real room is added.
        this.removeEmptyRoom();

        // Taken before the old row is removed, so an updated room goes to the slot the top row
        // held.
        int insertIndex = findFirstRowIndex();

        // Relies on RoomItem equality. The stale row and list entry are dropped so the room
        // appears only once, at the top.
        if (this.rooms.contains(updatedRoom)) {
            this.rooms.remove(updatedRoom);
            this.removeRoomRow(updatedRoom);
        }

        markRoomUnread(updatedRoom);
        insertRoomRow(updatedRoom, insertIndex);
        addRoomToInbox(updatedRoom);
        updateUnreadCount();
    }

    private void insertRoomRow(RoomItem room, int index) {
        MessageListItem roomRow = createRoomRow(room, index);

        rooms.add(room);
        addRow(null, index, roomRow);
    }

    private boolean isInboxMode() {
        // Inbox mode also requires the selector, when one is present, to have "my_inbox" chosen. A
        // selector with no value counts as not inbox mode.
        return inboxMode && (inboxSelector == null || (inboxSelector.getFieldValue() != null && inboxSelector.getFieldValue().equals(myInboxKey)));
    }

    private void onHelpClicked(View view) {
        Object value = isInboxMode() ?
                AppUtils.getScreenValue(this.screen, "vpc_inbox_help_controller") :
                AppUtils.getScreenValue(this.screen, "message_center_help_controller");

        if (!(value instanceof JSONObject)) return;

        FieldAction action = ActionParser.parseAction((JSONObject) value);

        performAction(action, null);
    }

    private void markItemsRead(String readKey, JSONArray items) {
        if (items == null) return;

        for (int index = 0; index < items.length(); index++) {
            JSONObject object = items.optJSONObject(index);

            // Matches by JSONObject.equals, which is reference identity, so only the very object
            // the selected item wraps gets flagged.
            if (object != null && object.equals(this.selectedItem.getRawData())) {
                try {
                    object.put(readKey, true);
                } catch (JSONException error) {
                    TdLog.error(this, error.getMessage());
                }

                unviewedItems.remove(this.selectedItem);
            }
        }
    }

    private void markRoomUnread(RoomItem room) {
        if (room == null || selectedId.equals(room.getId())) return;

        room.setViewed(false);

        try {
            room.getRawData().put("read", false);
        } catch (JSONException error) {
            TdLog.error(this, error.getMessage());
        }
    }

    private void applyRowFonts(TableRow row) {
        if (row == null || selectedItem == null || screen == null) return;

        // Callers check the row is non-null here, but findViewById can still return null if the
        // row has no badge view.
        row.findViewById(IdRes.UNREAD_BADGE_ID).setVisibility(View.INVISIBLE);

        if (!isInboxMode()) {
            TDTextView nameLabel = row.findViewById(IdRes.ROW_NAME_LABEL_ID),
                    subLabel = row.findViewById(IdRes.ROW_SUBLABEL_UPPER_ID);

            if (nameLabel != null) {
                FontUtils.setFont(nameLabel, AppFonts.messageThreadNameFont());
            }

            if (subLabel != null) {
                FontUtils.setFont(subLabel, AppFonts.messageThreadSublabelFont());
            }
        }

        // Both arrays are marked, each under its own key, because the selected item may sit in
        // either one.
        JSONArray threadItems = getScreenArray(threadsListKey),
                inboxItems = getScreenArray(myInboxKey);

        markArrayViewed(threadItems, "viewed");
        markArrayViewed(inboxItems, "read");
        // Stores the changed read flags back through the tracker so the updated screen replaces
        // the local copy.
        this.screen = GardafenSdk.tracker.updateScreen(this.screen);
    }

    private void markArrayViewed(JSONArray items, String key) {
        markItemsRead(key, items);
        markItemsRead(key, listData);
        updateUnreadCount();
    }

    private void onSelectionChanged() {
        if (inboxSelector == null) return;

        // The inbox pages through the paginator from the stored pagination JSON again (its rows
        // are rebuilt from the stored first page); the threads view stops it.
        if (!isInboxMode()) {
            if (paginator != null) {
                paginator.startLoading();
            }
        } else {
            this.updatePagination();
        }

        this.setListData(this.getScreenListData());
    }

    private void removeRoomRow(RoomItem updatedRoom) {
        // Every message row passed over is dropped from rowItems, not only the matching one.
        // Removal stops at the first match.
        for (int index = 0; index < listContainer.getChildCount(); index++) {
            if (listContainer.getChildAt(index) instanceof MessageRow) {
                MessageRow tableRow = (MessageRow) listContainer.getChildAt(index);
                MessageListItem listItem = tableRow.getTableRowData();

                rowItems.remove(listItem);

                // Ids are compared with ==, so this is identity, not equality, when the id type is
                // a boxed object.
                if (listItem.getTdMessageV2().getMessageRoomId() == updatedRoom.getMessageRoomId()) {
                    // The child right after a message row is taken to be its divider, so it is
                    // removed before the row itself, while the index is still valid.
                    listContainer.removeViewAt(listContainer.indexOfChild(tableRow) + 1);
                    listContainer.removeView(tableRow);

                    break;
                }
            }
        }
    }

    private void removeFromInbox(RoomItem updatedRoom) {
        JSONArray inbox = getScreenArray(inboxKey);

        for (int index = 0; index < inbox.length(); index++) {
            JSONObject jsonObject = inbox.optJSONObject(index);
            RoomItem roomItem = new RoomItem(jsonObject);

            // Drops only the first match: either the same room or a placeholder entry.
            if (roomItem.equals(updatedRoom) || roomItem.isEmpty()) {
                inbox.remove(index);

                break;
            }
        }
    }

    private void removeEmptyRoom() {
        // Acts only when the single remaining room is the placeholder.
        if (this.rooms.size() != 1 || !this.rooms.get(0).isEmpty()) return;

        RoomItem emptyRoom = this.rooms.get(0);

        this.rooms.remove(emptyRoom);
        this.removeRoomRow(emptyRoom);
    }

    private void updatePagination() {
        JSONObject pagination = getPagination();

        if (this.paginator != null && pagination != null) {
            this.paginator.onJsonReceived(pagination);
        }
    }

    public static void parseThreads(JSONArray threadsArray, ArrayList<ThreadItem> threads) {
        threads.clear();

        if (threadsArray == null) return;

        for (int i = 0; i < threadsArray.length(); i++) {
            JSONObject jsonObject = threadsArray.optJSONObject(i);
            if (jsonObject != null) threads.add(new ThreadItem(jsonObject));
        }
    }

    private void readScreenFlags() {
        if (this.screen == null || !this.screen.data.containsKey("screen_data")) return;

        Object data = this.screen.data.get("screen_data");

        // A thread-details payload turns off the threads list. Otherwise inbox mode depends on
        // whether a "my_inbox" array is present.
        if (data instanceof JSONObject && ((JSONObject) data).has(threadDetailsKey)) {
            showThreadsList = false;
        } else if (data instanceof JSONObject) {
            try {
                ((JSONObject) data).getJSONArray(inboxKey);

                inboxMode = true;
            } catch (JSONException error) {
                TdLog.error(this, error.getMessage());
                inboxMode = false;
            }
        }
    }

    public static void parseRooms(JSONArray roomsArray, ArrayList<RoomItem> messageRooms) {
        messageRooms.clear();

        if (roomsArray == null) return;

        for (int i = 0; i < roomsArray.length(); i++) {
            JSONObject jsonObject = roomsArray.optJSONObject(i);

            if (jsonObject != null) messageRooms.add(new RoomItem(jsonObject));
        }
    }

    private void hideRowBadge(TableRow row) {
        showRowLoading(row);
        // Set but never read in the code shown.
        rowPressed = true;
        View statusView = row.findViewById(IdRes.UNREAD_BADGE_ID);

        if (statusView != null) statusView.setVisibility(View.INVISIBLE);
    }

    private void resetRow(TableRow row, boolean readSuccess) {
        hideRowLoading(row);
        rowPressed = false;

        if (!readSuccess) {
            View view = row.findViewById(IdRes.UNREAD_BADGE_ID);

            if (view != null) {
                // The badge comes back after a failed read only while the selected item is still
                // unviewed.
                if (selectedItem != null && !selectedItem.getViewed()) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void subscribeRefresh() {
        // Guards against adding a second listener. unsubscribeRefresh keeps the reference, so
        // after a stop this screen never subscribes again.
        if (refreshSubscription != null) return;

        FieldAction dataAction = PubNubManager.extractFetchDataAction(this.screen, "websocket_refresh_room_action");
        if (dataAction == null) return;

        this.refreshSubscription = createSocketSubscription(dataAction);
        PubNubManager.addListener(this.refreshSubscription);
    }

    private void unsubscribeRefresh() {
        if (refreshSubscription != null) {
            PubNubManager.removeListener(refreshSubscription);
        }
    }

    private JSONArray buildInboxWithRoom(RoomItem lastRoom) {
        JSONArray inbox = getScreenArray(inboxKey), newInbox = new JSONArray();

        // The room goes first, then every existing entry. The caller removes the duplicate
        // beforehand.
        newInbox.put(lastRoom.getRawData());

        for (int index = 0; index < inbox.length(); index++) {
            newInbox.put(inbox.optJSONObject(index));
        }

        return newInbox;
    }

    private void saveInbox(JSONArray newArray) {
        Object data = this.screen.data.get("screen_data");

        if (data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) data;

            try {
                jsonObject.put(inboxKey, newArray);
            } catch (JSONException error) {
                TdLog.error(this, error.getMessage());
            }
        }

        this.screen = GardafenSdk.tracker.updateScreen(this.screen);
    }

    private void updateUnreadCount() {
        this.collectUnviewed();

        if (activity.unreadBadge != null) {
            activity.unreadBadge.setUnreadCount(unviewedItems.size());
        }
    }

    private void setupInboxViews() {
        if (!inboxMode) return;

        this.bindSelector();
        this.bindHelpButton();
    }

    private void bindHelpButton() {
        View button = views.get("messageCenterHelp");
        if (button == null) return;

        button.setOnClickListener((newButton) -> onHelpClicked(newButton));
    }

    private void createPaginator() {
        JSONObject pagination = this.getPagination();

        if (pagination == null) return;

        this.paginator = new MessageRoomPaginator(this.context, this, this.listContainer, activity);
        this.paginator.setJson(pagination);
    }

    private void subscribeSocket() {
        PubNubSettings websocketAuth = PubNubManager.extractWebsocketAuth(this.screen);
        if (websocketAuth == null) return;

        PubNubManager.initialize(websocketAuth);
        this.subscribeRefresh();
    }

    private void bindSelector() {
        View selector = views.get("viewSelector");

        if (!(selector instanceof SegmentedFieldView)) return;

        this.inboxSelector = (SegmentedFieldView) selector;
        this.inboxSelector.setOnSelectionChangeListener(() -> onSelectionChanged());
    }

    private void registerRowItem(ListItem item, String rowTitle) {
        rowItems.add(item);

        // Placeholder row shown when the list is empty.
        if (rowTitle.equals("YOU HAVE NO MESSAGES")) {
            item.showCarrot = false;
            item.viewed = true;
            item.enabled = false;
            item.hideBottomDivider = true;
            item.subLabelLower = new SpannableString(" ");
        }
    }

    private void collectUnviewed() {
        for (ThreadItem thread : this.threads) {
            if (!thread.getViewed()) unviewedItems.add(thread);
        }

        for (RoomItem room : this.rooms) {
            if (!room.getViewed()) unviewedItems.add(room);
        }
    }

    private MessageListItem createRoomRow(RoomItem room, Integer rowIndex) {
        JSONObject roomJson = room.getRawData();
        AvatarPalette palette = PaletteManager.getPalette(roomJson.optString("paletteId"));

        MessageRow.RowData rowData = new MessageRow.RowData(
                ColorSet.Companion.fromField(activity, null, palette),
                activity.getResources(),
                this.getTintColor(),
                roomJson.optString("avatar_color"),
                roomJson.optString("avatar_text_color")
        );

        MessageListItem item = new MessageListItem(room, this, rowIndex, rowData);

        item.rightLabel = room.getUpdatedAt();

        // A row position given to createRoomRow wins. Otherwise the row is appended at the current
        // end of rowItems.
        if (item.getRowPosition() != null) {
            item.rowIndex = item.getRowPosition();
        } else {
            item.rowIndex = rowItems.size();
        }

        registerRowItem(item, room.getTitle());

        return item;
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> eventData) {
        super.onAppEvent(event, eventData);

        // Re-enabled on each event, so pull-to-refresh always calls refreshScreen.
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshEnabled(true);
            this.refreshLayout.setOnRefreshListener(() -> refreshScreen());
        }

        this.updateUnreadCount();

        selectedId = "";

        if (paginator != null) {
            paginator.attachScrollListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.unsubscribeRefresh();
    }

    @Override
    public JSONArray getScreenListData() {
        Object data = this.screen.data.get("screen_data");

        if (!(data instanceof JSONObject)) return null;

        JSONObject screenData = (JSONObject) data;

        if (this.isInboxMode()) {
            return screenData.optJSONArray(inboxKey);
        } else if (!showThreadsList || !screenData.has(threadsListKey)) {
            return screenData.optJSONArray(threadDetailsKey);
        } else {
            return screenData.optJSONArray(threadsListKey);
        }
    }

    @Override
    public boolean usesPrimaryList() {
        return false;
    }

    @Override
    public void loadScreen(boolean scrollToTop) {
        FieldAction action = new FieldAction();
        action.type = "url";
        action.value = "/screens/message_center/refresh";

        performAction(action, null);

        if (scrollToTop) this.resetScroll();
    }

    @Override
    public void onPageReady(JSONObject json) {
        if (fetchingMore) return;
        if (!isInboxMode()) { // only the inbox has pages (the threads are shown before it is chosen)
            paginator.clearSpinner();
            return;
        }

        Object action = AppUtils.getScreenValue(this.screen, "fetch_action");

        if (action instanceof JSONObject) {
            FieldAction fetchAction = ActionParser.parseAction((JSONObject) action);

            fetchAction.data = json;

            performAction(fetchAction, null);

            fetchingMore = true;
        }
    }

    public void refreshRowsAndScreen() {
        refreshLayout.setRefreshing(false);
        this.updatePagination();
        this.setupInboxViews();
        this.buildRowItems();
        this.refreshRows();
    }

    public void selectInbox() {
        if (isInboxMode() || inboxSelector == null) return;

        inboxSelector.selectByValue(myInboxKey);
    }

    @Override
    public void onRowClicked(TableRow row) {
        // Uses the SDK tracking flag as a one-shot gate, which drops repeat taps until the flag is
        // set again.
        if (!GardafenSdk.isTrackingEnabled) return;

        GardafenSdk.isTrackingEnabled = false;

        ListItem tableRowData = (ListItem) row.getTag(IdRes.ROW_DATA_TAG_ID);

        if (tableRowData.rawData != null) {
            selectedRow = row;
            hideRowBadge(row);

            if (this.isInboxMode() && tableRowData instanceof MessageListItem) {
                this.selectedItem = ((MessageListItem) tableRowData).getTdMessageV2();
                this.selectedId = this.selectedItem.getId();
            } else {
                // Threads are looked up by rowIndex, which holds only while rows are built in the
                // same order as the threads list.
                this.selectedItem = this.threads.get(tableRowData.rowIndex);
            }
        }

        super.onRowClicked(row);
    }

    @Override
    public void buildRowItems() {
        // Uses the screen's list when screen_data exists. Otherwise it uses the list data already
        // loaded.
        JSONArray screenData = this.screen.data.containsKey("screen_data") ? this.getScreenListData() : null,
                listData = screenData == null ? this.listData : screenData;

        this.rowItems.clear();

        if (this.isInboxMode()) {
            parseRooms(listData, this.rooms);

            for (RoomItem room : this.rooms) {
                this.createRoomRow(room, null);
            }
        } else {
            parseThreads(listData, this.threads);

            for (ThreadItem thread : this.threads) {
                thread.subject = thread.getRawData().optString("thread_title",
                        thread.getRawData().optString("subject"));

                ListItem item = new ListItem(thread.subject,
                        new SpannableString(thread.updatedAtCleanStr),
                        new SpannableString(thread.latestMessage),
                        thread,
                        true,
                        this);

                item.rowIndex = rowItems.size();

                registerRowItem(item, thread.subject);
            }
        }

        // Skipped when both lists are empty, so the badge is left unchanged.
        if (!threads.isEmpty() || !rooms.isEmpty()) {
            updateUnreadCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unsubscribeRefresh();
    }

    @Override
    public void onSetScreen(Screen screen) {
        // A page size this large means one page holds the whole list. Later pages come only from
        // the paginator.
        this.pageSize = 9999;
        super.onSetScreen(screen);
        // The flags must be read before the views are bound and the rows built, because both
        // depend on inbox mode.
        this.readScreenFlags();
        this.setupInboxViews();
        this.buildRowItems();
        this.refreshRows();
        this.subscribeSocket();
        this.createPaginator();
    }

    @Override
    public void onApiError(ApiError error) {
        this.refreshLayout.setRefreshing(false);

        if (selectedRow != null) {
            resetRow(selectedRow, false);
        }

        super.onApiError(error);

        // paginator is assumed non-null whenever fetchingMore is set. That holds because only a
        // paginator's onPageReady sets it.
        if (fetchingMore) {
            paginator.clearSpinner();
            fetchingMore = false;
        }
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        // The last screen named "MessageCenter" in the response becomes the current screen.
        for (Screen screen : apiResponse.screens) {
            if (screen.name.equals("MessageCenter")) {
                this.screen = screen;
            }
        }

        if (this.refreshLayout != null && this.refreshLayout.isRefreshing()) {
            this.refreshRowsAndScreen();
        } else {
            super.onSuccess(apiResponse);
        }

        if (selectedRow != null) {
            resetRow(selectedRow, true);
            applyRowFonts(selectedRow);
        }
    }

    @Override
    public void onResponse(ApiResponse response, BaseScreen.ResponseHandler handler) {
        super.onResponse(response, handler);

        if (fetchingMore) {
            JSONObject object = response.json;

            paginator.showResult(object.optJSONObject("pagination"));
            addRooms(object.optJSONArray("message_rooms"));
        } else if (selectedRow != null) {
            ListItem tableRowData = (ListItem) selectedRow.getTag(IdRes.ROW_DATA_TAG_ID);
            resetRow(selectedRow, true);

            if (tableRowData.rawData != null) {
                tableRowData.viewed = true;

                if (selectedItem != null) {
                    selectedItem.setViewed(true);
                }
            }
        }
    }

    @Override
    public void onPrepareRequest(ApiRequest request) {
        super.onPrepareRequest(request);

        if (extras.containsKey(consultationIdKey)) {
            request.params.put(consultationIdKey, extras.get(consultationIdKey));
        }
    }

    @Override
    public ApiRequest buildRequest() {
        // Outside inbox mode, or while paginating, the default request is used. Opening a room
        // sends the room's url_request_data entries as parameters.
        if (!isInboxMode() || fetchingMore) return super.buildRequest();

        try {
            JSONObject requestData = this.selectedItem.getRawData().getJSONObject("url_request_data");
            Iterator<String> keys = requestData.keys();
            ApiRequest request = new ApiRequest();
            HashMap<String, Object> map = new HashMap<>();

            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, requestData.get(key));
            }

            request.params.putAll(map);

            return request;
        } catch (Exception error) {
            TdLog.error(this, error.getMessage());
            return super.buildRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.paginator != null) {
            this.paginator.detachScrollListener();
        }
    }

    private BasePubNubListener createSocketSubscription(FieldAction dataAction) {
        return new RoomSocketListener(new MessageDecryptor(dataAction, urlRequest));
    }

    private class RoomSocketListener extends EncryptedMessageListener {
        public RoomSocketListener(MessageDecryptor dec) {
            super(dec);
        }

        @Override
        public void onMessageDecrypted(JSONObject message) {
            RoomItem room = new RoomItem(message);

            MessageCenterScreen.this.onRoomUpdate(room);
        }

        @Override
        public void onDecryptionError(ApiError error) {
            MessageCenterScreen.this.onApiError(error);
        }
    }
}
