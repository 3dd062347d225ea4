/*
 * Runs the statistics SDK under Robolectric against a server and checks the whole path: reporting
 * events, storing them in EventDbHelper, running uploads through a scheduled job or an alarm
 * broadcast, and the listener calls made about each upload. setUp resets the SDK's statics and
 * calls init again with a listener that records every callback, naming pay and share as the events
 * sent at once. All tests share one server, started once for the class; each test clears its
 * upload list and turns it back on.
 */
package com.calsario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.calsario.sdk.model.ApiResponse;
import com.calsario.sdk.model.EventRecord;
import com.calsario.sdk.service.JobSchedulerCompatReceiver;
import com.calsario.sdk.service.JobSchedulerService;
import com.calsario.sdk.service.ImmediateUploadTask;
import com.calsario.sdk.storage.EventDbHelper;
import com.calsario.sdk.util.SharedPrefsUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static com.ralsalia.calendar.testing.TestSupport.setStatic;

// the SDK on its own, in a plain host app: the calendar app's start-up is tested with the app
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsTest {

    private static StandInServer server;
    /**
     * Holds listener names in arrival order. poll with a timeout waits for callbacks that come
     * from the SDK's worker threads.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Keeps the last properties for each name; a later call with the same name replaces the
     * earlier map.
     */
    private final ConcurrentHashMap<String, HashMap<String, String>> heardProperties = new ConcurrentHashMap<>();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // each test starts as a fresh process would: the SDK's statics belong to the earlier test's app
        setStatic(Statistics.class, "initialized", new AtomicBoolean(false));
        setStatic(Statistics.class, "state", Statistics.EnableState.None);
        setStatic(EventDbHelper.class, "instance", null);
        server.stats.uploads.clear();
        server.stats.available = true;
        app = RuntimeEnvironment.getApplication();
        // The listener may run on any thread that reports, so both fields are concurrent
        // collections.
        Statistics.init(app, (name, properties) -> {
            heardProperties.put(name, properties);
            heard.add(name);
        }, "pay", "share");
    }

    @Test
    public void enabledSessionIsRecordedAndUploadScheduled() throws Exception {
        Statistics.setEnabled(true);
        // The assertions below expect that pausing the activity after setup records a session
        // event named after the activity class.
        Robolectric.buildActivity(Activity.class).setup().pause();

        // await retries until the lambda returns a non-null value, so returning null for an empty
        // store keeps it waiting.
        List<EventRecord> events = await(() -> {
            List<EventRecord> stored = EventDbHelper.getInstance().loadEvents().events;
            return stored.isEmpty() ? null : stored;
        });
        assertEquals(1, events.size());
        assertEquals("Activity", events.get(0).eventName);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        await(() -> scheduler.getAllPendingJobs().isEmpty() ? null : true);
        // The upload job is scheduled with id 0, the only id that jobWithNothingToDoIsFinished
        // shows starting work.
        assertEquals(0, scheduler.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void listedEventIsStoredAndSentAtOnce() throws Exception {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("item", "gold");
        // pay is one of the names given to init, so it is sent at once as well as stored.
        Statistics.reportEvent("pay", properties);

        // the collector's answer comes gzip-compressed; read, it counts as success and is not resent
        assertEquals("pay_new_upload_success", heard.poll(10, TimeUnit.SECONDS));
        assertEquals(1, server.stats.uploads.size());
        JsonObject sent = server.stats.uploads.get(0).getAsJsonArray("et").get(0).getAsJsonObject();
        assertEquals("pay_new", sent.get("en").getAsString());
        assertEquals("gold", sent.getAsJsonArray("rlt").get(0).getAsJsonObject().get("v").getAsString());
        // The stored record keeps the reported name, while the uploaded one carries the _new
        // suffix.
        assertEquals("pay", EventDbHelper.getInstance().loadEvents().events.get(0).eventName);

        server.stats.available = false;
        // null properties are accepted, and the failure callback uses the same _new name.
        Statistics.reportEvent("share", null);
        assertEquals("share_new_upload_fail", heard.poll(15, TimeUnit.SECONDS));
    }

    @Test
    public void statisticsWithTheDeviceIdsGoOverTls() throws Exception {
        // Only the class of the connection is checked; nothing is sent.
        assertTrue(ImmediateUploadTask.openConnection(app) instanceof HttpsURLConnection);
    }

    @Test
    public void unlistedEventIsOnlyStored() throws Exception {
        Statistics.reportEvent("open", null);
        await(() -> EventDbHelper.getInstance().loadEvents().events.isEmpty() ? null : true);
        // The half-second wait gives an immediate upload time to start, so the empty checks below
        // show that none did.
        Thread.sleep(500);
        assertTrue(server.stats.uploads.isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void scheduledUploadSendsStoredEventsAndDeletesThemOnSuccess() throws Exception {
        store("open", 100);
        // the alarm's broadcast while the collector fails: the events stay, the alarm is re-armed
        server.stats.available = false;
        // An explicit intent to the compat receiver, delivered by idling the main looper.
        app.sendBroadcast(new Intent("com.calsario.sdk.action.UPLOADJOB").setClass(app, JobSchedulerCompatReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm() != null);
        // Gives the failing upload time to finish before checking that the event stayed.
        Thread.sleep(5000);
        assertEquals(1, EventDbHelper.getInstance().loadEvents().events.size());
        // -1 is the default passed to get, so this shows no upload time was stored by the failed
        // run.
        assertEquals(-1L, (long) SharedPrefsUtil.get(app, "KEY_STATISTICS_UPLOAD_LAST_TIME", -1L));

        // the job the system starts: sent with the device header, then deleted
        server.stats.available = true;
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // true means the job goes on in the background; its end is seen through the shadow's
        // finished flag.
        assertTrue(service.onStartJob(jobParameters(0)));
        await(() -> shadowOf(service).getIsJobFinished() ? true : null);
        JsonObject upload = server.stats.uploads.get(0);
        assertEquals("com.ralsalia.calendar", upload.getAsJsonObject("he").get("pk").getAsString());
        assertEquals("GP", upload.getAsJsonObject("he").get("chn").getAsString());
        assertEquals("open", upload.getAsJsonArray("et").get(0).getAsJsonObject().get("en").getAsString());
        assertTrue(EventDbHelper.getInstance().loadEvents().events.isEmpty());

        // the stored upload time gates the next run
        store("open", 200);
        // Straight after a successful run, the stored time blocks a new upload, so the count stays
        // at one though an event waits.
        service.onStartJob(jobParameters(0));
        Thread.sleep(1000);
        assertEquals(1, server.stats.uploads.size());
    }

    @Test
    public void jobWithNothingToDoIsFinished() throws Exception {
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // A job id other than 0 returns false at once.
        assertFalse(service.onStartJob(jobParameters(1)));
        // With a recent upload time, the job still returns true and then finishes on its own.
        SharedPrefsUtil.put(app, "KEY_STATISTICS_UPLOAD_LAST_TIME", System.currentTimeMillis());
        assertTrue(service.onStartJob(jobParameters(0)));
        await(() -> shadowOf(service).getIsJobFinished() ? true : null);
    }

    @Test
    public void uploadCountsSuccessesOfTheFirstTwoListedEvents() throws Exception {
        // Two pay events and one share event are stored without being sent, so the job uploads all
        // three together.
        store("pay", 100);
        store("pay", 200);
        store("share", 300);
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        service.onStartJob(jobParameters(0));
        await(() -> shadowOf(service).getIsJobFinished() ? true : null);
        await(() -> heardProperties.get("share_upload_success"));
        // Both counts are 2, one for each stored pay event.
        assertEquals("2", heardProperties.get("pay_upload_success").get("upload_success_count"));
        assertEquals("2", heardProperties.get("pay_upload_success").get("upload_success_curmax_count"));
        assertEquals("1", heardProperties.get("share_upload_success").get("upload_success_count"));
        // the two counts are sent after the events
        await(() -> server.stats.uploads.size() == 3 ? true : null);
    }

    @Test
    public void emptyQueueSendsTheActivityEventAtMostOnceADay() throws Exception {
        // Sets UploadTask's flag by class name before the first of the three runs.
        setStatic(Class.forName("com.calsario.sdk.service.UploadTask"), "firstRunFlag", new AtomicBoolean(true));
        for (int run = 0; run < 3; run++) {
            JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
            // Clearing the upload time before each run keeps the time gate from stopping runs two
            // and three, so only the once-a-day rule limits them.
            SharedPrefsUtil.put(app, "KEY_STATISTICS_UPLOAD_LAST_TIME", -1L);
            service.onStartJob(jobParameters(0));
            await(() -> shadowOf(service).getIsJobFinished() ? true : null);
        }
        // the first run of a process sends nothing, the second the activity event, the third nothing
        assertEquals(1, server.stats.uploads.size());
        assertEquals("t_device_activity", server.stats.uploads.get(0).getAsJsonArray("et").get(0).getAsJsonObject().get("en").getAsString());
    }

    @Test
    public void disablingRemovesJobsClearsEventsAndRefusesOnce() throws Exception {
        Statistics.setEnabled(true);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Waits until enabling has scheduled a job, so the later empty check shows that disabling
        // cancelled it.
        await(() -> scheduler.getAllPendingJobs().isEmpty() ? null : true);
        store("open", 100);

        Statistics.setEnabled(false);
        await(() -> server.stats.uploads.isEmpty() ? null : true);
        assertEquals("refuse_to_collect_data", server.stats.uploads.get(0).getAsJsonArray("et").get(0).getAsJsonObject().get("en").getAsString());
        assertEquals("", server.stats.uploads.get(0).getAsJsonObject("he").get("ad").getAsString());
        assertTrue(EventDbHelper.getInstance().loadEvents().events.isEmpty());
        await(() -> scheduler.getAllPendingJobs().isEmpty() ? true : null);

        // A session after disabling must not be stored, and a second disable must not send another
        // refusal: the upload count stays at 1.
        Robolectric.buildActivity(Activity.class).setup().pause();
        Statistics.setEnabled(false);
        Thread.sleep(1000);
        assertEquals(1, server.stats.uploads.size());
        assertTrue(EventDbHelper.getInstance().loadEvents().events.isEmpty());
    }

    @Test
    public void storeKeepsTimeOrderAndDeletesUpToATime() {
        EventDbHelper db = EventDbHelper.getInstance();
        // Stored out of order; loadEvents returns them by time and reports the newest, 300, as
        // lastEventTime.
        store("c", 300);
        store("a", 100);
        store("b", 200);
        EventDbHelper.EventBatch batch = db.loadEvents();
        assertEquals("a", batch.events.get(0).eventName);
        assertEquals("c", batch.events.get(2).eventName);
        assertEquals(300, batch.lastEventTime);
        // Deletes events at or before 200: a and b go, and c at 300 stays.
        db.deleteEventsBefore(200);
        batch = db.loadEvents();
        assertEquals(1, batch.events.size());
        assertEquals("c", batch.events.get(0).eventName);
    }

    @Test
    public void collectorAnswerCountsOnlyWithOkAndABody() {
        Gson gson = new Gson();
        // Success needs both msg OK and a body_size other than 0; failing either check gives
        // false.
        assertTrue(gson.fromJson("{\"msg\":\"OK\",\"body_size\":12}", ApiResponse.class).isSuccess());
        assertFalse(gson.fromJson("{\"msg\":\"OK\",\"body_size\":0}", ApiResponse.class).isSuccess());
        assertFalse(gson.fromJson("{\"msg\":\"FAIL\",\"body_size\":12}", ApiResponse.class).isSuccess());
    }

    private static void store(String name, long time) {
        // The time goes both into the record's JSON as a string and into the separate time
        // argument; the tests rely on that argument for order and deletion.
        EventDbHelper.getInstance().saveEvent(new Gson().toJson(new EventRecord(name, String.valueOf(time), null)), time);
    }

    private static JobParameters jobParameters(int jobId) {
        // Builds parameters that carry just a job id; every other argument is null, 0 or false.
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }
}
