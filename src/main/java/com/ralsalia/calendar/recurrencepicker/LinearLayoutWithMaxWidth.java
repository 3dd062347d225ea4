/*
 * Splits the width offered by the parent evenly among seven week buttons before the layout
 * measures its children.
 */
package com.ralsalia.calendar.recurrencepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Suggests to the week buttons an equal share of the measured width, one seventh each.
 */
public class LinearLayoutWithMaxWidth extends LinearLayout {

  public LinearLayoutWithMaxWidth(Context context) {
    super(context);
  }

  public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // Integer division truncates: a width of 1000 gives 142 per button and leaves 6 unassigned.
    // The value is set before super.onMeasure measures the children.
    WeekButton.setSuggestedWidth(width / 7);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
