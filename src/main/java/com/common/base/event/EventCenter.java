/*
 * Keeps one copy-on-write listener list per event class in a concurrent map; post walks the list
 * for the event's class and calls each listener in registration order. A listener already
 * registered for a class is not added again, and unregister leaves an empty list in place.
 */
package com.common.base.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts app events to the listeners registered for the event's class, on the posting thread.
 */
public class EventCenter {

    private static final EventCenter instance = new EventCenter();

    private final Map<Class<?>, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    public static EventCenter getInstance() {
        return instance;
    }

    public <T> void register(Class<T> type, EventListener<T> listener) {
        // computeIfAbsent creates the list atomically, and the copy-on-write list lets listeners
        // register or unregister while a post is iterating.
        List<EventListener<?>> list = listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public <T> void unregister(Class<T> type, EventListener<T> listener) {
        List<EventListener<?>> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void post(T event) {
        // Lookup is by the event's exact runtime class, so listeners registered for a superclass
        // or interface are not called; a null event throws NullPointerException.
        List<EventListener<?>> list = listeners.get(event.getClass());
        if (list != null) {
            for (EventListener<?> listener : list) {
                ((EventListener<T>) listener).onEvent(event);
            }
        }
    }
}
