package com.ralsalia.calendar.monthCalendar;

/**
 * One cell of the month grid. month is 1-based; monthOffset is -1, 0 or 1 for a day of the month
 * before, the month shown or the month after. Equal days (year, month, day) are one set element.
 */
public class CalendarDay {

    public int year;
    public int month;
    public int dayOfMonth;
    public int monthOffset;

    public CalendarDay(int year, int month, int dayOfMonth, int monthOffset) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.monthOffset = monthOffset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && DateHelper.isSameDay(this, (CalendarDay) o);
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + dayOfMonth;
    }
}
