/*
 * Robolectric tests that drive the reminder editor, the info screen and the reminder service
 * through their views, menus and dialogs, then check the results in two places: the reminder
 * table, read through the content resolver, and the scheduled alarms, read from the shadow alarm
 * manager. The helpers fall into two groups. User steps click Done, pick a date and time through
 * dialog fragments, tap list rows and open screens from captured intents. Data steps insert rows
 * with their alarms, build a four-row series and read back titles, times and alarm triggers. Rows
 * of a series point at their first row through eventReminderInstanceId, and the first row holds 0.
 * Started services only run when runServices drains them, so tests that save repeats or delete in
 * a series call it before reading the table.
 */
package com.ralsalia.calendar.eventreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralsalia.calendar.R;
import com.ralsalia.calendar.helper.ActivityTracker;
import com.ralsalia.calendar.permission.PermissionUtil;
import com.ralsalia.calendar.provider.CalendarContract.EventReminderTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A reminder made, shown, edited, deleted, and opened by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    /**
     * Replaced in setUp before each test; every helper resolves content and shadows through it.
     */
    private Application app;
    /**
     * Shadow of the app's alarm manager; alarmAt and the alarm-count checks read its scheduled
     * list, where each entry holds the pending intent a reminder set.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so every screen starts with the app's permission
        // list already held.
        shadowOf(app).grantPermissions(PermissionUtil.permissions);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void newReminderRefusesBlankAndPastThenSavesWithAlarm() {
        // An empty intent makes the editor start a new reminder, and setup() takes it through
        // create, start and resume.
        ActivityController<EditEventReminderActivity> controller =
                Robolectric.buildActivity(EditEventReminderActivity.class, new Intent()).setup();
        EditEventReminderActivity editor = controller.get();
        assertSame(editor, ActivityTracker.getCurrentActivity());
        // The first Done, with an empty title, is refused with the remind_name toast. The second
        // has a title but keeps the screen's initial date and time, and is refused as out of date,
        // so that initial time must not count as future.
        clickDone(editor);
        assertEquals(app.getString(R.string.remind_name), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText("Dentist");
        clickDone(editor);
        assertEquals(app.getString(R.string.out_of_date), ShadowToast.getTextOfLatestToast());

        // Two days ahead is in the future whatever the current hour, so this save passes the date
        // check.
        long when = pickDateAndTime(controller, at(2, 9, 45));
        clickDone(editor);

        assertEquals(app.getString(R.string.reminder_created), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // rows(null) lists every row in _id order; no other row was inserted in this test, so
        // index 0 is the saved reminder.
        long id = rows(null).get(0);
        assertEquals("Dentist", title(id));
        // The trigger equals the picked millis exactly because at() zeroes the seconds and
        // milliseconds, which the pickers cannot set.
        assertEquals(when, alarmAt(id));
        assertEquals(1, alarms.getScheduledAlarms().size());
        controller.destroy();
        // Destroying the editor must make the tracker stop reporting it as current.
        assertFalse(ActivityTracker.getCurrentActivity() == editor);
    }

    @Test
    public void everyDayReminderInsertsSeriesWithAlarms() {
        ActivityController<EditEventReminderActivity> controller =
                Robolectric.buildActivity(EditEventReminderActivity.class, new Intent()).setup();
        EditEventReminderActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText("Pills");
        pickDateAndTime(controller, at(1, 8, 0));
        editor.findViewById(R.id.repeat_rule).performClick();
        // Row 1 of the repeat dialog must put every_day on the repeat field.
        pick(ShadowDialog.getLatestDialog(), 1);
        assertEquals(app.getString(R.string.every_day), ((TextView) editor.findViewById(R.id.repeat_rule)).getText());
        clickDone(editor);
        // The repeats are only checked after the started services have run.
        runServices();

        // The first row is the one with instance id 0, and each repeat carries that row's id,
        // which is how the series is selected.
        long first = rows("eventReminderInstanceId = 0").get(0);
        List<Long> series = rows("eventReminderInstanceId = " + first);
        // A daily series must cover at least a year of repeats.
        assertTrue(series.size() >= 365);
        assertEquals("Pills", title(series.get(0)));
        // The first repeat lands one day after the picked start: day 1 at 08:00 gives day 2 at
        // 08:00.
        assertEquals(at(2, 8, 0), alarmAt(series.get(0)));
        // One alarm for each repeat plus the first row's own alarm.
        assertEquals(series.size() + 1, alarms.getScheduledAlarms().size());
        assertEquals(app.getString(R.string.reminder_created), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void weeklyReminderFromTheYearsLastDaysGoesOnWeekByWeek() {
        // the next 31 December at 10:00 that the locale counts in the following year's week 1
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR), Calendar.DECEMBER, 31, 10, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Each later year is tried until its 31 December falls in week 1 and is not yet past;
        // adding a YEAR keeps the day, hour and minute set above.
        while (day.get(Calendar.WEEK_OF_YEAR) != 1 || day.getTimeInMillis() < System.currentTimeMillis()) {
            day.add(Calendar.YEAR, 1);
        }
        ActivityController<EditEventReminderActivity> controller =
                Robolectric.buildActivity(EditEventReminderActivity.class, new Intent()).setup();
        EditEventReminderActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText("Team call");
        pickDateAndTime(controller, day.getTimeInMillis());
        editor.findViewById(R.id.repeat_rule).performClick();
        // Row 2 of the repeat dialog, which the test name calls weekly.
        pick(ShadowDialog.getLatestDialog(), 2);
        clickDone(editor);
        runServices();

        long first = rows("eventReminderInstanceId = 0").get(0);
        List<Long> series = rows("eventReminderInstanceId = " + first);
        // 52 repeats must follow the start even though week numbering restarts at the year's turn.
        assertEquals(52, series.size());
        for (long id : series) {
            // Adding one WEEK_OF_YEAR moves day on by seven days, which gives the expected time
            // and trigger of each repeat in id order.
            day.add(Calendar.WEEK_OF_YEAR, 1);
            assertEquals(day.getTimeInMillis(), time(id));
            assertEquals(day.getTimeInMillis(), alarmAt(id));
        }
    }

    @Test
    public void infoShowsReminderOrError() {
        long time = at(3, 10, 30);
        // Repeat value 3 is what the info screen must show as weekly.
        long id = insert("Call mum", time, 3, 0);
        Activity info = showInfo(id);
        assertEquals("Call mum", ((EditText) info.findViewById(R.id.et_event_reminder)).getText().toString());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Only the year, hour and minute are checked, so the test holds for any date or time
        // format that contains them.
        assertTrue(text(info, R.id.remind_date).contains(String.valueOf(c.get(Calendar.YEAR))));
        assertTrue(text(info, R.id.remind_time).contains("10:30"));
        assertEquals(app.getString(R.string.weekly), text(info, R.id.repeat_rule));
        assertEquals(View.GONE, info.findViewById(R.id.info_error_msg).getVisibility());

        // id + 100 names no row, because only one row was inserted, so the info screen shows its
        // error message instead.
        assertEquals(View.VISIBLE, showInfo(id + 100).findViewById(R.id.info_error_msg).getVisibility());
    }

    @Test
    public void editSingleReminderMovesItsAlarm() {
        long id = insert("Gym", at(1, 7, 0), 1, 0);
        // -1 skips the scope list: the row has repeat 1 and instance id 0, and the edit item must
        // start the editor directly.
        ActivityController<EditEventReminderActivity> controller = openEditor(showInfo(id), -1);
        EditEventReminderActivity editor = controller.get();
        assertEquals("Gym", ((EditText) editor.findViewById(R.id.et_event_reminder)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText("Swim");
        long moved = pickDateAndTime(controller, at(2, 19, 15));
        clickDone(editor);

        assertEquals("Swim", title(id));
        assertEquals(moved, time(id));
        assertEquals(moved, alarmAt(id));
        // Still one alarm: the old trigger is replaced rather than joined by a second, and its
        // intent carries the new title under title_reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Swim", shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("title_reminder"));
        // Saving an existing row reports reminder_saved, not reminder_created.
        assertEquals(app.getString(R.string.reminder_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editReminderStoredWithoutTitle() {
        // The row is stored with a null title; the editor must still open it and write the new
        // title on Done.
        long id = insert(null, at(1, 7, 0), 1, 0);
        EditEventReminderActivity editor = openEditor(showInfo(id), -1).get();
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText("Gym");
        clickDone(editor);
        assertEquals("Gym", title(id));
    }

    @Test
    public void editSeriesChangesTheRowsOfEachScope() {
        // Four rows on days 1 to 4 at noon; s[0] is the first row and s[1] to s[3] point at it.
        long[] s = series("Run");
        // only this (first option), on the third row
        renameInSeries(s[2], 0, "A");
        assertEquals("Run,Run,A,Run", titles(s));
        // this and the future (second option), on the second row
        renameInSeries(s[1], 1, "B");
        assertEquals("Run,B,B,B", titles(s));
        // all (last option), on the first row, which offers two options only
        renameInSeries(s[0], 1, "C");
        assertEquals("C,C,C,C", titles(s));
    }

    @Test
    public void editThisAndFutureFromTheSeriesFirstRow() {
        long[] s = series("Run");
        // an editor intent without an instance id
        Intent edit = new Intent(app, EditEventReminderActivity.class).putExtra("id_reminder", (int) s[0])
                .putExtra("title_reminder", "Run").putExtra("beginTime_reminder", time(s[0]))
                .putExtra("repeat_reminder", 2).putExtra("edit_option_reminder", 2);
        EditEventReminderActivity editor = Robolectric.buildActivity(EditEventReminderActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText("D");
        clickDone(editor);
        assertTrue(editor.isFinishing());
        // Starting from the first row, this-and-future covers every row of the series.
        assertEquals("D,D,D,D", titles(s));
    }

    @Test
    public void deleteSingleAfterConfirmation() {
        long id = insert("Bin day", at(1, 6, 0), 1, 0);
        Activity info = showInfo(id);
        shadowOf(info).clickMenuItem(R.id.info_action_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // left_text dismisses the confirmation and must leave the row in place; the second delete
        // is confirmed with right_text.
        confirm.findViewById(R.id.left_text).performClick();
        assertEquals(1, rows(null).size());
        shadowOf(info).clickMenuItem(R.id.info_action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_text).performClick();

        // A confirmed single deletion takes effect without running any service.
        assertTrue(rows(null).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(info.isFinishing());
    }

    @Test
    public void deleteSeriesFutureThenAll() {
        long[] s = series("Yoga");
        // Scope row 1 on the third row removes it and the fourth row along with their alarms,
        // while the first two rows and the second row's alarm stay.
        deleteInSeries(s[2], 1);
        assertEquals(2, rows(null).size());
        // -1 means no scheduled alarm's intent names the row.
        assertEquals(-1, alarmAt(s[2]));
        assertEquals(-1, alarmAt(s[3]));
        assertTrue(alarmAt(s[1]) > 0);

        // Row 2, opened from the second row, removes what is left of the series, the first row
        // included.
        deleteInSeries(s[1], 2);
        assertTrue(rows(null).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmOpensTheReminder() throws Exception {
        long id = insert("Wake up", at(1, 6, 30), 1, 0);
        // insert scheduled exactly one alarm, so entry 0 is this reminder's; sending its pending
        // intent and then idling the main looper carries out the delivery.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EventReminderInfoActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records the started intent, so it is built into an activity here to
        // check that the screen shows the reminder.
        Activity info = Robolectric.buildActivity(EventReminderInfoActivity.class, opened).setup().get();
        assertEquals("Wake up", ((EditText) info.findViewById(R.id.et_event_reminder)).getText().toString());
    }

    // --- the steps a user takes ---

    private void clickDone(Activity editor) {
        // Done sits in the action bar's custom view; idling afterwards runs work posted by the
        // click before the caller asserts.
        editor.getActionBar().getCustomView().findViewById(R.id.action_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date and time through the screen's two pickers; returns the chosen millis. */
    private long pickDateAndTime(ActivityController<? extends Activity> controller, long when) {
        Activity editor = controller.get();
        // Only the date, hour and minute reach the pickers, so callers pass at() values with
        // zeroed seconds and milliseconds; otherwise the returned millis would differ from what is
        // saved.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        controller.windowFocusChanged(true);
        editor.findViewById(R.id.remind_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialogOf(editor, "datePickerDialogFragment");
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.remind_time).performClick();
        AlertDialog time = (AlertDialog) dialogOf(editor, "timePickerDialogFragment");
        // The time dialog exposes no picker, so its view tree is searched for the first
        // TimePicker.
        TimePicker picker = find(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the input rather than reading the screen back.
        return when;
    }

    private Dialog dialogOf(Activity activity, String tag) {
        // DialogFragment.show commits its transaction later, so pending transactions are run
        // first; otherwise the tag lookup can find nothing.
        activity.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps a row of a repeat or scope list dialog. */
    private void pick(Dialog dialog, int row) {
        ListView list = dialog.findViewById(R.id.list);
        // The adapter builds a fresh row view, which is then clicked, so the dialog must react to
        // clicks on its row views rather than to list item clicks.
        list.getAdapter().getView(row, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity showInfo(long id) {
        // The info screen finds its reminder from the row URI in the intent data.
        Intent intent = new Intent(app, EventReminderInfoActivity.class)
                .setData(ContentUris.withAppendedId(EventReminderTable.contentUri, id));
        return Robolectric.buildActivity(EventReminderInfoActivity.class, intent).setup().get();
    }

    /** The info screen's edit item (and scope row, when one is given) opens the editor. */
    private ActivityController<EditEventReminderActivity> openEditor(Activity info, int scopeRow) {
        shadowOf(info).clickMenuItem(R.id.info_action_edit);
        // A negative scopeRow means no scope list is expected after the edit item.
        if (scopeRow >= 0) {
            pick(ShadowDialog.getLatestDialog(), scopeRow);
        }
        // The info screen's started intent is only recorded, so it is built here into the real
        // editor.
        Intent edit = shadowOf(info).getNextStartedActivity();
        return Robolectric.buildActivity(EditEventReminderActivity.class, edit).setup();
    }

    private void renameInSeries(long id, int scopeRow, String title) {
        EditEventReminderActivity editor = openEditor(showInfo(id), scopeRow).get();
        // When a series row is edited, the date field must be disabled.
        assertFalse(editor.findViewById(R.id.remind_date).isEnabled());
        ((EditText) editor.findViewById(R.id.et_event_reminder)).setText(title);
        clickDone(editor);
        assertTrue(editor.isFinishing());
    }

    private void deleteInSeries(long id, int scopeRow) {
        Activity info = showInfo(id);
        shadowOf(info).clickMenuItem(R.id.info_action_delete);
        pick(ShadowDialog.getLatestDialog(), scopeRow);
        // Services started by the deletion run before the caller reads the table.
        runServices();
        assertTrue(info.isFinishing());
    }

    /** Runs the reminder service for each start, as the system would. */
    private void runServices() {
        Intent service;
        // getNextStartedService removes each intent it returns, so the loop also handles services
        // started while an earlier one ran, and it ends when the queue is empty.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // A new service instance is created for each intent, and handleIntent is called on it
            // directly.
            Robolectric.buildIntentService(EventReminderService.class, service).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // --- data ---

    private static long at(int daysAhead, int hour, int minute) {
        // Local time daysAhead days from now at hour:minute; for example, at(2, 9, 45) is the day
        // after tomorrow at 09:45:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A stored reminder with its alarm. */
    private long insert(String title, long time, int repeat, long instanceId) {
        ContentValues values = new ContentValues();
        values.put("eventReminderTitle", title);
        values.put("eventReminderTime", time);
        values.put("eventReminderRepeat", repeat);
        values.put("eventReminderInstanceId", instanceId);
        // parseId reads the new row's id from the URI the provider returns.
        long id = ContentUris.parseId(app.getContentResolver().insert(EventReminderTable.contentUri, values));
        // Gives the row one scheduled alarm whose intent alarmAt can match; the id is narrowed to
        // int for EventReminder.
        EventReminderManager.scheduleReminder(app, new EventReminder((int) id, title, time));
        return id;
    }

    /** A daily series of four: the first reminder and three repeats pointing at it. */
    private long[] series(String title) {
        long[] ids = new long[4];
        // Each row has repeat 2; the first gets instance id 0 and the other three get ids[0].
        ids[0] = insert(title, at(1, 12, 0), 2, 0);
        for (int i = 1; i < 4; i++) {
            ids[i] = insert(title, at(1 + i, 12, 0), 2, ids[0]);
        }
        return ids;
    }

    private List<Long> rows(String selection) {
        List<Long> ids = new ArrayList<>();
        // Ordered by _id; a null selection returns every row.
        try (Cursor c = app.getContentResolver().query(EventReminderTable.contentUri, null, selection, null, "_id")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex("_id")));
            }
        }
        return ids;
    }

    private String column(long id, String column) {
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(EventReminderTable.contentUri, id), null, null, null, null)) {
            // null when no row has the id.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    private String title(long id) {
        return column(id, "eventReminderTitle");
    }

    private long time(long id) {
        // Throws NumberFormatException when the row is missing, since column then returns null.
        return Long.parseLong(column(id, "eventReminderTime"));
    }

    private String titles(long[] ids) {
        StringBuilder all = new StringBuilder();
        for (long id : ids) {
            // A comma goes only between titles, and a null title appears as "null".
            all.append(all.length() > 0 ? "," : "").append(title(id));
        }
        return all.toString();
    }

    /** The trigger time of the reminder's alarm, -1 without one. */
    private long alarmAt(long id) {
        Uri data = ContentUris.withAppendedId(EventReminderTable.contentUri, id);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm belongs to a row when its saved intent's data is that row's URI; the first
            // match is returned.
            if (data.equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
                return alarm.triggerAtTime;
            }
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order; returns the first view of the type, or null when there is
        // none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
