/*
 * Shows a RadialPickerLayout in an AlertDialog with cancel and OK buttons, and only OK reports the
 * picked time to the listener. newInstance writes the 24-hour flag, then updateTime writes the
 * hour and minute, so onCreateDialog finds all three keys in the arguments.
 */
package com.ralsalia.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A time picker dialog fragment around a RadialPickerLayout. The time lives in the arguments, so a
 * recreated fragment keeps it.
 */
public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener callback;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_24_hour", is24HourMode);
        dialog.setArguments(args);
        // Must come after setArguments, because updateTime writes into that bundle.
        dialog.updateTime(hourOfDay, minute);
        dialog.callback = callback;
        return dialog;
    }

    /**
     * The time shown the next time the dialog is shown.
     */
    public void updateTime(int hourOfDay, int minute) {
        // Only the bundle changes; a dialog that is already built keeps showing its old time.
        getArguments().putInt("hour", hourOfDay);
        getArguments().putInt("minute", minute);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final RadialPickerLayout layout = new RadialPickerLayout(getActivity());
        layout.setTime(args.getInt("hour"), args.getInt("minute"), args.getBoolean("is_24_hour"));
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // The hour and minute are read from the layout at click time, not from
                            // the arguments, so they are what the user chose.
                            callback.onTimeSet(layout, layout.getHours(), layout.getMinutes());
                        }
                    }
                })
                .create();
    }
}
