package com.ralsalia.timezone;

/**
 * The time-zone picker's callbacks.
 */
public class TimeZonePicker {

    /** Told the zone of a clicked row. */
    public interface TimeZoneClickListener {
        void onTimeZoneClicked(TimeZoneInfo zoneInfo);
    }
}
