/*
 * Drives periodic statistics uploads through the platform JobScheduler. scheduleJob replaces a job
 * with a periodic one that needs any network, and cancelAllJobs drops every job of the app. Both
 * run on the static pool and hold the shared lock, so their bodies never overlap. When job id 0
 * starts, onStartJob hands a due check to the pool, and either that check or the UploadTask it
 * runs calls jobFinished.
 */
package com.calsario.sdk.service;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.calsario.sdk.Statistics;
import com.calsario.sdk.util.LogUtil;
import com.calsario.sdk.util.SharedPrefsUtil;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("all")
public class JobSchedulerService extends JobService {

    /**
     * Same sizing as the receiver's pool but a separate instance: at most five tasks at once, none
     * queued.
     */
    static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS, new SynchronousQueue(), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            LogUtil.debug("上传的动作过于频繁，请调节上传间隔");
            // onStartJob submits its task, so it sees a rejected one as cancelled
            if (r instanceof Future) {
                ((Future<?>) r).cancel(false);
            }
        }
    });

    static {
        executor.allowCoreThreadTimeOut(false);
    }

    /**
     * Serialises the scheduleJob and cancelAllJobs bodies, which may run on different pool
     * threads.
     */
    private static Lock lock = new ReentrantLock();

    public static void scheduleJob(final Context context, final int jobId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // Cancelling the id first leaves exactly one job for it after repeated calls.
                    scheduler.cancel(jobId);
                    // This is 910000 ms in debug or 7260000 ms otherwise, slightly longer than the
                    // 900000 or 7200000 ms gap that onStartJob requires. A run one period after a
                    // success therefore finds the upload due.
                    long intervalMillis = Statistics.debug ? 15 * 60 * 1000 + 10 * 1000 : 2 * 60 * 60 * 1000 + 1 * 60 * 1000;
                    JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, JobSchedulerService.class));
                    // Backoff is 50 ms, linear. NETWORK_TYPE_ANY holds the job
                    // until some network is connected.
                    scheduler.schedule(builder.setPeriodic(intervalMillis)
                            .setBackoffCriteria(50, JobInfo.BACKOFF_POLICY_LINEAR)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .build());
                } catch (Throwable t) {
                    // scheduling errors are ignored
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    public static void cancelAllJobs() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    // Reads the global Statistics.context. If that is null, the exception lands in
                    // the catch and nothing is cancelled.
                    JobScheduler scheduler = (JobScheduler) Statistics.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    scheduler.cancelAll();
                } catch (Throwable t) {
                    // cancellation errors are ignored
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Only job id 0 does work. Any other id returns false, telling the system the job is
        // already done.
        if (params.getJobId() == 0) {
            Future<?> task = executor.submit(new Runnable() {
                @Override
                public void run() {
                    // A missing timestamp reads as -1, so a first run is always due.
                    long lastRunTime = SharedPrefsUtil.get(JobSchedulerService.this, "KEY_STATISTICS_UPLOAD_LAST_TIME", -1L);
                    if (System.currentTimeMillis() - lastRunTime >= (Statistics.debug ? 15 * 60 * 1000 : 2 * 60 * 60 * 1000)) {
                        // Passing this service and params lets UploadTask call jobFinished itself,
                        // as the true return below requires.
                        UploadTask uploadTask = new UploadTask(JobSchedulerService.this, JobSchedulerService.this, params, true);
                        uploadTask.run();
                    } else {
                        jobFinished(params, false);
                    }
                }
            });
            // True means the work goes on in the pool thread. If the pool was full, the handler
            // cancelled the FutureTask, so this returns false and the system treats the job as
            // finished.
            return !task.isCancelled();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to retry a stopped run. The periodic schedule stays in place.
        return false;
    }


}
