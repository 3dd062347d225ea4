/*
 * Gson model of a server reply that counts as success only when msg is exactly "OK" and body_size
 * exceeds zero.
 */
package com.calsario.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @Expose
    @SerializedName("msg")
    public String message;

    @Expose
    @SerializedName("body_size")
    public long bodySize;

    public boolean isSuccess(){
        return "OK".equals(message) && bodySize > 0;
    }
}
