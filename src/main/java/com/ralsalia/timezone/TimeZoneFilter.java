package com.ralsalia.timezone;

/**
 * The time-zone search's callbacks.
 */
public class TimeZoneFilter {

    /**
     * Given what a search found: the row type (see TimeZoneAdapter.updateZones), the matched
     * searchable text and the raw offset in milliseconds.
     */
    public interface OnSetFilterListener {
        void updateZones(int type, String query, int offset);
    }
}
