package com.ralsadex.mibc.library.push;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A push message, protocol 1. Its JSON form has one key per field (startActivityIntent as an
 * intent URI, customData as an object of strings); Gson writes the same form, and it travels in
 * intents and preferences in that form.
 */
public class Message implements Parcelable {

    public int protocolVersion;
    public int id;
    public String title;
    public String content;
    /** "system" messages get the library icon and colour. */
    public String level;
    public String iconUrl;
    public String imageUrl;
    /** 0 custom data, 1 open the app or hand it control, 4 start a service or broadcast, else a notification. */
    public int action;
    /** 1 big text, 2 big picture, 3 full screen. */
    public int messageType;
    public boolean ring;
    public boolean vibrate;
    public boolean clearable = true;
    public boolean showOnLockScreen;
    /** With startShowTime > 0, shown only within [startShowTime, endShowTime), epoch milliseconds. */
    public long startShowTime;
    public long endShowTime;
    @JsonAdapter(IntentUriAdapter.class)
    public Intent startActivityIntent;
    public boolean isStartService;
    /** Class name of a service of this app. */
    public String startServiceIntent;
    public boolean isStartBroadcast;
    /** Action of the broadcast to send. */
    public String startBroadcastIntent;
    public Map<String, String> customData = new HashMap<>();

    public void parse(Context context, JSONObject json) {
        protocolVersion = json.optInt("protocolVersion");
        id = json.optInt("id");
        title = json.optString("title", null);
        content = json.optString("content", null);
        level = json.optString("level", null);
        iconUrl = json.optString("iconUrl", null);
        imageUrl = json.optString("imageUrl", null);
        action = json.optInt("action");
        messageType = json.optInt("messageType");
        ring = json.optBoolean("ring");
        vibrate = json.optBoolean("vibrate");
        clearable = json.optBoolean("clearable", true);
        showOnLockScreen = json.optBoolean("showOnLockScreen");
        startShowTime = json.optLong("startShowTime");
        endShowTime = json.optLong("endShowTime");
        startActivityIntent = parseIntent(json.optString("startActivityIntent", null));
        isStartService = json.optBoolean("isStartService");
        startServiceIntent = json.optString("startServiceIntent", null);
        isStartBroadcast = json.optBoolean("isStartBroadcast");
        startBroadcastIntent = json.optString("startBroadcastIntent", null);
        JSONObject data = json.optJSONObject("customData");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                customData.put(key, data.optString(key));
            }
        }
    }

    private static Intent parseIntent(String uri) {
        try {
            return uri == null ? null : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            try {
                return MessageFactory.message(null, new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /** The intent as its URI in the JSON form. */
    static class IntentUriAdapter extends TypeAdapter<Intent> {
        @Override
        public void write(JsonWriter out, Intent intent) throws IOException {
            out.value(intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        @Override
        public Intent read(JsonReader in) throws IOException {
            return parseIntent(in.nextString());
        }
    }
}
