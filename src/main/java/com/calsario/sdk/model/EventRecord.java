/*
 * Gson model of one tracked event: a name, a time kept as a String rather than a number, and a
 * list of key/value attributes written as "rlt".
 */
package com.calsario.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventRecord {

    @Expose
    @SerializedName("en")
    public String eventName;

    @Expose
    @SerializedName("ett")
    public String eventTime;

    @Expose
    @SerializedName("rlt")
    public List<KeyValue> records;

    public EventRecord(String eventName, String eventTime, List<KeyValue> records) {
        this.eventName = eventName;
        this.eventTime = eventTime;
        this.records = records;
    }
}
