/*
 * Gson-mapped response envelope: status code, message and typed data payload.
 */
package com.ralsalia.base.network;

import android.support.annotation.Keep;

@Keep
public class Protocol<T> {

    public int code;
    public String msg;
    public T data;

    @Keep
    public static class Empty {

    }
}
