package com.ralsalia.calendar.push;

/**
 * Intent action  when control push service.
 */
public enum PushAction {
    Periodicity,
    KeyEventStart,
    KeyEventUpgrade,
    KeyEventBackground,
    KeyEventImmediate,
    KeyEventDebug,
}
