package com.ralsalia.calendar.eventlist.model;

/**
 * One row of the event list; a visitor tells the kinds apart.
 */
public interface EventListItem {

    int accept(EventListItemVisitor visitor);
}
