package com.ralsalia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calsario.sdk.Statistics;
import com.ralsadex.mibc.library.TclPusher;
import com.ralsalia.base.util.BaseApplication;
import com.ralsalia.calendar.eventreminder.EditEventReminderActivity;
import com.ralsalia.calendar.helper.CalendarStore;
import com.ralsalia.calendar.permission.PermissionUtil;
import com.ralsalia.calendar.provider.CalendarContract;
import com.ralsalia.calendar.push.PushService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;

import standin.StandInServer;

/** The start, with the main screen's month and view mode; the only test of its class, as the Application runs once a process. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void launcherStartsTheMainScreenAfterTheApplicationSetUpEveryPart() {
        assertTrue(BaseApplication.getInstance() instanceof CalendarStore);
        // All four subdirectories must exist under files/Calendar before any screen has started.
        for (String dir : new String[]{"log", "image", "crash", "cache"}) {
            assertTrue(new File(app.getFilesDir(), "Calendar/" + dir).isDirectory());
        }
        assertSame(app, Statistics.context);
        assertNotNull(TclPusher.getmContext());
        // getNextStartedService returns the earliest recorded service start, so PushService must
        // be the first service the application started.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // a reminder today, and the platform's clock on today as on a device
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Calendar today = Calendar.getInstance();
        ContentValues reminder = new ContentValues();
        reminder.put("eventReminderTitle", "Dentist");
        reminder.put("eventReminderTime", today.getTimeInMillis());
        // A reminder row stamped with the current time goes in through the provider, so today's
        // cell has an event to mark.
        app.getContentResolver().insert(CalendarContract.EventReminderTable.contentUri, reminder);
        // Every permission that PermissionUtil lists is granted before the activity starts.
        shadowOf(app).grantPermissions(PermissionUtil.permissions);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start, resume and visible, so the grid has been
        // built by the time it is read.
        Activity main = Robolectric.buildActivity(AllInOneActivity.class, launch).setup().get();
        ViewGroup grid = main.findViewById(R.id.month_grid);
        // The grid holds whole weeks, so its cell count is a multiple of 7, for example 35 or 42.
        assertEquals(0, grid.getChildCount() % 7);
        View todayCell = null;
        // Today's cell is found by its white text. The loop keeps the last match, and if no cell
        // is white, todayCell stays null and the lines below throw.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.text);
            if (text.getCurrentTextColor() == Color.WHITE) {
                todayCell = grid.getChildAt(i);
            }
        }
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), ((TextView) todayCell.findViewById(R.id.text)).getText().toString());
        // The dot shows because of the reminder inserted for today before the launch.
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.event_dot).getVisibility());

        // the view mode from the action bar
        TextView viewMode = main.findViewById(R.id.view_mode);
        // The screen starts in Month mode.
        assertEquals("Month", viewMode.getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_view_mode);
        // The menu action opens a PopupWindow, and getLatestPopupWindow returns the one shown most
        // recently.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tab_week).performClick();
        assertEquals("Week", viewMode.getText().toString());
        // Picking a tab changes the label and also dismisses the popup.
        assertFalse(popup.isShowing());

        shadowOf(main).clickMenuItem(R.id.action_new_reminder);
        // The new-reminder action starts EditEventReminderActivity.
        assertEquals(EditEventReminderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
