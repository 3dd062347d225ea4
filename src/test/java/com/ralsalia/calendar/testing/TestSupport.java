package com.ralsalia.calendar.testing;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Waiting for the app's background threads, and resetting the singletons a process would start without. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Sets a static field, as a fresh process would have it. */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Sets a field of a singleton, as a fresh process would have it. */
    public static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Polls until the condition gives a non-null value (15 s at most) and returns it. */
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        T value;
        while ((value = condition.call()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
        return value;
    }
}
