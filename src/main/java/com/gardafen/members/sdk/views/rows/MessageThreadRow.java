/*
 * Builds a thread row by handing the item, list screen, container and position straight to the
 * field row, with false as its last argument. The row adds no behaviour of its own.
 */
package com.gardafen.members.sdk.views.rows;

import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;

import app.items.MessageThreadItem;
import app.screens.ListScreen;

/**
 * A message-center row for one message thread (MessageThreadItem): the field row's name, date
 * line and body line, a chevron while unread; never a placeholder.
 */
public class MessageThreadRow extends FieldRow
{
    public MessageThreadRow(MainActivity activity, MessageThreadItem data, ListScreen listener, LinearLayout container,
                            int position)
    {
        super(activity, data, listener, container, position, false);
    }
}
