package com.ralsalia.calendar.monthCalendar;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes or rebinds the view of one day cell of the month grid.
 */
public interface DayViewProvider {
    View getView(View convertView, ViewGroup parent, CalendarDay calendarDay);
}
