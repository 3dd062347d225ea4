/*
 * Keeps a process-wide registry of named HandlerThreads and posts work to them or to the main
 * thread. createLooper starts a thread and records it; its Handler is created only when the looper
 * is prepared on that thread, so postToLooper returns false until then, and onPrepared is the hook
 * to wait for. quitLooper removes the entry, stops the looper and waits for the thread to end.
 */
package com.ralsalia.base.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.common.base.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LooperManager {

	/**
	 * Holding the instance in a nested class delays creation until the first getInstance call.
	 */
	private static class InstanceHolder {
		private static LooperManager instance = new LooperManager();
	}

	public static LooperManager getInstance() {
		return InstanceHolder.instance;
	}

	private Map<String, HandlerThread> loopers;
	private volatile boolean enabled = true;
	private final Handler mainHandler;

	private LooperManager() {
		// The map is synchronized because getLooper and postToLooper read it without taking the
		// manager's lock.
		loopers = Collections.synchronizedMap(new HashMap<String, HandlerThread>(10));
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public Looper getLooper(String name) {
		HandlerThread thread = loopers.get(name);
		if (thread == null) {
			thread = createLooper(name, null);
		}
		// HandlerThread.getLooper blocks until the new thread has prepared its looper.
		return thread.getLooper();
	}

	public void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public void postDelayed(Runnable runnable, long delay) {
		mainHandler.postDelayed(runnable, delay);
	}

	public boolean postToLooper(String name, Runnable runnable) {
		boolean success = false;
		HandlerThread thread = loopers.get(name);
		if (thread != null && thread.isAlive()) {
			LooperThread loopThread = (LooperThread) thread;
			if (loopThread.handler != null) {
				success = loopThread.handler.post(runnable);
			}
		}
		return success;
	}

	public synchronized HandlerThread createLooper(String name, Runnable onPrepared) {
		HandlerThread thread = null;
		if (!enabled) {
			Logger.e("LooperCenter", "not allow create looper");
		} else {
			thread = loopers.get(name);
			// A duplicate name is logged and the existing thread returned, without running the new
			// onPrepared.
			if (thread != null) {
				Logger.e("LooperCenter", "the looper(name = %s) exists", name);
			} else {
				thread = new LooperThread(name, onPrepared);
				loopers.put(name, thread);
				thread.start();
			}
		}
		return thread;
	}

	public synchronized void quitLooper(String name) {
		HandlerThread thread = loopers.get(name);
		if (thread == null) {
			Logger.e("LooperCenter", "the looper(name = %s) not exists", name);
		} else {
			loopers.remove(name);
			thread.quit();
			try {
				thread.interrupt();
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private static class LooperThread extends HandlerThread {

		Handler handler;
		final Runnable onPrepared;

		public LooperThread(String name, Runnable onPrepared) {
			super(name);
			this.onPrepared = onPrepared;
		}

		@Override
		protected void onLooperPrepared() {
			Logger.i("LooperCenter", "the looper(name = %s) prepared!", getName());
			handler = new Handler(getLooper());
			if (onPrepared != null) {
				onPrepared.run();
			}
		}
	}
}
