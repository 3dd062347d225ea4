package com.ralsalia.calendar.eventlist.model;

import com.ralsalia.calendar.eventreminder.EventReminder;

/**
 * Handles each kind of event-list item.
 */
public interface EventListItemVisitor {

    int visit(EventReminder reminder);
}
