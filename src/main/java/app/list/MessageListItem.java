/*
 * Wraps a room in a message row and keeps the room and its list position for the inbox to read
 * back.
 */
package app.list;

import com.gardafen.members.sdk.views.rows.MessageRow;

import app.items.MessageThreadItem;
import app.screen.BaseScreen;
import chat.RoomItem;

/** A message room of the inbox shown as a message-center row: its title, its subtitle under it (the time is the row's right label). */
public class MessageListItem extends MessageThreadItem {

    private final RoomItem room;
    private final Integer rowPosition;

    /**
     * @param rowPosition the row's position in the list, or null to append it at the end
     * @param rowData     the colors the message center gives the room's row
     */
    public MessageListItem(RoomItem room, BaseScreen screen, Integer rowPosition, MessageRow.RowData rowData) {
        // The body line is null and ListItem turns it into an empty one. The room's raw JSON
        // becomes rawData, so its cell_data can give the accessibility label.
        super(room.getTitle(), room.getSubtitle(), null, room.getRawData(), screen);
        this.room = room;
        this.rowPosition = rowPosition;
        // Copied once here; a later change on the room is not seen by this row.
        this.viewed = room.getViewed();
    }

    /** The room this row stands for. */
    public RoomItem getTdMessageV2() {
        return room;
    }

    /**
     * Null means the row goes at the end of the list.
     */
    public Integer getRowPosition() {
        return rowPosition;
    }
}
