/*
 * Display fields for an event list item, whose accept returns -1 without calling the visitor
 * unless a subclass overrides it.
 */
package com.ralsalia.calendar.eventreminder;

import com.ralsalia.calendar.eventlist.model.EventListItem;
import com.ralsalia.calendar.eventlist.model.EventListItemVisitor;

import java.io.Serializable;

public class EventReminderBase implements EventListItem, Serializable {
    private int itemId;
    private String itemTitle;
    private String timeText;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getTimeText() {
        return timeText;
    }

    /**
     * Stores the raw millisecond count as text with no formatting, so 90061000 becomes "90061000".
     */
    public void setItemTime(long beginTime) {
        this.timeText = "" + beginTime;
    }

    @Override
    public int accept(EventListItemVisitor visitor) {
        return -1;
    }
}
