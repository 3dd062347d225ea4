/*
 * Wraps the platform date picker dialog in a fragment. newInstance stores the start date in the
 * arguments, and the optional setters add first-day and year-range keys to the same bundle.
 * onCreateDialog reads these keys back each time the dialog is built. The picked date reaches the
 * callback unchanged, month still 0-based.
 */
package com.ralsalia.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog fragment on the platform's own date picker. The date and settings live in
 * the arguments, so a recreated fragment keeps them; the listener must be set again.
 */
public class DatePickerDialog extends DialogFragment {

    /**
     * This field is not in the arguments, so it is null after the fragment is recreated until
     * setOnDateSetListener is called again. Until then a picked date reaches no one.
     */
    private OnDateSetListener callback;

    public interface OnDateSetListener {
        /**
         * @param monthOfYear 0-based, as in Calendar
         */
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        dialog.setArguments(args);
        dialog.callback = callback;
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        callback = listener;
    }

    /**
     * @param firstDayOfWeek Calendar.SUNDAY ... Calendar.SATURDAY
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        // Needs the bundle made by newInstance and must be called before the dialog is built to
        // take effect.
        getArguments().putInt("first_day", firstDayOfWeek);
    }

    public void setYearRange(int startYear, int endYear) {
        // onCreateDialog reads both bounds only when start_year is present, so this is the one way
        // to set them.
        getArguments().putInt("start_year", startYear);
        getArguments().putInt("end_year", endYear);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        if (callback != null) {
                            callback.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
                        }
                    }
                }, args.getInt("year"), args.getInt("month"), args.getInt("day"));
        DatePicker picker = dialog.getDatePicker();
        if (args.containsKey("first_day")) {
            picker.setFirstDayOfWeek(args.getInt("first_day"));
        }
        if (args.containsKey("start_year")) {
            Calendar range = Calendar.getInstance();
            // clear drops the time of day and every other field, so each bound falls at midnight
            // in the default zone; for example, start year 2000 gives January 1, 00:00.
            range.clear();
            range.set(args.getInt("start_year"), Calendar.JANUARY, 1);
            picker.setMinDate(range.getTimeInMillis());
            // Reuses the cleared calendar; set replaces year, month and day, so nothing from the
            // minimum carries over.
            range.set(args.getInt("end_year"), Calendar.DECEMBER, 31);
            picker.setMaxDate(range.getTimeInMillis());
        }
        return dialog;
    }
}
