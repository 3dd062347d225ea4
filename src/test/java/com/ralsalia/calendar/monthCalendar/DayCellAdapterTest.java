/*
 * Drives DayCellAdapter.getView with today's date from DateHelper and with a day two years on that
 * sits in the primary marks, reusing one cell view for three days. Today's cell gets white text on
 * the today background and no dot. The reused cell must return to the plain background, take the
 * color set by the last CalendarDay argument, and show a dot only for the marked day.
 */
package com.ralsalia.calendar.monthCalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsalia.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** The month's day cells. */
@RunWith(RobolectricTestRunner.class)
public class DayCellAdapterTest {

    @Test
    public void todayHighlightedOtherMonthGreyMarkedDayDotted() {
        // the platform clock (android.text.format.Time) set to the real time, as on a device
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout grid = new FrameLayout(app);
        DayCellAdapter adapter = new DayCellAdapter(app);
        // getToday's first three entries go into CalendarDay's first three arguments, and the
        // third is the day number the cell shows.
        int[] today = new DateHelper(app).getToday();
        // two years on: never today
        CalendarDay marked = new CalendarDay(today[0] + 2, 1, 15, 0);
        adapter.setPrimaryMarks(Set.of(marked));
        adapter.setSecondaryMarks(Set.of());
        adapter.mergeMarks();

        View cell = adapter.getView(null, grid, new CalendarDay(today[0], today[1], today[2], 0));
        TextView text = cell.findViewById(R.id.text);
        assertEquals(String.valueOf(today[2]), text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(R.drawable.background_item_today, shadowOf(text.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, cell.findViewById(R.id.event_dot).getVisibility());

        // the same cell view reused for a marked day, then for another month's day
        adapter.getView(cell, grid, new CalendarDay(today[0] + 2, 1, 15, 1));
        assertEquals(app.getColor(R.color.calendar_other_month_date_color), text.getCurrentTextColor());
        assertEquals(R.drawable.background_item, shadowOf(text.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.event_dot).getVisibility());
        // Day 16 with last argument 0 gets the current-month color and no dot, since only day 15
        // is marked.
        adapter.getView(cell, grid, new CalendarDay(today[0] + 2, 1, 16, 0));
        assertEquals(app.getColor(R.color.calendar_current_month_date_color), text.getCurrentTextColor());
        assertEquals(View.GONE, cell.findViewById(R.id.event_dot).getVisibility());
    }
}
