/*
 * Backs the time-zone picker list: updateZones fills an int array with zone indices from
 * TimeZoneSource for one of several modes, and getView turns each index into a row showing name,
 * offset and location. A click passes the row's TimeZoneInfo to the listener and records its id in
 * the recent-zones preference, which the default mode reads back newest first after the current
 * zone. The constructor runs the default mode, so the list is filled before first display.
 */
package com.ralsalia.timezone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsalia.calendar.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class TimeZoneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        TimeZoneFilter.OnSetFilterListener {
    private Context context;
    private TimeZoneSource zoneSource;
    /**
     * Zone indices for the rows, sized to the source's zone count; only the first count entries
     * are meaningful, and -100 marks the no-results row.
     */
    private int[] itemIds;
    private boolean hasItems = false;
    private LayoutInflater inflater;
    /**
     * The last type, query and offset passed to updateZones; hasItems holds whether that update
     * produced any row.
     */
    private int type;
    private String query;
    private int offset;
    // Click listener
    private TimeZonePicker.TimeZoneClickListener clickListener;

    /**
     * Caches the row's three TextViews as the view's plain tag, so recycled rows skip the
     * findViewById calls.
     */
    static class ViewHolder {
        TextView timeZoneName;
        TextView timeOffset;
        TextView location;

        static void bind(View view) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.timeZoneName = (TextView) view.findViewById(R.id.time_zone);
            viewHolder.timeOffset = (TextView) view.findViewById(R.id.time_offset);
            viewHolder.location = (TextView) view.findViewById(R.id.location);
            view.setTag(viewHolder);
        }
    }

    // The number of valid items
    private int count = 0;

    public TimeZoneAdapter(Context context, TimeZoneSource zoneSource,
            TimeZonePicker.TimeZoneClickListener listener) {
        this.context = context;
        this.zoneSource = zoneSource;
        clickListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemIds = new int[zoneSource.getZoneCount()];
        updateZones(0, null, 0);
    }

    public boolean hasItems() {
        return hasItems;
    }

    public int getType() {
        return type;
    }

    public String getQuery() {
        return query;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Overwrites itemIds from the start: type -1 gives the single no-results row, 0 the current
     * zone and recent zones, 1 the stored matches for query, 2 no rows and 3 the zones at the
     * given offset; any other type throws, leaving count at 0 without notifying the list.
     */
    @Override
    public void updateZones(int type, String query, int offset) {
        this.type = type;
        this.query = query;
        this.offset = offset;
        count = 0;
        switch (type) {
            case -1:
                // No results message
                itemIds[count++] = -100;
                break;
            case 0:
                // Current time zone followed by the recent ones
                int zoneIndex = zoneSource.getDefaultZoneIndex();
                if (zoneIndex != -1) {
                    itemIds[count++] = zoneIndex;
                }
                SharedPreferences prefs = context.getSharedPreferences(
                        "com.ralsalia.calendar_preferences", Context.MODE_PRIVATE);
                String recentTimeZones = prefs.getString(
                        "preferences_recent_timezones", null);
                if (!TextUtils.isEmpty(recentTimeZones)) {
                    String[] timeZones = recentTimeZones.split(",");
                    // Walks backwards because saveRecentZone appends the newest id last; stored
                    // "A,B,C" lists C, B, then A after the current zone, and an entry equal to the
                    // default zone id is skipped so it is not shown twice.
                    for (int i = timeZones.length - 1; i >= 0; i--) {
                        if (!TextUtils.isEmpty(timeZones[i])
                                && !timeZones[i].equals(zoneSource.defaultZoneId)) {
                            // Check if the recent time zone really exists
                            zoneIndex = zoneSource.getZoneIndex(timeZones[i]);
                            if (zoneIndex != -1) {
                                itemIds[count++] = zoneIndex;
                            }
                        }
                    }
                }
                break;
            case 1:
                // Zones matching the search query
                ArrayList<Integer> matchedZones = zoneSource.zonesByQuery.get(query);
                if (matchedZones != null) {
                    for (int id : matchedZones)
                        itemIds[count++] = id;
                }
                break;
            case 2:
                break;
            case 3:
                // Zones matching the given offset
                ArrayList<Integer> idsFilteredByTimeZone = zoneSource.getZonesByOffset(offset);
                if (idsFilteredByTimeZone != null) {
                    for (int id : idsFilteredByTimeZone)
                        itemIds[count++] = id;
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Does it really have any items?
        this.hasItems = count > 0;
        notifyDataSetChanged();
    }

    /**
     * Reads the comma-separated recent list, drops duplicates and any copy of tz, trims the oldest
     * entries and appends tz last. Stored "A,B,C" with tz "D" becomes "B,C,D"; with tz "B" it
     * becomes "A,C,B". When nothing is stored yet, tz alone is written.
     */
    public void saveRecentZone(String tz) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ralsalia.calendar_preferences", Context.MODE_PRIVATE);
        String recentTimeZones = prefs.getString("preferences_recent_timezones", null);
        if (recentTimeZones != null) {
            // LinkedHashSet is used so that we maintain insertion-order
            LinkedHashSet<String> timeZones = new LinkedHashSet<String>();
            String[] timeZoneList = recentTimeZones.split(",");
            // Put the time zones into a data-structure that removes duplicates
            // while preserving order.
            for (String timeZone : timeZoneList) {
                if (!timeZones.contains(timeZone) && !tz.equals(timeZone)) {
                    timeZones.add(timeZone);
                }
            }
            // Keep only the last few entries so that at most 3 remain after adding the new one
            Iterator<String> iter = timeZones.iterator();
            // The iterator starts at the oldest entry, so removals drop the oldest first; the size
            // check runs before each removal.
            while (timeZones.size() >= 3 && iter.hasNext()) {
                iter.next();
                iter.remove();
            }
            // Add the newest to the end
            timeZones.add(tz);
            // Create the comma-separated string list
            StringBuilder timeZoneString = new StringBuilder();
            boolean first = true;
            for (String timeZone : timeZones) {
                if (first) {
                    first = false;
                } else {
                    timeZoneString.append(",");
                }
                timeZoneString.append(timeZone);
            }
            tz = timeZoneString.toString();
        }
        // Save the updated timeZone list
        prefs.edit().putString("preferences_recent_timezones", tz).apply();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Not every row is enabled, since isEnabled turns off the no-results row.
        return false;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null here, whereas isEnabled, getItemId and getView index
        // itemIds directly.
        if (0 <= position && position < count) {
            return zoneSource.getZone(itemIds[position]);
        } else {
            return null;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // The -100 marker is negative, so the no-results row cannot be selected.
        return itemIds[position] >= 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the zone index rather than the position, which is why hasStableIds reports
        // true.
        return itemIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (itemIds[position] == -100) {
            // The no-results layout is inflated anew each time instead of reusing convertView.
            convertView = inflater.inflate(R.layout.empty_time_zone_item, null);
        } else {
            // A recycled no-results view has no ViewHolder tag, so it is replaced by a freshly
            // inflated zone row.
            if (convertView == null || convertView.findViewById(R.id.empty_item) != null) {
                // Cannot reuse if the view is an empty item
                convertView = inflater.inflate(R.layout.time_zone_item, null);
                ViewHolder.bind(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Sets the tag so that we can get at the TimeZoneInfo when the
            // view is clicked
            TimeZoneInfo zoneInfo = zoneSource.getZone(itemIds[position]);
            // Stored under the R.id.time_zone key, apart from the ViewHolder in the plain tag;
            // onItemClick reads it back.
            convertView.setTag(R.id.time_zone, zoneInfo);

            holder.timeZoneName.setText(zoneInfo.displayName);
            holder.timeOffset.setText(zoneInfo.getOffsetText(context));

            String location = zoneInfo.location;
            if (location == null) {
                // INVISIBLE keeps the location view's layout space, unlike GONE.
                holder.location.setVisibility(View.INVISIBLE);
            } else {
                holder.location.setText(location);
                holder.location.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (clickListener != null) {
            // The no-results row never gets this tag, so clicking it does nothing; a zone click is
            // reported first and saved to the recent list afterwards, without refreshing the shown
            // rows.
            TimeZoneInfo zoneInfo = (TimeZoneInfo) view
                    .getTag(R.id.time_zone);
            if (zoneInfo != null) {
                clickListener.onTimeZoneClicked(zoneInfo);
                saveRecentZone(zoneInfo.tzId);
            }
        }
    }
}
