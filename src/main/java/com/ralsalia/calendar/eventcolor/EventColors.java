/*
 * Maps a category key from 1 to 7 to a colour value, a category icon drawable and an event colour
 * drawable, with one switch for each kind. All three switches use the same seven keys. Any other
 * key, including 0 or a negative one, gets the result for key 1.
 */
package com.ralsalia.calendar.eventcolor;

import com.ralsalia.calendar.R;

public class EventColors {
    /**
     * Not final, so it can be reassigned at runtime. ColorPickerAdapter uses it as its starting
     * selection.
     */
    public static int DEFAULT_CATEGORY_ID = 1;

    public static int getCategoryColor(int categoryId) {
        switch (categoryId) {
            case 1:
                // Each value fits in 24 bits, so the top byte is zero.
                return 0xff8c75;
            case 2:
                return 0xffc06b;
            case 3:
                return 0x88bd8c;
            case 4:
                return 0x9eee81;
            case 5:
                return 0xb39772;
            case 6:
                return 0xdd9deb;
            case 7:
                return 0x767676;
        }
        return 0xff8c75;
    }

    /**
     * The adapters pass an item's colour value here, so colour values from 1 to 7 pick distinct
     * icons.
     */
    public static int getCategoryIconRes(int categoryId) {
        switch (categoryId) {
            case 1:
                return R.drawable.category_red;
            case 2:
                return R.drawable.category_orange;
            case 3:
                return R.drawable.category_olive;
            case 4:
                return R.drawable.category_green;
            case 5:
                return R.drawable.category_brown;
            case 6:
                return R.drawable.category_purple;
            case 7:
                return R.drawable.category_black;
        }
        return R.drawable.category_red;
    }

    /**
     * Uses the same keys and fallback as above, returning the event_color drawables instead of the
     * category icons.
     */
    public static int getEventColorRes(int categoryId) {
        switch (categoryId) {
            case 1:
                return R.drawable.event_color_red;
            case 2:
                return R.drawable.event_color_orange;
            case 3:
                return R.drawable.event_color_olive;
            case 4:
                return R.drawable.event_color_green;
            case 5:
                return R.drawable.event_color_brown;
            case 6:
                return R.drawable.event_color_purple;
            case 7:
                return R.drawable.event_color_black;
        }
        return R.drawable.event_color_red;
    }
}
