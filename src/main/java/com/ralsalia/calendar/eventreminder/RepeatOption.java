/*
 * Holds a repeat choice as a display label plus an integer code, and maps codes back to labels.
 * Codes 1 to 5 are not repeating, daily, weekly, monthly and yearly, the order the repeat dialog
 * lists them.
 */
package com.ralsalia.calendar.eventreminder;

import android.content.res.Resources;

import com.ralsalia.calendar.R;

public class RepeatOption {
    private String label;
    private int value;

    /**
     * Any code outside 1 to 5, including 0, gets the not-repeating label, so a stored value always
     * yields some label.
     */
    public static String getRepeatLabel(Resources resources,int repetition) {
        String label;
        switch (repetition) {
            case 1:
                label = resources.getString(R.string.not_repeating);
                break;
            case 2:
                label = resources.getString(R.string.every_day);
                break;
            case 3:
                label = resources.getString(R.string.weekly);
                break;
            case 4:
                label = resources.getString(R.string.per_month);
                break;
            case 5:
                label = resources.getString(R.string.per_year);
                break;
            default:
                label = resources.getString(R.string.not_repeating);
        }
        return label;
    }

    public RepeatOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }
}
