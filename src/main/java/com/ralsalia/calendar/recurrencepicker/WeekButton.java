package com.ralsalia.calendar.recurrencepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A week-day toggle. LinearLayoutWithMaxWidth suggests one seventh of its width before measuring,
 * and every button takes that width; with no suggestion yet a button keeps its own width.
 */
public class WeekButton extends ToggleButton {

    private static int suggestedWidth;

    public WeekButton(Context context) {
        super(context);
    }

    public WeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setSuggestedWidth(int width) {
        suggestedWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (suggestedWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(suggestedWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
