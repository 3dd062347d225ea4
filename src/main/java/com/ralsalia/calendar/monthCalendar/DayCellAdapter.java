/*
 * Builds the cell view for one CalendarDay in a month grid. It shows the day number, a highlighted
 * background for today, a dimmed colour for days from a neighbouring month, and a dot for marked
 * days. Callers fill two mark sets with setPrimaryMarks and setSecondaryMarks and must then call
 * mergeMarks, which copies their union into allMarkedDays; getView reads only that merged set, so
 * no dot appears before the first merge. The selected day is only stored here and is not read by
 * getView.
 */
package com.ralsalia.calendar.monthCalendar;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalia.calendar.CalendarUtil;
import com.ralsalia.calendar.R;

import java.util.HashSet;
import java.util.Set;

public class DayCellAdapter implements DayViewProvider {

    private CalendarDay selectedDay;

    private Context context;
    /**
     * This stays null until mergeMarks first runs, and getView treats null the same as empty.
     */
    private Set<CalendarDay> allMarkedDays;
    private Set<CalendarDay> primaryMarks = new HashSet<CalendarDay>();
    private Set<CalendarDay> secondaryMarks = new HashSet<CalendarDay>();

    /**
     * One Time object is reused and refreshed on every getView, so a grid redrawn after midnight
     * highlights the new day.
     */
    private Time today;

    public DayCellAdapter(Context context){
        this.context = context;
        today = new Time(CalendarUtil.getTimeZoneId(context, null));
        today.setToNow();
    }

    @Override
    public View getView(View convertView, ViewGroup parent, CalendarDay calendarDay) {
        if (convertView == null) {
            // Only newly inflated cells get the fixed 40 x 43 dp size, and recycled cells keep
            // theirs.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar, null);
            convertView.setLayoutParams(new ViewGroup.LayoutParams(
                    CalendarUtil.dpToPx(context, 40.0F),
                    CalendarUtil.dpToPx(context, 43.0F)));
        }
        TextView dayInfoTextView = (TextView) convertView.findViewById(R.id.text);
        View markView = convertView.findViewById(R.id.event_dot);

        dayInfoTextView.setText(String.valueOf(calendarDay.dayOfMonth));

        // The time is refreshed here and not only in the constructor, because the adapter can live
        // across a date change.
        today.setToNow();
        if (DateHelper.isSameDayAsTime(calendarDay, today)) {
                dayInfoTextView.setBackgroundResource(R.drawable.background_item_today);
                dayInfoTextView.setTextColor(Color.WHITE);
        } else {
                dayInfoTextView.setBackgroundResource(R.drawable.background_item);
                // A nonzero monthOffset marks a day from the previous or next month that fills the
                // grid.
                if (0 != calendarDay.monthOffset) {
                        dayInfoTextView.setTextColor(context.getResources()
                            .getColor(R.color.calendar_other_month_date_color));
                } else {
                        dayInfoTextView.setTextColor(context.getResources()
                            .getColor(R.color.calendar_current_month_date_color));
                }
        }

        // The dot's visibility is set on every path because a recycled convertView may still show
        // the previous day's dot.
        if (null == allMarkedDays || allMarkedDays.size() == 0) {
            markView.setVisibility(View.GONE);
        } else {
            // This is a linear scan: each miss sets GONE and a match sets VISIBLE and stops, so
            // the final state shows whether any marked day matched.
            for (CalendarDay markedDay : allMarkedDays) {
                if (DateHelper.isSameDay(markedDay, calendarDay)) {
                    markView.setVisibility(View.VISIBLE);
                    break;
                } else {
                    markView.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }


    /**
     * The marks are copied into this adapter's own set, so later changes to the caller's set are
     * not seen; a null argument throws from addAll.
     */
    public void setPrimaryMarks(Set<CalendarDay> marks){
        if(primaryMarks == null){
            primaryMarks = new HashSet<CalendarDay>();
        }
        primaryMarks.clear();
        primaryMarks.addAll(marks);
    }

    public void setSecondaryMarks(Set<CalendarDay> marks){
        if(secondaryMarks == null){
            secondaryMarks = new HashSet<CalendarDay>();
        }
        secondaryMarks.clear();
        secondaryMarks.addAll(marks);
    }

    /**
     * The union is rebuilt from scratch, so a day removed from both sets loses its dot on the next
     * getView.
     */
    public void mergeMarks(){
        if(allMarkedDays == null){
            allMarkedDays = new HashSet<CalendarDay>();
        }else{
            allMarkedDays.clear();
        }
        allMarkedDays.addAll(primaryMarks);
        allMarkedDays.addAll(secondaryMarks);
    }

    public void setSelectedDay(CalendarDay day)
    {
        selectedDay = day;
    }

    public CalendarDay getSelectedDay()
    {
        return selectedDay;
    }
}
