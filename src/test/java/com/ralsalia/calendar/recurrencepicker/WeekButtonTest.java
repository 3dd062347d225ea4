/*
 * Checks that seven WeekButtons, each with the long text "Wednesday", split an exact 700-pixel row
 * evenly: 700 / 7 gives 100 pixels each, whatever width the text alone would need.
 */
package com.ralsalia.calendar.recurrencepicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeekButtonTest {

    @Test
    public void eachOfSevenButtonsIsMeasuredAtASeventh() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayoutWithMaxWidth row = new LinearLayoutWithMaxWidth(activity);
        for (int i = 0; i < 7; i++) {
            WeekButton button = new WeekButton(activity);
            button.setText("Wednesday");
            row.addView(button);
        }
        // The height is left unspecified, so only the exact width constrains the measurement.
        row.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        for (int i = 0; i < 7; i++) {
            assertEquals(100, row.getChildAt(i).getMeasuredWidth());
        }
        // The row itself keeps the full 700 pixels.
        assertEquals(700, row.getMeasuredWidth());
    }
}
