/*
 * Exercises the time zone adapter inside a ListView, with the default zone fixed to Asia/Kolkata.
 * updateZones takes a mode, a query and an offset and rebuilds the rows. Item clicks go to the
 * adapter, which passes the zone to the listener and records it as recent in the calendar
 * preferences. The tests check the default row's texts, the stored recent list and its order on
 * screen, matches by name, place and raw offset, and the disabled empty row.
 */
package com.ralsalia.timezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneAdapterTest {

    /**
     * Saved before setUp changes it, because TimeZone.setDefault holds for the whole JVM; tearDown
     * restores it.
     */
    private final TimeZone platformZone = TimeZone.getDefault();
    private final List<String> clicked = new ArrayList<>();
    private Activity activity;
    private TimeZoneSource source;
    private TimeZoneAdapter adapter;
    private ListView list;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        source = new TimeZoneSource();
        // The listener records each clicked zone's id in click order.
        adapter = new TimeZoneAdapter(activity, source, zone -> clicked.add(zone.tzId));
        list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(platformZone);
    }

    private String zoneAt(int position) {
        return ((TimeZoneInfo) adapter.getItem(position)).tzId;
    }

    /**
     * Builds the row view and clicks it through the ListView, which calls the adapter as its item
     * click listener.
     */
    private void click(int position) {
        list.performItemClick(adapter.getView(position, null, list), position,
                adapter.getItemId(position));
    }

    private List<String> rows() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(zoneAt(i));
        }
        return ids;
    }

    @Test
    public void defaultZoneShownAndClicksKeepTheLastThreeRecent() {
        assertEquals(List.of("Asia/Kolkata"), rows());
        View row = adapter.getView(0, null, list);
        assertEquals("India Standard Time", ((TextView) row.findViewById(R.id.time_zone)).getText().toString());
        // Kolkata's raw offset is 5.5 hours, hence +05:30.
        assertEquals("GMT+05:30", ((TextView) row.findViewById(R.id.time_offset)).getText().toString());
        assertEquals("Kolkata", ((TextView) row.findViewById(R.id.location)).getText().toString());

        for (String id : new String[] {"Europe/Paris", "Asia/Tokyo", "Asia/Kolkata", "America/Chicago", "Asia/Tokyo"}) {
            // Mode 3 with a zone's own raw offset lists that zone, so its row can be found and
            // clicked.
            adapter.updateZones(3, null, TimeZone.getTimeZone(id).getRawOffset());
            click(rows().indexOf(id));
        }
        assertEquals(List.of("Europe/Paris", "Asia/Tokyo", "Asia/Kolkata", "America/Chicago", "Asia/Tokyo"), clicked);
        // Trace of the stored list: Paris; then Paris,Tokyo; then Paris,Tokyo,Kolkata; Chicago
        // pushes Paris out; the second Tokyo moves to the end. The last three distinct ids are
        // stored oldest first, comma separated.
        assertEquals("Asia/Kolkata,America/Chicago,Asia/Tokyo", activity.getSharedPreferences(
                "com.ralsalia.calendar_preferences", Context.MODE_PRIVATE)
                .getString("preferences_recent_timezones", null));
        // newest first, the default zone only once at the top
        adapter.updateZones(0, null, 0);
        // Kolkata heads the list as the default and is not repeated from the recent list, leaving
        // Tokyo, then Chicago.
        assertEquals(List.of("Asia/Kolkata", "Asia/Tokyo", "America/Chicago"), rows());
    }

    @Test
    public void queryAndOffsetMatchesAndTheEmptyRow() {
        // Mode 1 matches the query text: the long zone name lists Paris but not London.
        adapter.updateZones(1, "Central European Standard Time", 0);
        assertTrue(rows().contains("Europe/Paris"));
        assertFalse(rows().contains("Europe/London"));
        adapter.updateZones(1, "Paris", 0);
        assertEquals(List.of("Europe/Paris"), rows());
        adapter.updateZones(1, "Atlantis", 0);
        // A query that matches nothing leaves the adapter with no rows.
        assertFalse(adapter.hasItems());

        // -5 h is -18,000,000 ms, which matches New York's raw offset but not Chicago's -6 h.
        adapter.updateZones(3, null, -5 * 3600000);
        assertTrue(rows().contains("America/New_York"));
        assertFalse(rows().contains("America/Chicago"));

        adapter.updateZones(-1, null, 0);
        assertTrue(adapter.hasItems());
        // Mode -1 gives a single disabled row with the empty item layout, and clicking it reports
        // nothing.
        assertFalse(adapter.isEnabled(0));
        View empty = adapter.getView(0, null, list);
        assertNotNull(empty.findViewById(R.id.empty_item));
        list.performItemClick(empty, 0, adapter.getItemId(0));
        assertTrue(clicked.isEmpty());
        // a recycled empty row is not reused for a zone
        adapter.updateZones(1, "Paris", 0);
        // getView must inflate a zone row instead of reusing the view it is handed, so the
        // location reads Paris.
        View row = adapter.getView(0, empty, list);
        assertEquals("Paris", ((TextView) row.findViewById(R.id.location)).getText().toString());
    }
}
