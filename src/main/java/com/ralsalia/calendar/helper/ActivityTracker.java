package com.ralsalia.calendar.helper;

import android.app.Activity;
import android.os.Looper;
import android.os.MessageQueue;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An utility class to track the top of activity stack
 */
public class ActivityTracker {

    /**
     * Activity reference class used to notify when the referred
     * activity is garbage collected.
     */
    public static class ActivityRef extends WeakReference<Activity> {
        public ActivityRef(Activity referent, ReferenceQueue<? super Activity> q) {
            super(referent, q);
        }
    }

    /**
     * Created lazily on the first track() call. The idle handler is added to the looper of
     * whichever thread makes that call, so that thread must have a Looper.
     */
    static ReferenceQueue<Activity> refQueue = null;
    static LinkedList<ActivityRef> refList = new LinkedList<ActivityRef>();

    public static ActivityRef track(Activity activity) {
        if (activity == null)
            throw new IllegalArgumentException("activity is null");

        final ActivityRef ref = new ActivityRef(activity, getQueue());
        // push() adds at the head, so peek() in getCurrentActivity() returns the most recently
        // tracked activity.
        refList.push(ref);

        return ref;
    }

    private static ReferenceQueue<Activity> getQueue() {
        if (refQueue == null) {
            refQueue = new ReferenceQueue<Activity>();
            RefCleaner cleaner = new RefCleaner(refList, refQueue);
            MessageQueue messageQueue = Looper.myQueue();
            messageQueue.addIdleHandler(cleaner);
        }

        return refQueue;
    }

    /**
     * Removes the specified activity from the referenced list.
     *
     * @param activity The activity to untrack.
     */
    public static void untrack(Activity activity) {
        if (activity == null)
            throw new IllegalArgumentException("activity is null");

        final Iterator<ActivityRef> it = refList.iterator();
        while (it.hasNext()) {
            ActivityRef weakReference = it.next();
            // Matches by identity and removes only the first match. An activity tracked twice
            // keeps its older entry.
            if (weakReference != null && weakReference.get() == activity) {
                it.remove();
                break;
            }
        }
    }

    public static Activity getCurrentActivity() {
        Activity current = null;
        ActivityRef ref;

        // Drops collected references from the head until a live one is found. Returns null when
        // the list is empty.
        while (true) {
            ref = refList.peek();
            if (ref == null) {
                current = null;
                break;
            }

            if (ref.get() != null) {
                current = ref.get();
                break;
            } else {
                // remove it from list, since the activity has been garbage collected.
                refList.pop();
            }
        }

        return current;
    }

    /**
     * A message queue idle handler that removes references of garbage
     * collected activities from the reference list whenever the message
     * queue becomes idle.
     */
    private static class RefCleaner implements MessageQueue.IdleHandler {

        private final LinkedList<ActivityRef> list;
        private final ReferenceQueue<Activity> queue;

        public RefCleaner(LinkedList<ActivityRef> list, ReferenceQueue<Activity> queue) {
            this.list = list;
            this.queue = queue;
        }

        @Override
        public boolean queueIdle() {
            // Removes at most one collected reference per idle pass. Returning true keeps the
            // handler registered, so any others are removed on later idle passes.
            Reference<? extends Activity> ref = queue.poll();
            if (ref != null) {
                list.remove(ref);
            }
            return true;
        }
    }
}
