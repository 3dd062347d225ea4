/*
 * Chooses the Message type from the payload's protocolVersion and has that object parse the JSON.
 */
package com.ralsadex.mibc.library.push;

import android.content.Context;

import org.json.JSONObject;

/**
 * Message factory
 */

public class MessageFactory {

    public static Message message(Context context, JSONObject jobject) {
        Message msg;
        // A missing protocolVersion reads as -1 and ends in the exception; 1 gives Message and 2
        // gives MessageV2.
        int version = jobject.optInt("protocolVersion", -1);
        switch (version) {
            case 1:
                msg = new Message();
                break;
            case 2:
                msg = new MessageV2();
                break;
            default:
                throw new IllegalArgumentException("unsupported message version : " + jobject.toString());
        }
        msg.parse(context, jobject);
        return msg;
    }
}
