package com.ralsadex.faext;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's analytics wrapper (it forwards to a hosted analytics service that no
 * machine here reaches). It keeps each event it is told, in order, so a run can see them.
 */
public class FAStats {

    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    public static void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(parameters == null || parameters.isEmpty() ? eventName : eventName + " " + parameters);
    }
}
