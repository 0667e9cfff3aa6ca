/*
 * A named event whose mutable property map the store fills in and sends with logEvent.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class Event {
    final String name;
    final Map<String, Object> properties = new HashMap<String, Object>();

    public Event(String name) {
        this.name = name;
    }
}
