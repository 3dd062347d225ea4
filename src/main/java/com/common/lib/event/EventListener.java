/*
 * Callback receiving an event by name with untyped data.
 */
package com.common.lib.event;

public interface EventListener {

    void onEvent(String name, Object data);
}
