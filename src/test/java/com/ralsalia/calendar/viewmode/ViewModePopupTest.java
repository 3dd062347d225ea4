/*
 * Shows the view-mode popup over an activity and inspects its private PopupWindow's content. All
 * four tab labels start in the unselected colour. A click on the week tab reports index 2, records
 * it as the selected tab, closes the popup and colours only that label as selected. A second click
 * on the tab already selected closes the popup without reporting again.
 */
package com.ralsalia.calendar.viewmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsalia.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewModePopupTest {

    @Test
    public void chosenTabIsHighlightedAndReportedCurrentTabOnlyCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        List<Integer> reported = new ArrayList<>();
        ViewModePopup popup = new ViewModePopup();
        // The listener collects each reported index, so the list also shows how many reports were
        // made.
        popup.setListener(reported::add);
        popup.initialize(activity);
        popup.show(anchor);
        assertTrue(popup.isShowing());

        // The popup's content view is reachable only through its private field.
        Field field = ViewModePopup.class.getDeclaredField("popup");
        field.setAccessible(true);
        View content = ((PopupWindow) field.get(popup)).getContentView();
        int selected = activity.getColor(R.color.bottom_bar_sel_color);
        int unselected = activity.getColor(R.color.bottom_bar_unselect_color);
        // Listed in the order of the indices the popup reports; week sits at 2, the index the
        // click below must report.
        int[] tabs = {R.id.tab_year, R.id.tab_month, R.id.tab_week, R.id.tab_agenda};
        for (int id : tabs) {
            assertEquals(unselected, ((TextView) content.findViewById(id)).getCurrentTextColor());
        }

        content.findViewById(R.id.tab_week).performClick();
        assertEquals(List.of(2), reported);
        assertEquals(2, popup.getSelectedTab());
        // Picking a different tab both reports it and dismisses the popup.
        assertFalse(popup.isShowing());
        for (int i = 0; i < tabs.length; i++) {
            int color = ((TextView) content.findViewById(tabs[i])).getCurrentTextColor();
            assertEquals(i == 2 ? selected : unselected, color);
        }

        // the current tab again: the popup closes, nothing is reported
        popup.show(anchor);
        content.findViewById(R.id.tab_week).performClick();
        // Still one entry, so the repeated click reported nothing.
        assertEquals(List.of(2), reported);
        assertFalse(popup.isShowing());
    }
}
