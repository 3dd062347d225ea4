package com.ralsalia.timezone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The zones of the platform's time-zone ids, in the platform's order, each found by its index, its
 * id, its searchable texts (display name and location) or its raw offset. The default zone is the
 * platform's.
 */
public class TimeZoneSource {
    public final String defaultZoneId;
    /** Searchable text to the indexes of the zones that carry it. */
    public final HashMap<String, ArrayList<Integer>> zonesByQuery = new HashMap<>();
    private final HashMap<Integer, ArrayList<Integer>> zonesByOffset = new HashMap<>();
    private final HashMap<String, Integer> indexById = new HashMap<>();
    private final ArrayList<TimeZoneInfo> zones = new ArrayList<>();

    public TimeZoneSource() {
        defaultZoneId = TimeZone.getDefault().getID();
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone tz = TimeZone.getTimeZone(id);
            int slash = id.lastIndexOf('/');
            String location = slash < 0 ? null : id.substring(slash + 1).replace('_', ' ');
            TimeZoneInfo zone = new TimeZoneInfo(id,
                    tz.getDisplayName(false, TimeZone.LONG, Locale.getDefault()), location);
            int index = zones.size();
            zones.add(zone);
            indexById.put(id, index);
            add(zonesByQuery, zone.displayName, index);
            if (location != null) {
                add(zonesByQuery, location, index);
            }
            add(zonesByOffset, tz.getRawOffset(), index);
        }
    }

    private static <K> void add(HashMap<K, ArrayList<Integer>> map, K key, int index) {
        ArrayList<Integer> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        if (!list.contains(index)) {
            list.add(index);
        }
    }

    public int getZoneCount() {
        return zones.size();
    }

    /** -1 when the platform's default id is not among its listed ids. */
    public int getDefaultZoneIndex() {
        return getZoneIndex(defaultZoneId);
    }

    /** -1 for an unknown id. */
    public int getZoneIndex(String tzId) {
        Integer index = indexById.get(tzId);
        return index == null ? -1 : index;
    }

    /** The zones whose raw offset is offset milliseconds; null when none has it. */
    public ArrayList<Integer> getZonesByOffset(int offset) {
        return zonesByOffset.get(offset);
    }

    public TimeZoneInfo getZone(int index) {
        return zones.get(index);
    }
}
