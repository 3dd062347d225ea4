package com.ralsalia.calendar.bottombar;

import android.widget.LinearLayout;

/**
 * The protected constructor allows creation only from subclasses or this package.
 */
public class BottomBarLayout extends LinearLayout {

    protected BottomBarLayout() {
        super(null);
    }
}
