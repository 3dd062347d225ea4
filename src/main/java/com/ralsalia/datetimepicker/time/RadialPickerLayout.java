package com.ralsalia.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * The time picker's content, handed to the time listener: the platform's own time picker.
 */
@SuppressWarnings("deprecation") // the API 21 forms of the hour and minute accessors
public class RadialPickerLayout extends FrameLayout {

    private final TimePicker picker;

    public RadialPickerLayout(Context context) {
        super(context);
        picker = new TimePicker(context);
        addView(picker);
    }

    public void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        picker.setIs24HourView(is24HourMode);
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute);
    }

    public int getHours() {
        return picker.getCurrentHour();
    }

    public int getMinutes() {
        return picker.getCurrentMinute();
    }
}
