package com.ralsadex.base.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for work that must stay off the UI thread.
 */
public class ThreadPool {

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ralsadex-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnNonUIThread(Runnable runnable) {
        executor.execute(runnable);
    }
}
