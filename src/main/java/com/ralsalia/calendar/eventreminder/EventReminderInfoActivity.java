/*
 * Shows one reminder read-only and lets the user edit or delete it from the action bar. The
 * reminder id comes from the launch intent's data URI. Loading is asynchronous:
 * ReminderQueryHandler reports back through onQueried with token 10 for the load and tokens 13 and
 * 14 for the row lookups that precede a scoped delete, and through onDeleted when a delete
 * finishes. Repeat type 1 is treated as a single reminder that needs no scope choice. The loading
 * overlay doubles as a busy flag that blocks menu actions.
 */
package com.ralsalia.calendar.eventreminder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.base.util.ToastUtil;
import com.ralsalia.calendar.CalendarUtil;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.eventcolor.EventColorDialogs;
import com.ralsalia.calendar.eventlist.model.EventListItem;
import com.ralsalia.calendar.permission.PermissionCheckActivity;

import java.util.ArrayList;
import java.util.TimeZone;

public class EventReminderInfoActivity extends PermissionCheckActivity implements ReminderQueryHandler.ReminderCallback {
    private ReminderQueryHandler queryHandler;
    private EditText reminderEdit;
    private TextView dateView;
    private TextView timeView;
    private TextView repeatView;
    private RelativeLayout loadingView;
    private TextView errorView;
    /**
     * Zone from CalendarUtil, resolved once and used by showDate and showTime to format the begin
     * time.
     */
    private String timeZoneId;

    private EventReminder reminder;
    private String title;
    private long beginTime;
    private int repeatType;
    private int instanceId;
    /**
     * Edit scope chosen in the scope dialog and forwarded to the edit screen; stays 0 when a
     * single reminder is edited without a choice.
     */
    private int editOption = 0;
    /**
     * Starts at 1 so the plain confirm-and-delete path of a single reminder reaches the branch of
     * onDeleted that cancels its alarm.
     */
    private int deleteOption = 1;
    private int reminderId;

