/*
 * Gson model of one upload body pairing a DeviceInfo header ("he") with the event list ("et");
 * both stay null until the constructor sets them.
 */
package com.calsario.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadPayload {

    @Expose
    @SerializedName("he")
    DeviceInfo header = null;

    @Expose
    @SerializedName("et")
    public List<EventRecord> events = null;

    public UploadPayload(DeviceInfo header, List<EventRecord> events) {
        this.header = header;
        this.events = events;
    }
}
