/*
 * Tests the bottom bar's tab container on a bare activity with three tabs: the first has an icon
 * and a label, the second a label only, and the third an icon and a content description. Clicks
 * move the single selection and the label colours. With collapse allowed, measuring too narrow
 * swaps the tab row for a Spinner, and measuring wide enough brings the same row back; a selection
 * made in either form carries over. A long press toasts the description of an icon-only tab. setUp
 * builds a fresh activity and bar for each test.
 */
package com.ralsalia.calendar.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsalia.calendar.R;
import com.ralsalia.calendar.bottombar.BottomBar.BottomBarTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTabContainerTest {

    private Activity activity;
    private BottomBarTabContainer bar;
    /**
     * row is the bar's first child after setUp, the view holding the tab views, kept so later
     * tests can check that the same instance returns after a collapse.
     */
    private ViewGroup row;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bar = new BottomBarTabContainer(activity);
        bar.setContentHeight(100);
        bar.addTab(new BottomBarTab().setIcon(new ColorDrawable(0xFF1565C0)).setLabel("Day"));
        bar.addTab(new BottomBarTab().setLabel("Month").setContentDescription("Month view"));
        bar.addTab(new BottomBarTab().setIcon(new ColorDrawable(0xFF616161)).setContentDescription("Settings"));
        activity.setContentView(bar);
        row = (ViewGroup) bar.getChildAt(0);
    }

    /**
     * Returns the first TextView child of a tab view, or null for a tab with no label, such as the
     * third tab.
     */
    private static TextView label(View tab) {
        ViewGroup group = (ViewGroup) tab;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                return (TextView) group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void clickSelectsAndRecolours() {
        int selected = activity.getColor(R.color.bottom_bar_sel_color);
        int unselected = activity.getColor(R.color.bottom_bar_unselect_color);
        // Clicking tab 0 and then tab 1 leaves only tab 1 selected, so selection is exclusive.
        row.getChildAt(0).performClick();
        row.getChildAt(1).performClick();
        assertFalse(row.getChildAt(0).isSelected());
        assertTrue(row.getChildAt(1).isSelected());
        assertFalse(row.getChildAt(2).isSelected());
        assertEquals(unselected, label(row.getChildAt(0)).getCurrentTextColor());
        assertEquals(selected, label(row.getChildAt(1)).getCurrentTextColor());
        // The icon-only tab has no TextView, so it has no label colour to check.
        assertNull(label(row.getChildAt(2)));
    }

    @Test
    public void tooNarrowSwitchesToSpinnerAndBack() {
        bar.setAllowCollapse(true);
        row.getChildAt(2).performClick();
        // A width of at most 1 pixel cannot fit three tabs, so with collapse allowed the measure
        // puts a Spinner in child slot 0.
        bar.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        Spinner spinner = (Spinner) bar.getChildAt(0);
        assertEquals(3, spinner.getAdapter().getCount());
        // The spinner opens on the tab that was selected before the collapse, index 2.
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        // 100000 pixels fits every tab, so the original row comes back, and the spinner's choice
        // of index 1 is now the selected tab.
        bar.measure(MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        assertSame(row, bar.getChildAt(0));
        assertTrue(row.getChildAt(1).isSelected());
    }

    @Test
    public void pickingASpinnerEntrySelectsItsTab() {
        bar.setAllowCollapse(true);
        bar.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        ((Spinner) bar.getChildAt(0)).setSelection(1);
        assertTrue(row.getChildAt(1).isSelected());
    }

    @Test
    public void tabSelectedWhileTheSpinnerShowsStaysSelectedWhenTheRowReturns() {
        bar.setAllowCollapse(true);
        bar.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        // A selection set while the spinner shows is kept and applied to the row when it returns.
        bar.setTabSelected(2);
        bar.measure(MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        assertTrue(row.getChildAt(2).isSelected());
    }

    @Test
    public void longPressShowsTheHintOfAnIconOnlyTab() {
        // performLongClick returns true when the tab handles the press. The icon-only tab handles
        // it by toasting its content description.
        assertTrue(row.getChildAt(2).performLongClick());
        assertEquals("Settings", ShadowToast.getTextOfLatestToast().toString());
        // a tab with a label has no hint
        assertFalse(row.getChildAt(1).performLongClick());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
