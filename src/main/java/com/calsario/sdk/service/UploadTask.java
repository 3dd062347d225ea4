/*
 * Performs one statistics upload. It gathers the queued events, or a fallback activity or refusal
 * event, wraps them with device details into a JSON payload, and posts it gzip-compressed,
 * retrying on failure. On success it stores the upload time that the schedulers' due checks read,
 * deletes stored events up to the batch time and adds to running totals for two configured report
 * events. On failure it reports those events' counts along with the error state sendPayload left.
 * When built with a JobService and its parameters, it calls jobFinished before each normal return.
 */
package com.calsario.sdk.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.TrafficStats;

import com.google.gson.Gson;
import com.calsario.sdk.Statistics;
import com.calsario.sdk.model.ApiResponse;
import com.calsario.sdk.model.DeviceInfo;
import com.calsario.sdk.model.EventRecord;
import com.calsario.sdk.model.UploadPayload;
import com.calsario.sdk.storage.EventDbHelper;
import com.calsario.sdk.storage.EventDbHelper.EventBatch;
import com.calsario.sdk.util.DeviceInfoUtil;
import com.calsario.sdk.util.LogUtil;
import com.calsario.sdk.util.SharedPrefsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@TargetApi(21)
public class UploadTask implements Runnable {
    /**
     * Both are null when run from the alarm receiver or upload(), and then no jobFinished call is
     * made.
     */
    private JobService jobService;
    private JobParameters jobParameters;
    /**
     * When false, only a refusal event is sent, the stored queue is cleared, and the Android ID,
     * IMEI and UUID fields are sent empty.
     */
    private boolean collectData;
    private Context context;

    public UploadTask(Context context, JobService jobService, JobParameters jobParameters, boolean collectData) {
        this.jobService = jobService;
        this.jobParameters = jobParameters;
        this.collectData = collectData;
        this.context = context;
    }

    /**
     * Set by sendPayload: errorCode only on a non-200 response, errorMsg also on an exception.
     * reportFailure reads and then resets them.
     */
    private int errorCode = -1;
    private String errorMsg = "";

    /**
     * Static, so shared by every instance in the process. compareAndSet succeeds only once, for
     * the first run that finds the queue empty.
     */
    private static AtomicBoolean firstRunFlag = new AtomicBoolean(true);

    private static final String deviceActivityKey = "t_device_activity";

