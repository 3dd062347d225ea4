/*
 * Serializable holder for one parsed calendar entry: start and end as epoch milliseconds, a
 * timezone ID, text fields and an integer type. setStart and setEnd parse their strings in the
 * timezone held at call time, so setTimezoneOffset must run first to affect them.
 */
package com.ralsalia.calendar.ics;

import android.text.format.Time;

import java.io.Serializable;
import java.util.TimeZone;

public class CalendarEvent implements Serializable {
    private Long start = 0L;
    private Long end = 0L;
    private String timezone = TimeZone.getDefault().getID();
    private String description = new String();
    private String location = new String();
    private String summary = new String();
    private float percentComplete = 0;
    private int type = 0;

    public String getTimezone() {
        return timezone;
    }

    public Long getStart() {
        return start;
    }

    public String getDescription() {
        return description;
    }

    public Long getEnd() {
        return end;
    }

    public String getLocation() {
        return location;
    }

    public String getSummary() {
        return summary;
    }

    public int getType() {
        return type;
    }

    public void setStart(String dtstart) {
        Time start = new Time();
        start.switchTimezone(timezone);
        start.parse(dtstart);
        this.start = start.toMillis(false);
    }

    public void setEnd(String dtend) {
        Time end = new Time();
        end.switchTimezone(timezone);
        end.parse(dtend);
        this.end = end.toMillis(false);
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public void setSummary(String value) {
        this.summary = value;
    }

    /**
     * Takes the first zone ID whose raw offset equals the given milliseconds, e.g. 3600000 picks a
     * zone at UTC+1; if no zone has that offset the current timezone stays.
     */
    public void setTimezoneOffset(int offset) {
        String[] ids = TimeZone.getAvailableIDs(offset);
        if (ids.length > 0) {
            this.timezone = ids[0];
        }
    }

    public void setType(int value) {
        this.type = value;
    }

}
