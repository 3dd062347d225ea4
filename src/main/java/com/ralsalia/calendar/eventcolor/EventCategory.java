/*
 * Holds one event category as an id, a colour value and a display name, with plain getters and
 * setters. It implements Serializable.
 */
package com.ralsalia.calendar.eventcolor;

import java.io.Serializable;

public class EventCategory implements Serializable {
    private int id;
    private int color;
    private String name;

    public EventCategory() {
    }

    /**
     * The id keeps its default of 0 until setId is called.
     */
    public EventCategory(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventCategory) {
            EventCategory category = (EventCategory) o;
            if (category.getId() == id
                    && category.getColor() == color
                    && category.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