    @Override
    public void run() {
        if (context == null) {
            // Finishes the job, if any, without asking for a reschedule.
            Statistics.reportInitFailure();
            if (jobService != null) {
                jobService.jobFinished(jobParameters, false);
            }
            return;
        }

        List<EventRecord> events = null;
        long lastEventTime = 0;
        if (collectData) {
            // lastEventTime is passed to deleteEventsBefore after a successful upload.
            EventBatch batch = EventDbHelper.getInstance().loadEvents();
            lastEventTime = batch.lastEventTime;
            events = batch.events;
            if (events == null || events.isEmpty()) {
                // with nothing queued, an activity event is sent at most once a day, never on the first run
                if (firstRunFlag.compareAndSet(true, false) ||
                        (System.currentTimeMillis() - SharedPrefsUtil.get(context, "KEY_STATISTICS_UPLOAD_ACTIVE_BACKGROUP", 0L)) < 86400000L
                        ) {
                    // Reached on the process's first empty run, or when the last activity event
                    // was under 86400000 ms (24 h) ago, for example 3600000 ms ago. The stored
                    // time defaults to 0, so after the first run an activity event is due at once.
                    if (jobService != null) {
                        jobService.jobFinished(jobParameters, false);
                    }
                    return;
                } else {
                    // Recorded before the upload, so even a failed send waits a day before the
                    // next activity event.
                    SharedPrefsUtil.put(context, "KEY_STATISTICS_UPLOAD_ACTIVE_BACKGROUP", System.currentTimeMillis());
                    events = new ArrayList<>();
                    events.add(new EventRecord(deviceActivityKey, String.valueOf(System.currentTimeMillis()), null));
                }
            }
        } else {
            // lastEventTime stays 0 here, so a successful upload deletes nothing further.
            events = new ArrayList<>();
            events.add(new EventRecord("refuse_to_collect_data", String.valueOf(System.currentTimeMillis()), null));
            EventDbHelper.getInstance().clearEvents();
        }

        // The identifier fields become empty strings when collectData is false.
        DeviceInfo deviceInfo = new DeviceInfo(
                DeviceInfoUtil.getVersionCode(context),
                DeviceInfoUtil.getPackageName(context),
                DeviceInfoUtil.getVersionName(context),
                DeviceInfoUtil.getLanguage(),
                DeviceInfoUtil.getOsVersion(),
                DeviceInfoUtil.getModel(),
                DeviceInfoUtil.getBrand(),
                DeviceInfoUtil.getSdkVersion(),
                DeviceInfoUtil.getResolution(),
                collectData ? DeviceInfoUtil.getAndroidId(context) : "",
                collectData ? DeviceInfoUtil.getImei() : "",
                DeviceInfoUtil.getChannel(context),
                DeviceInfoUtil.getCountry(),
                DeviceInfoUtil.getNetworkType(context),
                DeviceInfoUtil.getRomVersion(),
                DeviceInfoUtil.getBluetoothName(context),
                DeviceInfoUtil.getTimeZone(),
                collectData ? DeviceInfoUtil.getUuid() : ""
       );

        UploadPayload uploadPayload = new UploadPayload(deviceInfo, events);
        Gson gson = new Gson();
        String json = gson.toJson(uploadPayload);
        LogUtil.debug("上传的 json 串：" + json);
        boolean shouldUpload = true;
        int failCount = 0;
        boolean uploadSuccess = false;
        // one attempt plus up to three retries, one second apart
        while (shouldUpload) {
            uploadSuccess = sendPayload(context, json);
            // Failures one to three each sleep 1 s and retry. The fourth makes failCount 4 and
            // stops the loop, so there are at most four POSTs. An interrupted sleep is logged and
            // the loop goes on.
            if (!uploadSuccess && ++failCount <= 3) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                shouldUpload = false;
            }
        }
        if (uploadSuccess) {
            LogUtil.debug("统计数据上传成功!");
            // uploadIfDue and onStartJob compare against this time to decide whether the next
            // upload is due.
            SharedPrefsUtil.put(context, "KEY_STATISTICS_UPLOAD_LAST_TIME", System.currentTimeMillis());
            if (lastEventTime != 0) {
                EventDbHelper.getInstance().deleteEventsBefore(lastEventTime);
            }
            // Needs at least two configured names, and only indexes 0 and 1 are counted.
            if (Statistics.reportEvents != null && Statistics.reportEvents.length >= 2) {
                int firstEventCount = 0;
                int secondEventCount = 0;
                for (EventRecord eventRecord : events) {
                    // With else-if, an event matching both names counts only toward the first.
                    if (eventRecord.eventName.equals(Statistics.reportEvents[0])) {
                        firstEventCount++;
                    } else if (eventRecord.eventName.equals(Statistics.reportEvents[1])) {
                        secondEventCount++;
                    }
                }
                if (firstEventCount > 0) {
                    // Running totals persist across uploads under two separate keys. For example,
                    // a stored 5 plus 3 sent gives 8, which is reported alongside the batch count
                    // 3.
                    long curCount = SharedPrefsUtil.get(context, "KEY_STATISTICS_UPLOAD_KEY_MAX_COUNT", 0L);
                    curCount += firstEventCount;
                    SharedPrefsUtil.put(context, "KEY_STATISTICS_UPLOAD_KEY_MAX_COUNT", curCount);
                    reportSuccess(Statistics.reportEvents[0], firstEventCount, curCount);
                }
                if (secondEventCount > 0) {
                    long curCount = SharedPrefsUtil.get(context, "KEY_STATISTICS_UPLOAD_KEY_MAX_COUNT1", 0L);
                    curCount += secondEventCount;
                    SharedPrefsUtil.put(context, "KEY_STATISTICS_UPLOAD_KEY_MAX_COUNT1", curCount);
                    reportSuccess(Statistics.reportEvents[1], secondEventCount, curCount);
                }
            }

        } else {
            LogUtil.debug("统计数据上传失败!");
            // Same counting as on success, but nothing is persisted and the stored events are not
            // deleted.
            if (Statistics.reportEvents != null && Statistics.reportEvents.length >= 2) {
                int firstEventCount = 0;
                int secondEventCount = 0;
                for (EventRecord eventRecord : events) {
                    if (eventRecord.eventName.equals(Statistics.reportEvents[0])) {
                        firstEventCount++;
                    } else if (eventRecord.eventName.equals(Statistics.reportEvents[1])) {
                        secondEventCount++;
                    }
                }
                if (firstEventCount > 0) {
                    // A 200 response whose body reports failure leaves errorCode at -1.
                    reportFailure(Statistics.reportEvents[0], firstEventCount);
                }
                if (secondEventCount > 0) {
                    reportFailure(Statistics.reportEvents[1], secondEventCount);
                }
            }
        }
        // Finished without a reschedule even after failure. The next periodic run or alarm tries
        // again.
        if (jobService != null) {
            jobService.jobFinished(jobParameters, false);
        }

    }

    private void reportSuccess(String eventKey, int count, long curCount) {
        // The listener gets the suffixed key, while ImmediateUploadTask.upload receives the bare
        // event key with the same map.
        String key = eventKey + "_upload_success";
        HashMap<String, String> map = new HashMap<>();
        map.put("upload_success_count", String.valueOf(count));
        map.put("upload_success_curmax_count", String.valueOf(curCount));
        if (Statistics.listener != null) {
            Statistics.listener.onEvent(key, map);
        }
        ImmediateUploadTask.upload(context, eventKey, map, null);
    }

    private void reportFailure(String eventKey, int count) {
        String key = eventKey + "_upload_fail";
        HashMap<String, String> map = new HashMap<>();
        map.put("upload_fail_count", String.valueOf(count));
        map.put("upload_fail_errorCode", String.valueOf(errorCode));
        map.put("upload_fail_errorMsg", errorMsg);
        if (Statistics.listener != null) {
            Statistics.listener.onEvent(key, map);
        }
        ImmediateUploadTask.upload(context, eventKey, map, null);
        // Cleared so this run's error is not carried into a later report.
        errorCode = -1;
        errorMsg = "";
    }

    private boolean sendPayload(Context context, String json) {
        HttpURLConnection conn = null;
        GZIPOutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        boolean success = false;
        try {
            // Tags this thread's socket traffic with 1 for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(1);
            conn = createConnection(context);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx ends in the non-200 branch with its code
            // recorded.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Matches the GZIPOutputStream wrapping the body below.
            conn.setRequestProperty("Content-encoding", "gzip");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("charset", "utf-8");
            conn.connect();
            os = new GZIPOutputStream(conn.getOutputStream());
            os.write(json.getBytes("UTF-8"));
            os.flush();
            // Closing writes the gzip trailer before the response is read. Nulling the stream
            // keeps finally from closing it twice.
            os.close();
            os = null;
            String responseString = null;
            if (conn.getResponseCode() == 200) {
                byte[] buffer = new byte[1024];
                is = conn.getInputStream();
                // Gzip decoding applies only when the response declares it; otherwise the bytes
                // are read as they are.
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    is = new GZIPInputStream(is);
                }
                baos = new ByteArrayOutputStream();
                int len;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                responseString = baos.toString("UTF-8");
                Gson gson = new Gson();
                ApiResponse resp = gson.fromJson(responseString, ApiResponse.class);
                // A 200 counts only if the body parses to an ApiResponse reporting success. A null
                // result fails, and an unparseable body throws into the catch.
                if (resp != null && resp.isSuccess()) {
                    success = true;
                } else {
                    success = false;
                }
            } else {
                success = false;
                errorCode = conn.getResponseCode();
                errorMsg = String.valueOf(conn.getResponseMessage());
            }

            LogUtil.debug("respone code:" + conn.getResponseCode() + " msg:" + responseString);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, including a timeout, yields false with errorMsg set from it, and
            // errorCode keeps its earlier value.
            errorMsg = String.valueOf(ex);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    public static HttpURLConnection createConnection(Context context) throws IOException {
        // Debug mode posts to a separate test path.
        String urlStr = Statistics.debug ? "https://stats-upload.example/api/test/log" : "https://stats-upload.example/api/log";
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 20 s to connect and 20 s per read. A timeout throws and counts as a failed attempt in
        // sendPayload.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        return conn;
    }

}
