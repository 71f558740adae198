/*
 * Collects a session's key-value metrics and its event names under one lock, so they can be added
 * from any thread.
 */
package com.belriza.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The metrics of one streamed session, sent to the server with ApiClient.updateSessionMetrics.
 */
public class SessionStats {
    private final Map<String, Object> stats = new HashMap<String, Object>();
    private final List<String> events = new ArrayList<String>();

    public synchronized void put(String key, Object value) {
        stats.put(key, value);
    }

    synchronized void addEvent(String event) {
        events.add(event);
    }

    public synchronized Map<String, Object> getStats() {
        // Returns copies, with the events list under the "events" key, which replaces any metric
        // put with that key.
        Map<String, Object> result = new HashMap<String, Object>(stats);
        result.put("events", new ArrayList<String>(events));
        return result;
    }
}
