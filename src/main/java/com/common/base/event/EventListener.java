/*
 * Callback that EventCenter calls with each event of its registered class.
 */
package com.common.base.event;

public interface EventListener<T> {

    void onEvent(T event);
}
