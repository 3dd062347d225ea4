/*
 * Serializes analytics work onto one background HandlerThread: foreground and background changes
 * and reported events become messages 0, 1 and 2, which MessageHandler handles one at a time in
 * arrival order. A foreground message records a start time, and the background message after it
 * turns that start time and the current time into a session EventRecord saved through
 * EventDbHelper. Each queued event is converted to a JSON record and saved; if its name is listed
 * in Statistics.reportEvents it is also uploaded at once through ImmediateUploadTask, and the
 * outcome is passed to Statistics.listener. lastTime is read and written only on the handler
 * thread, so message order keeps each session's start and end paired.
 */
package com.calsario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.gson.Gson;
import com.calsario.sdk.storage.EventDbHelper;
import com.calsario.sdk.model.EventRecord;
import com.calsario.sdk.model.KeyValue;
import com.calsario.sdk.service.ImmediateUploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventDispatcher {

    /**
     * Bound to the current thread's looper; it is replaced together with the thread when
     * startThread runs again.
     */
    private Handler handler;
    private HandlerThread thread;
    /**
     * Start of the current foreground span in epoch milliseconds, written by markStartTime and
     * read by reportSession.
     */
    private long lastTime = 0;
    /**
     * Makes foreground and background messages alternate, so repeated resume calls with no pause
     * between them send only one message 0.
     */
    private AtomicBoolean resumed = new AtomicBoolean(false);

    /**
     * Runs once, when InstanceHolder is first loaded by getInstance; the JVM's class
     * initialization makes that single construction thread-safe.
     */
    private EventDispatcher() {
        startThread();
    }

    public static EventDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private void startThread() {
        thread = new HandlerThread("statisticHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper(), new MessageHandler());
    }

    /**
     * Starts a fresh thread and handler if the looper thread has died or quit, so sendMessage
     * still has a live queue to post to.
     */
    private void ensureThreadAlive() {
        if (thread == null || !thread.isAlive()) {
            startThread();
        }
    }

    /**
     * what picks the case in MessageHandler and object arrives there as msg.obj.
     */
    public void sendMessage(int what, Object object) {
        ensureThreadAlive();
        Message message = handler.obtainMessage(what, object);
        handler.sendMessage(message);
    }

    // message 0: foreground
    public void onForeground(Context context) {
        // Example: resuming activity A flips false to true and sends 0, pausing A flips back and
        // sends 1, and resuming B sends 0 again.
        if (resumed.compareAndSet(false, true)) {
            sendMessage(0, null);
        }
    }

    // message 1: background
    public void onBackground(Context context) {
        if (resumed.compareAndSet(true, false)) {
            // The activity is passed along so reportSession can name the session after its class.
            sendMessage(1, context);
        }
    }

    // message 2: queued event
    public void queueEvent(String eventName, HashMap<String, String> eventProperties) {
        // The caller's map is stored by reference and only read later on the handler thread, so
        // changes the caller makes before then are included.
        sendMessage(2, new PendingEvent(eventName, eventProperties));
    }

    private void markStartTime() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * The session record is named after the simple class name of the paused activity, stamped with
     * the start time, and saved under lastTime.
     */
    private void reportSession(Context context) {
        List<KeyValue> keyValueList = new ArrayList<>();
        keyValueList.add(new KeyValue("start_time", String.valueOf(lastTime)));
        keyValueList.add(new KeyValue("end_time", String.valueOf(System.currentTimeMillis())));

        EventRecord eventRecord = new EventRecord(context.getClass().getSimpleName(),
                String.valueOf(lastTime),
                keyValueList);
        String json = new Gson().toJson(eventRecord);
        EventDbHelper.getInstance().saveEvent(json, lastTime);
    }

    private void uploadEvent(PendingEvent pendingEvent) {
        List<KeyValue> keyValueList = new ArrayList<>();
        // A null map yields a record with an empty property list.
        if (pendingEvent.properties != null) {
            Set<Map.Entry<String, String>> entrySet = pendingEvent.properties.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                keyValueList.add(new KeyValue(entry.getKey(), entry.getValue()));
            }
        }
        long currentTime = System.currentTimeMillis();
        EventRecord eventRecord = new EventRecord(pendingEvent.name,
                String.valueOf(currentTime),
                keyValueList);
        String json = new Gson().toJson(eventRecord);
        //将事件存到数据库里
        EventDbHelper.getInstance().saveEvent(json, currentTime);
        //看要上传的事件集合中有没有此次发送的事件
        String uploadName = null;
        // Names are matched exactly; a listed event "pay" gives the upload name "pay_new".
        if (Statistics.reportEvents != null) {
            for (String event : Statistics.reportEvents) {
                if (event.equals(pendingEvent.name)) {
                    uploadName = event + "_new";
                }
            }
        }
        // The anonymous callback below can only capture an effectively final variable, hence this
        // copy.
        final String finalName = uploadName;
        if (uploadName != null) {
            // A separate copy is handed to the uploader, so it does not share the caller's map.
            HashMap<String, String> properties = new HashMap<>();//这里判断属性是否为空
            if (pendingEvent.properties != null) {
                properties.putAll(pendingEvent.properties);
            }
            // The callback reports a count of 1, for example "pay_new_upload_success" or
            // "pay_new_upload_fail".
            ImmediateUploadTask.upload(Statistics.context, uploadName, properties, new ImmediateUploadTask.UploadCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    if (success) {
                        reportUploadSuccess(finalName, 1);
                    } else {
                        reportUploadFailure(finalName, 1);
                    }
                }
            });
        }
    }

    /**
     * Skipped quietly when no listener was given to init.
     */
    private void reportUploadSuccess(String name, int count) {
        if (Statistics.listener != null) {
            String successName = name + "_upload_success";
            HashMap<String, String> map = new HashMap<>();
            map.put("upload_success_count", String.valueOf(count));
            Statistics.listener.onEvent(successName, map);
        }
    }

    private void reportUploadFailure(String name, int count) {
        if (Statistics.listener != null) {
            String failName = name + "_upload_fail";
            HashMap<String, String> map = new HashMap<>();
            // The failure key is "upload_fail", unlike the success key "upload_success_count".
            map.put("upload_fail", String.valueOf(count));
            Statistics.listener.onEvent(failName, map);
        }
    }

    /**
     * Runs on the background thread; what values other than 0, 1 and 2 are ignored, and returning
     * true keeps the Handler from passing the message on to its own handleMessage.
     */
    class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Object object = msg.obj;
            switch (msg.what) {
                case 0:
                    markStartTime();
                    break;

                case 1:
                    if (object != null) {
                        reportSession((Context) object);
                    }
                    break;

                case 2:
                    if (object != null) {
                        PendingEvent pendingEvent = (PendingEvent) object;
                        uploadEvent(pendingEvent);
                    }
                    break;
            }
            return true;
        }
    }

    public static class InstanceHolder {
        static EventDispatcher instance = new EventDispatcher();
    }

    /**
     * Carries an event's name and properties from the caller's thread to the handler thread.
     */
    private static class PendingEvent {
        String name;
        HashMap<String, String> properties;

        public PendingEvent(String name, HashMap<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }
    }
}
