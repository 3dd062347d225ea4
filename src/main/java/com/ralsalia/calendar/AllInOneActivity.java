/*
 * Runs the main calendar screen from its lifecycle. Creation wires the view-mode popup, applies
 * the stored upgrade state and may add the constellation card. Each resume rebuilds the month grid
 * from scratch, marks it with that month's reminders and runs the upgrade handling. Both steps
 * depend on the hasPermission flag from PermissionCheckActivity, so without permission only the
 * bare layout is shown. showMonth lays out whole weeks, and reminderDays queries the reminder
 * table for the month's time range.
 */
package com.ralsalia.calendar;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalia.calendar.constellat.ConstellAvailability;
import com.ralsalia.calendar.constellat.ConstellView;
import com.ralsalia.calendar.eventreminder.EditEventReminderActivity;
import com.ralsalia.calendar.helper.UpgradeUtil;
import com.ralsalia.calendar.monthCalendar.CalendarDay;
import com.ralsalia.calendar.monthCalendar.DateHelper;
import com.ralsalia.calendar.monthCalendar.DayCellAdapter;
import com.ralsalia.calendar.permission.PermissionCheckActivity;
import com.ralsalia.calendar.provider.CalendarContract;
import com.ralsalia.calendar.viewmode.ViewModePopup;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * The main screen: this month's days with the days that have reminders marked, the view mode
 * chosen from the action bar, the calendar's cards (among them the constellation card when it is
 * available) and an action to add a reminder. Each return to it runs the upgrade check.
 */
public class AllInOneActivity extends PermissionCheckActivity {

    /**
     * Indexed directly by the popup's tab id, so tab ids must run 0 to 3 in this order; 1 is the
     * month view.
     */
    private static final int[] VIEW_MODES = {R.string.view_mode_year, R.string.view_mode_month,
            R.string.view_mode_week, R.string.view_mode_agenda};

    private ConstellView constellView;
    private final ViewModePopup viewModePopup = new ViewModePopup();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_in_one);
        // Returning here leaves constellView null, so the null checks in onResume and onDestroy
        // skip the card.
        if (!hasPermission) {
            return;
        }
        final TextView viewMode = (TextView) findView(R.id.view_mode);
        viewModePopup.initialize(this);
        viewModePopup.setListener(new ViewModePopup.OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                viewMode.setText(VIEW_MODES[tabId]);
            }
        });
        // Starts on the month view; the label is also set directly instead of relying on the
        // listener for the first text.
        viewModePopup.selectTab(1);
        viewMode.setText(VIEW_MODES[1]);
        UpgradeUtil.applyUpgradeState();
        if (ConstellAvailability.isAvailable(this)) {
            constellView = new ConstellView(this);
            ((ViewGroup) findView(R.id.cards)).addView(constellView);
            constellView.loadContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The month grid and the upgrade handling need the permission. The card refresh is guarded
        // only by its null check, and the card exists only if creation passed the permission
        // check.
        if (hasPermission) {
            showMonth();
            UpgradeUtil.handleUpgrade();
        }
        if (constellView != null) {
            constellView.refresh(false);
        }
    }

    /**
     * Fills whole weeks: the month's days, and before and after them the days of the weeks they
     * share with the months around.
     */
    private void showMonth() {
        // getToday gives a 1-based month at index 1, as the month == 1 rollover below and the
        // month - 1 in reminderDays assume.
        DateHelper dates = new DateHelper(this);
        int[] today = dates.getToday();
        int year = today[0];
        int month = today[1];
        DayCellAdapter cells = new DayCellAdapter(this);
        cells.setPrimaryMarks(reminderDays(year, month));
        cells.mergeMarks();

        // lead is the number of previous-month cells before day 1. With Calendar's numbering, day
        // 1 on a Wednesday (4) and weeks starting Sunday (1) give (4-1+7)%7 = 3. The +7 keeps the
        // result non-negative: a Sunday (1) with Monday-start weeks (2) gives 6. getDayOfWeek must
        // use the same numbering as Calendar.
        int lead = (dates.getDayOfWeek(year, month, 1) - CalendarUtil.getFirstDayOfWeek(this) + 7) % 7;
        int days = dates.getDaysInMonth(year, month);
        int prevYear = month == 1 ? year - 1 : year;
        int prevMonth = month == 1 ? 12 : month - 1;
        int prevDays = dates.getDaysInMonth(prevYear, prevMonth);
        ViewGroup grid = (ViewGroup) findView(R.id.month_grid);
        grid.removeAllViews();
        // Rounds the cell count up to whole weeks: lead 3 plus 31 days is 34 cells, so (34+6)/7*7
        // = 35.
        for (int i = 0; i < (lead + days + 6) / 7 * 7; i++) {
            CalendarDay day;
            if (i < lead) {
                // These are the previous month's last days: lead 3 and a 30-day previous month
                // give days 28, 29 and 30. The last argument is -1, 0 or 1 for the previous, this
                // and the next month.
                day = new CalendarDay(prevYear, prevMonth, prevDays - lead + 1 + i, -1);
            } else if (i < lead + days) {
                day = new CalendarDay(year, month, i - lead + 1, 0);
            } else {
                // December rolls over to January of the next year; next-month days count up from 1
                // after this month's last cell.
                day = new CalendarDay(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1, i - lead - days + 1, 1);
            }
            // No view is passed for reuse, because removeAllViews above cleared the grid.
            grid.addView(cells.getView(null, grid, day));
        }
    }

    private Set<CalendarDay> reminderDays(int year, int month) {
        // The month bounds are taken in the calendar's home time zone, so reminders fall on that
        // zone's days, not the device's.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtil.getTimeZoneId(this, null)));
        calendar.clear();
        // clear() zeroes the time fields, so start is midnight on the 1st; Calendar months are
        // 0-based, hence month - 1.
        calendar.set(year, month - 1, 1);
        long start = calendar.getTimeInMillis();
        // The end is midnight on the next month's 1st and is excluded by the query's < bound.
        calendar.add(Calendar.MONTH, 1);
        Set<CalendarDay> marked = new HashSet<>();
        // A null cursor is tolerated: the loop checks for it, and try-with-resources skips closing
        // a null resource.
        try (Cursor cursor = getContentResolver().query(CalendarContract.EventReminderTable.contentUri,
                new String[]{"eventReminderTime"}, "eventReminderTime >= ? AND eventReminderTime < ?",
                new String[]{String.valueOf(start), String.valueOf(calendar.getTimeInMillis())}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The calendar is reused to turn each timestamp into its day in the same zone;
                // several reminders on one day add equal CalendarDay values to the set.
                calendar.setTimeInMillis(cursor.getLong(0));
                marked.add(new CalendarDay(year, month, calendar.get(Calendar.DAY_OF_MONTH), 0));
            }
        }
        return marked;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_in_one, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_reminder) {
            startActivity(new Intent(this, EditEventReminderActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_view_mode) {
            // The popup is anchored to the view-mode label.
            viewModePopup.show(findView(R.id.view_mode));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The popup is hidden, and the card is released if one was added, before the activity is
        // torn down.
        viewModePopup.hide();
        if (constellView != null) {
            constellView.release();
        }
        super.onDestroy();
    }
}
