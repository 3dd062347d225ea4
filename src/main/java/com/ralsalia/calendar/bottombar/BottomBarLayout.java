/*
 * A LinearLayout subclass that adds only a protected context constructor.
 */
package com.ralsalia.calendar.bottombar;

import android.content.Context;
import android.widget.LinearLayout;

public class BottomBarLayout extends LinearLayout {

    protected BottomBarLayout(Context context) {
        super(context);
    }
}
