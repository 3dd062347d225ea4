package com.ralsalia.calendar.eventlist;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A card of the main screen's list: a vertical layout that loads its content when asked and
 * releases what it holds when the screen goes.
 */
public abstract class EventListCardView extends LinearLayout {

    public EventListCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public abstract void loadContent();

    public abstract void release();
}
