/*
 * Runs the screen that creates a new reminder or edits an existing one from intent extras, where
 * an id extra other than -1 switches to edit mode. The chosen date and time live in one shared
 * Time in the calendar's time zone: the pickers write its fields, and the labels and the save step
 * read it back. On done, the form is copied into editedReminder and handed to
 * ReminderQueryHandler, which inserts a new reminder or updates an existing one along the path
 * editOption selects. Results come back through the ReminderCallback methods, which schedule
 * reminders through EventReminderManager. For repeating reminders, ReminderHandler receives the
 * generated list, schedules it and closes the screen with a toast.
 */
package com.ralsalia.calendar.eventreminder;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.base.log.Logger;
import com.ralsalia.base.util.ToastUtil;
import com.ralsalia.calendar.CalendarUtil;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.eventcolor.EventColorDialogs;
import com.ralsalia.calendar.eventlist.model.EventListItem;
import com.ralsalia.calendar.permission.PermissionCheckActivity;
import com.ralsalia.datetimepicker.date.DatePickerDialog;
import com.ralsalia.datetimepicker.time.RadialPickerLayout;
import com.ralsalia.datetimepicker.time.TimePickerDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Serves as the click listener for the action bar buttons and the date, time and repeat fields,
 * and as the query handler's callback.
 */
public class EditEventReminderActivity extends PermissionCheckActivity implements View.OnClickListener, ReminderQueryHandler.ReminderCallback {

    /**
     * Filled only in edit mode, with the values as they were passed in; saveReminder compares it
     * with editedReminder to skip a save when nothing changed.
     */
    private EventReminder originalReminder;
    /**
     * Gets the form values only at save time; in edit mode it is given the reminder id up front,
     * so an update targets the same record.
     */
    private EventReminder editedReminder;

    private boolean isEdit = false;
    /**
     * The single source of the chosen date and time; every label, the past-time check and the
     * saved begin time are read from it.
     */
    private Time time;

    private EditText nameEdit;
    private TextView dateView, timeView, repeatView;
    private AlertDialog discardDialog, repeatDialog;
    private String timeZoneId;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private ReminderQueryHandler queryHandler;

    /**
     * Starts at 1, which onInserted treats as non-repeating, so a new reminder does not repeat
     * unless the user picks a rule.
     */
    private int repeatRule = 1;

    /**
     * True only between onResume and onPause; the pickers are shown only while it is set.
     */
    private boolean resumed = false;

    private RelativeLayout loadingView;
    private View rootView;

