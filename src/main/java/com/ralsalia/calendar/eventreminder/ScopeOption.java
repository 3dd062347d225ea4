/*
 * Pairs a scope code with its display label; the value comes first, unlike in RepeatOption.
 */
package com.ralsalia.calendar.eventreminder;

public class ScopeOption {
    private String label;
    private int value;

    public ScopeOption(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }
}
