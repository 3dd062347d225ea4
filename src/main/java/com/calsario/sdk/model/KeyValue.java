/*
 * Gson model of one string attribute pair, written as {"k": key, "v": value} inside an event's
 * record list.
 */
package com.calsario.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyValue {

    @Expose
    @SerializedName("k")
    public String key;

    @Expose
    @SerializedName("v")
    public String value;

    public KeyValue(String key, String value){
        this.key = key;
        this.value = value;
    }
}