    /**
     * Defaults to 0; in edit mode any other value locks the date, time and repeat fields, and
     * saveExistingReminder uses it to choose the update path.
     */
    private int editOption = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event_reminder);

        // The zone is read first because the Time, both formatters and the saved reminder all use
        // it.
        timeZoneId = CalendarUtil.getTimeZoneId(activity, null);
        time = new Time(timeZoneId);

        // Must run before the other two, since both read isEdit and initViews also reads time and
        // originalReminder.
        initReminders();
        initActionBar();
        initViews();
    }
    private void initReminders() {
        originalReminder = new EventReminder();
        editedReminder = new EventReminder();

        Intent intent = getIntent();
        // -1, the default when the extra is absent, marks a new reminder.
        int reminderId = intent.getIntExtra("id_reminder", -1);
        String reminderName = intent.getStringExtra("title_reminder");
        long beginTime = intent.getLongExtra("beginTime_reminder", -1);
        int repeatType = intent.getIntExtra("repeat_reminder", 1);
        int instanceId = intent.getIntExtra("instance_id_reminder", 0);
        editOption = intent.getIntExtra("edit_option_reminder", 0);

        isEdit = (reminderId != -1);

        // Applies to both modes; with no begin time extra, time becomes one millisecond before the
        // epoch, which isInPast rejects until the user picks a later date.
        time.set(beginTime);

        if (isEdit) {
            // Use the edited reminder to store the ID
            editedReminder.setReminderId(reminderId);

            originalReminder.setBeginTime(time.toMillis(false));
            originalReminder.setReminderId(reminderId);
            originalReminder.setTitle(reminderName);
            originalReminder.setRepeatType(repeatType);
            originalReminder.setInstanceId(instanceId);
            // Seeding the rule lets the repeat dialog open on the current value and saves an
            // untouched rule unchanged.
            repeatRule = repeatType;
        }
    }
    @Override
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_edit_event_reminder, null, false);

        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        title.setText(isEdit ? resources.getString(R.string.edit_reminder) : resources.getString(R.string.new_reminder));

        view.findViewById(R.id.action_cancel).setOnClickListener(this);
        view.findViewById(R.id.action_done).setOnClickListener(this);

        actionBar.setCustomView(view);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    //init views, set date ,time, repeat
    private void initViews() {
    	// showDatePicker checks this view's window focus before it opens a picker.
    	rootView = findViewById(R.id.rootView);
    	loadingView = (RelativeLayout) findViewById(R.id.info_loading_msg);

        //set the name
        nameEdit = (EditText) findViewById(R.id.et_event_reminder);
        dateView = (TextView) findViewById(R.id.remind_date);
        timeView = (TextView) findViewById(R.id.remind_time);
        repeatView = (TextView) findViewById(R.id.repeat_rule);

        // Runs before any picker is used, so the labels first show the passed begin time.
        updateDateTimeViews();

        if (isEdit) {
            nameEdit.setText(originalReminder.getTitle());
            // Moves the cursor to the end of the prefilled title.
            nameEdit.setSelection(nameEdit.getText().length());
            repeatView.setText(RepeatOption.getRepeatLabel(resources, originalReminder.getRepeatType()));
        }

        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        repeatView.setOnClickListener(this);

        // Setting the callback routes insert, update and query results back into this activity.
        queryHandler = new ReminderQueryHandler(getContentResolver());
        queryHandler.setCallback(this);
        // A date picker that the fragment manager restored after recreation gets a new listener
        // bound to this instance's time.
        datePickerDialog = (DatePickerDialog) this.getFragmentManager().findFragmentByTag("datePickerDialogFragment");
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener (new DateSetListener());
        }
        if (isEdit && editOption != 0) {
        	dateView.setEnabled(false);
        	timeView.setEnabled(false);
        	repeatView.setEnabled(false);
        }
    }

    /**
     * Update the date and time texts with the current value of {@link #time}
     */
    private void updateDateTimeViews() {
        updateDateText(time.toMillis(false));
        updateTimeText(time.toMillis(false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                // Asks for confirmation in edit mode or when a title was typed; a blank new
                // reminder closes without asking.
                if (isEdit || !TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    showDiscardDialog();
                } else {
                    finish();
                }
                break;
            case R.id.action_done:
                //Get the title
                if(TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    ToastUtil.show(activity, resources.getString(R.string.remind_name));
                } else if (isInPast()) {
                    ToastUtil.show(activity, resources.getString(R.string.out_of_date));
                } else {
                    showLoading();
                    findViewById(R.id.action_done).setEnabled(false);
                	saveReminder();
                }
                break;
            case R.id.remind_date:
                showDatePicker();
                break;
            case R.id.remind_time:
                showTimePicker();
                break;
            case R.id.repeat_rule:
            	// Repeat clicks are ignored under the same condition that disabled the field in
            	// initViews.
            	if (isEdit && editOption != 0) {
            		break;
            	}
                showRepeatPicker();
                break;
            default:
                break;
        }
    }
    /**
     * Compares against the current wall-clock time, so any moment earlier than now is rejected,
     * even one minute earlier.
     */
    private boolean isInPast() {
        return (time.toMillis(false) < System.currentTimeMillis());
    }
    //show discard dialog
    private void showDiscardDialog() {
        String msg = resources.getString(R.string.editorial_reminde);
        // The left button has no action here; only the right button closes the screen and drops
        // the changes.
        discardDialog = EventColorDialogs.showTwoButtonDialog(activity, msg,
                resources.getString(R.string.discard_label), resources.getString(R.string.determine),
                new EventColorDialogs.DialogListener() {

                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        finish();
                    }
                });
    }
    private void showDatePicker() {
        // Opens nothing when the root view is missing or its window does not have focus.
        if (rootView == null || rootView.hasWindowFocus() == false) {
            return ;
        }
        // A picker that is still attached is dismissed first, so only one fragment exists under
        // the tag.
        if (datePickerDialog != null && datePickerDialog.isAdded() == true) {
            datePickerDialog.dismiss();
        }
        // A new picker is built on each call and seeded from time, whose month is zero-based.
        datePickerDialog = DatePickerDialog.newInstance(new DateSetListener(), time.year, time.month, time.monthDay);
        datePickerDialog.setFirstDayOfWeek(CalendarUtil.getFirstDayOfWeek(activity));
        datePickerDialog.setYearRange(1970, 2036);
        if (resumed) {
            datePickerDialog.show(activity.getFragmentManager(), "datePickerDialogFragment");
        }
    }
    private void showTimePicker() {
        // The time picker is created once and then reused; updateTime seeds it with time's current
        // hour and minute.
        if (timePickerDialog == null) {
            timePickerDialog = TimePickerDialog.newInstance(new TimeSetListener(),
                    time.hour, time.minute,
                    DateFormat.is24HourFormat(activity));
        } else {
            timePickerDialog.updateTime(time.hour, time.minute);
        }
        FragmentManager fm = activity.getFragmentManager();
        // Running pending transactions makes isAdded reflect a show that is still queued, so a
        // quick second tap does not add the same fragment twice.
        fm.executePendingTransactions();
        if (timePickerDialog != null && timePickerDialog.isAdded() == false && resumed) {
            timePickerDialog.show(fm, "timePickerDialogFragment");
        }
    }
    private void showRepeatPicker() {
        // A selection only updates repeatRule and its label; nothing is saved until done.
        repeatDialog = ReminderDialogs.showRepeatDialog(activity, repeatRule, new ReminderDialogs.RepeatDialogListener() {
            @Override
            public void onRepeatSelected(RepeatOption option) {
                repeatRule = option.getValue();
                updateRepeatText();
            }
        });
    }
    private void saveReminder() {
        if (editedReminder == null) {
            editedReminder = new EventReminder();
        }
        // Save the new info to the reminder
        editedReminder.setTitle(nameEdit.getText().toString());
        editedReminder.setBeginTime(time.toMillis(false));
        editedReminder.setRepeatType(repeatRule);
        editedReminder.setTimeZone(timeZoneId);
        // A new reminder is inserted, a changed one is updated, and an unchanged edit just closes
        // with the saved toast.
        if (!isEdit) {
            saveNewReminder();
        } else if (!editedReminder.equals(originalReminder)) {
            saveExistingReminder();
        } else  {
        	finishWithToast();
        }
    }
    private void saveNewReminder() {
        // Save the new reminder to database
        queryHandler.insertReminder(editedReminder);
    }
    private void saveExistingReminder() {
        // Cases 0 and 1 reschedule only when the begin time moved, then update the single record.
        switch (editOption) {
            case 0:
                if (beginTimeChanged()) {
                    EventReminderManager.scheduleReminder(activity, editedReminder);
                }
                queryHandler.updateReminder(editedReminder);
                break;
            case 1:
                if (beginTimeChanged()) {
                    EventReminderManager.scheduleReminder(activity, editedReminder);
                }
                queryHandler.updateReminder(editedReminder);
                break;
            case 2:
                updateThisAndFuture();
                break;
            case 3:
                updateWholeSeries();
                break;
            default:
                break;
        }
    }
    private void updateThisAndFuture() {
        if (queryHandler != null && originalReminder != null) {
            // With instance ID 0 (the intent default) this is the first reminder of its series,
            // so this and the future is the whole series.
            if (originalReminder.getInstanceId() > 0) {
                queryHandler.queryInstanceFrom(originalReminder.getInstanceId(),
                        originalReminder.getBeginTime());
            } else {
                updateWholeSeries();
            }
        }
    }
    /**
     * Uses the instance id when it is positive and the reminder's own id otherwise; for example,
     * instance 0 with id 42 queries 42.
     */
    private void updateWholeSeries() {
        if (queryHandler != null && originalReminder != null) {
            int id = (originalReminder.getInstanceId() > 0 ? originalReminder.getInstanceId() :
                originalReminder.getReminderId());
            queryHandler.queryByIdOrInstance(id);
        }
    }
    /**
     * Only the begin time is compared, so a change to the title or repeat rule alone does not
     * reschedule.
     */
    private boolean beginTimeChanged() {
        return (originalReminder.getBeginTime() != editedReminder.getBeginTime());
    }
    /**
     * @param millis Date to update to in UTC milliseconds since epoch.
     */
    private void updateDateText(long millis) {
        String date;
    	// DateUtils formats in the JVM default zone, so the default is swapped to the calendar's
    	// zone and then reset with null, which restores the system default; the lock makes other
    	// code that also synchronizes on TimeZone.class wait until the swap is undone.
    	synchronized (TimeZone.class) {
    		TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
    		// Formats the date in the calendar's time zone.
    		date = DateUtils.formatDateTime(activity, millis, DateUtils.FORMAT_SHOW_DATE |
    				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY |
    				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    		TimeZone.setDefault(null);
    	}
        dateView.setText(date);
    }
    /**
     * @param millis Time to update to in UTC milliseconds since epoch.
     */
    private void updateTimeText(long millis) {
        // Noon and midnight are capitalized, and the 24-hour flag is added only when the device
        // uses that format.
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_NOON | DateUtils.FORMAT_CAP_MIDNIGHT;
        if (DateFormat.is24HourFormat(activity)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        String time;
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));

            time = DateUtils.formatDateTime(activity, millis, flags);

            TimeZone.setDefault(null);
        }
        timeView.setText(time);
    }
    private void updateRepeatText() {
        repeatView.setText(RepeatOption.getRepeatLabel(resources, repeatRule));
    }

    /**
     * Each item is cast to EventReminder, so the list must hold only that type or the cast throws.
     */
    private void saveAllReminders(ArrayList<EventListItem> reminders) {
        ArrayList<EventReminder> newReminders = new ArrayList<EventReminder>();
        for (int i = 0; i < reminders.size(); i++) {
            EventReminder reminder = (EventReminder) reminders.get(i);
            newReminders.add(reminder);
        }
        EventReminderManager.scheduleReminders(activity, newReminders);
    }
    private void applyChangesToAll() {
        if (queryHandler != null) {
            queryHandler.updateByIdOrInstance(originalReminder, editedReminder);
        }
    }
    private void applyChangesToFuture() {
        if (queryHandler != null) {
            queryHandler.updateInstance(originalReminder, editedReminder);
        }
    }
    @Override
    public void onQueried(int token, ArrayList<EventListItem> items) {
        // Token 13 applies the edit through updateInstance and token 14 through
        // updateByIdOrInstance; in both cases the returned items are rescheduled only if the begin
        // time changed.
        switch (token) {
            case 13:
                applyChangesToFuture();
                if (beginTimeChanged()) {
                    saveAllReminders(items);
                }
                break;
            case 14:
                applyChangesToAll();
                if (beginTimeChanged()) {
                    saveAllReminders(items);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onUpdated(int result) {
        // For editOption 0 with a repeating rule, the repeats are built asynchronously and
        // ReminderHandler closes the screen; every other update closes it at once.
        if (editOption == 0 && editedReminder.getRepeatType() != 1) {
            EventReminderManager.scheduleRepeats(activity, editedReminder, new ReminderHandler(activity));
        } else {
        	finishWithToast();
        }
    }
    @Override
    public void onInserted(Uri uri) {
        if (uri != null) {
            // The new id is the last path segment, so a URI ending in /42 gives 42; a non-numeric
            // segment would throw NumberFormatException.
            int reminderId = Integer.valueOf(uri.getLastPathSegment());
            editedReminder.setReminderId(reminderId);
            // Scheduling happens after the id is set, so the scheduled reminder carries its
            // database id.
            EventReminderManager.scheduleReminder(activity, editedReminder);
            // 1 means the reminder does not repeat
            if (repeatRule == 1) {
            	finishWithToast();
            } else {
                EventReminderManager.scheduleRepeats(activity, editedReminder, new ReminderHandler(activity));
            }
        } else {
        	// A null URI still closes the screen with the created toast.
        	finishWithToast();
        }
    }
    @Override
    public void onDeleted(int result) {
    }
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }
    @Override
    protected void onStop() {
        // The repeat and discard dialogs are closed when the activity stops, so they do not
        // outlive its window.
        dismissDialog(repeatDialog);
        dismissDialog(discardDialog);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open repeat dialog; otherwise it always asks to discard, even for a
        // blank new reminder, unlike cancel.
        if (repeatDialog != null && repeatDialog.isShowing()) {
            repeatDialog.dismiss();
            repeatDialog = null;
        } else {
            showDiscardDialog();
        }
    }
    //receives the scheduled repeats, schedules them and then finishes the screen
    public class ReminderHandler extends Handler {
    	WeakReference<Activity> activityRef;
    	public ReminderHandler(Activity activity) {
    		activityRef = new WeakReference<Activity>(activity);
    	}
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 1 carries the generated reminders in obj; any exception is printed and
            // leaves the screen open.
            case 1:
                try {
                	Activity act = activityRef.get();
                	if(act!=null) {
                		ArrayList<EventReminder> reminders = (ArrayList<EventReminder>) msg.obj;
                		EventReminderManager.scheduleReminders(act, reminders);
                		finishWithToast();
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    }
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        public DateSetListener() {
        }
        @Override
        public void onDateSet (DatePickerDialog view, int year, int month, int monthDay) {
            Logger.d(tag, "onDateSet: " + year + " " + month + " " + monthDay);
            // Update the start date
            time.year = year;
            time.month = month;
            time.monthDay = monthDay;
            // normalize recomputes the remaining fields and returns the UTC millis that the label
            // uses; the chosen hour and minute are kept.
            long millis = time.normalize(true);
            // Only the date label is refreshed, because the time of day did not change.
            updateDateText(millis);
        }
    }
    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        public TimeSetListener() {
        }
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // hourOfDay is 0 to 23, the same range Time uses.
            time.hour = hourOfDay;
            time.minute = minute;
            long millis = time.normalize(true);
            updateTimeText(millis);
        }
    }

    //show the loading msg while the reminder is being saved
    private void showLoading() {
        // Looks the view up again if the field is still null.
        if(loadingView==null) {
            loadingView = (RelativeLayout) this.findViewById(R.id.info_loading_msg);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if(loadingView==null) {
            loadingView = (RelativeLayout) this.findViewById(R.id.info_loading_msg);
        }
        loadingView.setVisibility(View.GONE);
    }
    /**
     * Every path that completes a save ends here: the loading view is hidden, the toast depends on
     * the mode, and the screen closes.
     */
    public void finishWithToast() {
    	hideLoading();
    	if(isEdit) {
    		ToastUtil.show(activity, resources.getString(R.string.reminder_saved));
    	} else {
    		ToastUtil.show(activity, resources.getString(R.string.reminder_created));
    	}
    	finish();
    }

}