    private AlertDialog confirmDeleteDialog;
    private AlertDialog editChoiceDialog;
    private AlertDialog deleteChoiceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_event_reminder);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        }

        loadReminder();
    }

    /**
     * Registers the callback before queryById so the result is delivered here; the views are
     * looked up before showLoading and the query because the callbacks use them.
     */
    private void loadReminder() {
        queryHandler = new ReminderQueryHandler(getContentResolver());
        queryHandler.setCallback(this);

        timeZoneId = CalendarUtil.getTimeZoneId(context, null);

        loadingView = (RelativeLayout) findViewById(R.id.info_loading_msg);
        errorView = (TextView) findViewById(R.id.info_error_msg);

        reminderEdit = (EditText) findViewById(R.id.et_event_reminder);
        dateView = (TextView) findViewById(R.id.remind_date);
        timeView = (TextView) findViewById(R.id.remind_time);
        repeatView = (TextView) findViewById(R.id.repeat_rule);

        showLoading();
        // The id is the second path segment of the data URI (a path of table/42 gives 42), as on
        // the alarm intent the receiver forwards here; a missing URI or non-numeric segment
        // throws.
        reminderId = Integer.valueOf(getIntent().getData().getPathSegments().get(1));
        queryHandler.queryById(reminderId);
    }

    /**
     * Copies the loaded values into fields that the menu and dialogs later pass to the edit screen
     * and delete calls; the text field is disabled to keep the screen read-only.
     */
    private void showReminder() {
        title = reminder.getTitle();
        beginTime = reminder.getBeginTime();
        repeatType = reminder.getRepeatType();
        instanceId = reminder.getInstanceId();

        reminderEdit.setText(title);
        reminderEdit.setEnabled(false);
        showDate(beginTime);
        showTime(beginTime);
        repeatView.setText(RepeatOption.getRepeatLabel(resources, repeatType));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_reminder_info_title_bar, menu);

        return true;
    }

    /**
     * Both actions do nothing until a reminder has loaded and no operation is running; a single
     * reminder (repeat type 1) is deleted after a yes/no prompt or edited directly, while a
     * repeating one first asks for a scope.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            case R.id.info_action_delete:
                if (reminder != null && !isLoading()) {
                    if (repeatType == 1) {
                        showDeleteConfirmDialog();
                    } else {
                        showDeleteChoiceDialog();
                    }
                }
                break;
            case R.id.info_action_edit:
                if (reminder != null && !isLoading()) {
                    if (repeatType == 1) {
                        startEditActivity(reminderId, beginTime, title, repeatType, instanceId);
                        finish();
                    } else {
                        showEditChoiceDialog();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEditChoiceDialog() {
        // The picked scope is stored before startEditActivity runs, since that method puts
        // editOption into the intent.
        editChoiceDialog = ReminderDialogs.showScopeDialog(context, instanceId, new ReminderDialogs.ScopeDialogListener() {
            @Override
            public void onScopeSelected(ScopeOption option) {
                editOption = option.getValue();
                startEditActivity(reminderId, beginTime, title, repeatType, instanceId);
                finish();
            }
        });
    }

    private void showDeleteConfirmDialog() {
        // The left button only closes; the right button deletes by id, and deleteOption keeps its
        // default 1 so onDeleted cancels the alarm.
        confirmDeleteDialog = EventColorDialogs.showTwoButtonDialog(context, resources.getString(R.string.sure_to_delete), resources
                .getString(R.string.discard_label), resources.getString(R.string.determine),
                new EventColorDialogs.DialogListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        deleteEvent();
                    }
                });
    }

    private void showDeleteChoiceDialog() {
        // Scope 1 deletes this row at once; scopes 2 and 3 first query the rows they affect, and
        // the delete runs when onQueried answers with token 13 or 14.
        deleteChoiceDialog = ReminderDialogs.showScopeDialog(context, instanceId, new ReminderDialogs.ScopeDialogListener() {
            @Override
            public void onScopeSelected(ScopeOption option) {
                deleteOption = option.getValue();
                showLoading();
                switch (deleteOption) {
                    case 1:
                        deleteEvent();
                        break;
                    case 2:
                        deleteInstance();
                        break;
                    case 3:
                        deleteAllInstances();
                        break;
                }
            }
        });
    }

    private void deleteInstance() {
        // Runs only for a reminder that belongs to a series (instanceId above 0);
        // deleteQueriedInstances later deletes with the same instanceId and beginTime.
        if (queryHandler != null && instanceId > 0) {
            queryHandler.queryInstanceFrom(instanceId, beginTime);
        }
    }

    /**
     * Uses the same id rule as deleteQueriedSeries, so the rows looked up match the rows later
     * deleted.
     */
    private void deleteAllInstances() {
        if (queryHandler != null) {
            // Without a parent instance the reminder's own id is used
            queryHandler.queryByIdOrInstance(instanceId <= 0 ? reminderId : instanceId);
        }
    }

    private void deleteEvent() {
        if (queryHandler != null) {
            queryHandler.deleteById(reminderId);
        }
    }

    private void deleteQueriedInstances() {
        if (queryHandler != null) {
            queryHandler.deleteInstanceFrom(instanceId, beginTime);
        }
    }

    private void deleteQueriedSeries() {
        if (queryHandler != null) {
            queryHandler.deleteByIdOrInstance(instanceId <= 0 ? reminderId : instanceId);
        }
    }

    /**
     * The extra keys are the ones the edit screen reads, and editOption tells it the chosen scope.
     */
    private void startEditActivity(int id, long beginTime, String title, int repeat, int instanceId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, EditEventReminderActivity.class);
        intent.putExtra("id_reminder", id);
        intent.putExtra("beginTime_reminder", beginTime);
        intent.putExtra("title_reminder", title);
        intent.putExtra("repeat_reminder", repeat);
        intent.putExtra("instance_id_reminder", instanceId);
        intent.putExtra("edit_option_reminder", editOption);
        startActivity(intent);
    }

    /**
     * formatDateTime formats in the JVM default zone, so the default is swapped to timeZoneId
     * around the call and then reset with setDefault(null), which returns to the system zone; the
     * lock on TimeZone.class keeps this method and showTime from interleaving their swaps.
     */
    private void showDate(long time) {
        String date;
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
            date = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
            TimeZone.setDefault(null);
        }
        dateView.setText(date);
    }

    private void showTime(long time) {
        String timeString;
        // Noon and midnight print capitalized, and 24-hour style is added only when the device
        // setting asks for it.
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_NOON | DateUtils.FORMAT_CAP_MIDNIGHT;
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
            timeString = DateUtils.formatDateTime(context, time, flags);
            TimeZone.setDefault(null);
        }
        timeView.setText(timeString);
    }

    /**
     * Collects the ids of the queried rows and sends them to the service in one intent; a null or
     * empty list sends nothing. Each element must be an EventReminder or the cast throws.
     */
    private void cancelReminders(ArrayList<EventListItem> reminders) {
        if (reminders != null && reminders.size() > 0) {
            ArrayList<Integer> reminderIds = new ArrayList<Integer>();
            for (int i = 0; i < reminders.size(); i++) {
                reminderIds.add(((EventReminder) reminders.get(i)).getReminderId());
            }
            EventReminderManager.cancelReminders(context, reminderIds);
        }
    }

    @Override
    public void onQueried(int token, ArrayList<EventListItem> result) {
        // Token 10 answers the initial load; 13 and 14 answer the lookups made for scope 2 and
        // scope 3 deletes.
        switch (token) {
            case 10:
                hideLoading();
                if (result != null && result.size() > 0) {
                    // Only the first row is used; an empty result or a null row shows the error
                    // text instead.
                    reminder = (EventReminder) result.get(0);
                    if (reminder == null) {
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        showReminder();
                    }
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
                break;
            case 13:
                // The rows are deleted and their alarms cancelled from the same lookup, so the
                // cancel list matches what was queried.
                deleteQueriedInstances();
                cancelReminders(result);
                break;
            case 14:
                deleteQueriedSeries();
                cancelReminders(result);
                break;
        }
    }

    @Override
    public void onUpdated(int result) {

    }

    @Override
    public void onInserted(Uri result) {

    }

    @Override
    public void onDeleted(int result) {
        // Only scope 1 cancels an alarm here, because scopes 2 and 3 already cancelled theirs in
        // onQueried; every listed scope then hides the overlay and closes the screen.
        switch (deleteOption) {
            case 1:
                EventReminderManager.cancelReminder(context, reminderId);
                hideLoading();
                ToastUtil.show(context, "Reminder deleted");
                finish();
                break;
            case 2:
                hideLoading();
                ToastUtil.show(context, "Reminder deleted");
                finish();
                break;
            case 3:
                hideLoading();
                ToastUtil.show(context, "Reminder deleted");
                finish();
                break;
        }
    }

    @Override
    protected void onStop() {
        // Dismissed here so no dialog stays attached to a stopped activity.
        dismissDialog(confirmDeleteDialog);
        dismissDialog(editChoiceDialog);
        dismissDialog(deleteChoiceDialog);
        super.onStop();
    }

    private boolean isLoading() {
        // Serves as the busy flag: showLoading sets it before a query or delete, and hideLoading
        // clears it when results arrive.
        return loadingView.getVisibility() == View.VISIBLE;
    }

    private void showLoading() {
        // Looks the view up again if loadReminder has not run yet, so early calls do not throw.
        if (loadingView == null)
            loadingView = (RelativeLayout) findViewById(R.id.info_loading_msg);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loadingView == null)
            loadingView = (RelativeLayout) findViewById(R.id.info_loading_msg);
        loadingView.setVisibility(View.GONE);
    }
}
