/*
 * Shows a message room in the message center through the thread row's drawing. It also holds the
 * room item so that callers can read it back with getTableRowData.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.res.Resources;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;

import app.colors.ColorSet;
import app.list.MessageListItem;
import app.screens.ListScreen;

/**
 * A message-center row for one message room of the inbox (MessageListItem): a message thread row
 * that keeps the room item it shows, so the message center can find and replace a room's row.
 */
public class MessageRow extends MessageThreadRow
{
    /**
     * The same object that was passed to the constructor; the base row receives it too.
     */
    private final MessageListItem item;

    public MessageRow(MainActivity activity, MessageListItem data, ListScreen listener, LinearLayout container,
                      int position)
    {
        // Passing the room item as the thread row's data requires MessageListItem to be usable
        // where MessageThreadItem is expected.
        super(activity, data, listener, container, position);
        this.item = data;
    }

    /** The room item this row shows. */
    public MessageListItem getTableRowData()
    {
        return item;
    }

    /**
     * The colors a room's row is drawn with (the palette's color set, the tint and avatar colors),
     * as the message center hands them over; the row draws with the thread row's own colors.
     */
    public static class RowData
    {
        public RowData(ColorSet colorSet, Resources resources, String tintColor, String avatarColor,
                       String avatarTextColor)
        {
        }
    }
}
