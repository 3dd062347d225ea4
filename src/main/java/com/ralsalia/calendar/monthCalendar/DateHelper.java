/*
 * Computes weekdays, month lengths and today's date with java.util.Calendar in the time zone that
 * CalendarUtil.getTimeZoneId returns for the stored context, taking and returning 1-based months
 * while Calendar itself counts months from 0. Static helpers compare CalendarDay and Time values
 * by year, month and day of month only, ignoring the time of day.
 */
package com.ralsalia.calendar.monthCalendar;

import android.content.Context;
import android.text.format.Time;

import com.ralsalia.calendar.CalendarUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    private Context context;

    public DateHelper(Context context){
        this.context = context;
    }
    /**
     * Get the day of the week
     */
    public int getDayOfWeek(int year, int month, int day) {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(
                CalendarUtil.getTimeZoneId(context, null)));
        // Calendar months are 0-based, so month 3 becomes 2; hour and minute keep the current
        // time, which does not change the weekday, and the result runs from Calendar.SUNDAY (1) to
        // Calendar.SATURDAY (7).
        cal.set(year, month - 1, day);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    // Return the days of the month
    public int getDaysInMonth(int year, int month) {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(
                CalendarUtil.getTimeZoneId(context, null)));
        // Pinning the date to day 1 lets getActualMaximum return that month's length, for example
        // 29 for a leap-year February.
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DATE);
    }

    // Return today date
    public int[] getToday() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(
                CalendarUtil.getTimeZoneId(context, null)));
        cal.setTime(new Date());

        int year = cal.get(Calendar.YEAR);
        // Adding 1 turns Calendar's 0-based month back into the 1-based form the other methods
        // take.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // The result is ordered {year, month 1-12, day of month}.
        return new int[] {
                year, month, day
        };
    }

    public static boolean isSameDay(CalendarDay calendarDay1, CalendarDay calendarDay2) {
        // Unlike isSameTime there is no null check, so a null argument throws
        // NullPointerException.
        return calendarDay1.year == calendarDay2.year && calendarDay1.month == calendarDay2.month
                && calendarDay1.dayOfMonth == calendarDay2.dayOfMonth;
    }

    public static boolean isSameDayAsTime(CalendarDay calendarDay, Time time) {
        // Time.month is 0-based, so it gets 1 added before it is compared with CalendarDay.month.
        return calendarDay.year == time.year
                && calendarDay.month == time.month + 1
                && calendarDay.dayOfMonth == time.monthDay;
    }

    public static boolean isSameTime(Time time1, Time time2) {
        // If either argument is null the result is false, even when both are null.
        if (null == time1 || null == time2) {
            return false;
        }
        return time1.year == time2.year && time1.month == time2.month
                && time1.monthDay == time2.monthDay;
    }

}
