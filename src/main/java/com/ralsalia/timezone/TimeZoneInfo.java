package com.ralsalia.timezone;

import android.content.Context;

import com.ralsalia.calendar.R;

import java.util.TimeZone;

/**
 * One time zone as the picker lists it: its id, its long display name and the place it is named
 * after (null when the id names none, as "UTC").
 */
public class TimeZoneInfo {
    public final String tzId;
    public final String displayName;
    public final String location;

    public TimeZoneInfo(String tzId, String displayName, String location) {
        this.tzId = tzId;
        this.displayName = displayName;
        this.location = location;
    }

    /** The offset from GMT in force now, e.g. "GMT+05:30" or "GMT-04:00". */
    public String getOffsetText(Context context) {
        int offset = TimeZone.getTimeZone(tzId).getOffset(System.currentTimeMillis());
        int minutes = Math.abs(offset) / 60000;
        return context.getString(R.string.time_zone_offset, offset < 0 ? "-" : "+",
                minutes / 60, minutes % 60);
    }
}
