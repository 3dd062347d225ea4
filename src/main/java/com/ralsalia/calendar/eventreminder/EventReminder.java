/*
 * Holds one reminder (id, title, begin time in epoch milliseconds, repeat type, time zone id and
 * parent instance id) so it can be passed between components as a Parcel, stored as Serializable
 * and shown in the event list through the visitor. The Parcel constructor and writeToParcel move
 * the six fields in one fixed order, and CREATOR ties them together when Android unparcels a list
 * of reminders.
 */
package com.ralsalia.calendar.eventreminder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralsalia.calendar.eventlist.model.EventListItem;
import com.ralsalia.calendar.eventlist.model.EventListItemVisitor;

import java.io.Serializable;

public class EventReminder extends EventReminderBase implements Parcelable, EventListItem, Serializable {

    private int reminderId;
    private String title;
    private long beginTime;
    private int repeatType;
    private String timeZone;
    /**
     * Id of the reminder this copy was generated from; scheduleRepeats stores the source
     * reminder's id here, and the info screen treats 0 or less as having no parent series.
     */
    private int instanceId;

    public EventReminder() {
    }

    /**
     * Leaves repeat type, time zone and instance id at 0 or null; the service uses this form for
     * rows it has just inserted.
     */
    public EventReminder(int id, String title, long beginTime) {
        this.reminderId = id;
        this.title = title;
        this.beginTime = beginTime;
    }

    public int getReminderId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    public static final Parcelable.Creator<EventReminder> CREATOR = new Parcelable.Creator() {
        public EventReminder createFromParcel(Parcel in) {
            return new EventReminder(in);
        }

        public EventReminder[] newArray(int size) {
            return new EventReminder[size];
        }
    };

    /**
     * Compares id, title, begin time and repeat type but not time zone or instance id;
     * TextUtils.equals makes two null titles equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EventReminder)) {
            return false;
        }
        EventReminder reminder = (EventReminder) obj;

        return ((reminder.getReminderId() == this.reminderId) && TextUtils.equals(reminder.getTitle(), title)
                && (reminder.getBeginTime() == beginTime) && (reminder.getRepeatType() == repeatType));
    }

    @Override
    public int accept(EventListItemVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * later field.
     */
    protected EventReminder(Parcel in) {
        reminderId = in.readInt();
        title = in.readString();
        beginTime = in.readLong();
        repeatType = in.readInt();
        timeZone = in.readString();
        instanceId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reminderId);
        dest.writeString(title);
        dest.writeLong(beginTime);
        dest.writeInt(repeatType);
        dest.writeString(timeZone);
        dest.writeInt(instanceId);
    }
}
