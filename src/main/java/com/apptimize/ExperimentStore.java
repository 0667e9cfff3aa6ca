/*
 * Keeps this session's configurations in a concurrent map keyed by test or variable name, and
 * turns every tracked call into one tab-separated line on the event queue. Each line is the
 * session id, the event type, the id and the properties map's toString, for example
 * "<session>\tMetric\tscore\t{value=3.5}". Reading a key through recordAccess queues an Access
 * line and, when the entry is a test variant, tells each run listener which variant method
 * applies. The listeners are held in a copy-on-write list, so one can be added while others are
 * being notified.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the configurations that arrived for this session and queues what the app tracks.
 */
public class ExperimentStore {
    private final QueueProvider eventQueue;
    /**
     * A new random id for each store instance, which prefixes every line this store queues.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final Map<String, ConfigInfo> infos = new ConcurrentHashMap<String, ConfigInfo>();
    private final CopyOnWriteArrayList<Apptimize.OnExperimentRunListener> runListeners =
            new CopyOnWriteArrayList<Apptimize.OnExperimentRunListener>();

    public ExperimentStore(QueueProvider eventQueue) {
        this.eventQueue = eventQueue;
    }

    public void putInfo(String key, ConfigInfo info) {
        infos.put(key, info);
    }

    public ConfigInfo getInfo(String key) {
        return infos.get(key);
    }

    public void removeVariable(String key) {
        infos.remove(key);
    }

    public void recordAccess(String key) {
        // The Access line is queued whether or not the key exists; the empty map prints as {}.
        trackEvent(key, EventType.Access, Collections.<String, Object>emptyMap());
        ConfigInfo info = infos.get(key);
        // Plain variables and missing keys notify no listener.
        if (info instanceof TestVariantInfo) {
            for (Apptimize.OnExperimentRunListener listener : runListeners) {
                listener.onExperimentRun(key, ((TestVariantInfo) info).getMethodName());
            }
        }
    }

    public void addRunListener(Apptimize.OnExperimentRunListener runListener) {
        runListeners.add(runListener);
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Builds a new map on each call, holding only the test-variant entries; later changes to the
     * store don't show in it.
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        for (Map.Entry<String, ConfigInfo> entry : infos.entrySet()) {
            if (entry.getValue() instanceof TestVariantInfo) {
                testInfos.put(entry.getKey(), (TestVariantInfo) entry.getValue());
            }
        }
        return testInfos;
    }

    public void trackEvent(String id, EventType type, Map<String, Object> properties) {
        eventQueue.getQueue().add(sessionId + "\t" + type + "\t" + id + "\t" + properties);
    }

    public void trackMetric(String metricId, double metric) {
        // The value is boxed as a Double, so a metric of 1 prints as {value=1.0}.
        trackEvent(metricId, EventType.Metric, Collections.<String, Object>singletonMap("value", metric));
    }

    public void trackAmount(String amountId, double amount) {
        trackEvent(amountId, EventType.Amount, Collections.<String, Object>singletonMap("value", amount));
    }

    public void setAttribute(String attributeName, Object attributeValue) {
        trackEvent(attributeName, EventType.Attribute, Collections.singletonMap("value", attributeValue));
    }

    public void logEvent(Event event) {
        trackEvent(event.name, EventType.Event, event.properties);
    }

    public void setEventProperty(Event event, String propertyName, Object propertyValue) {
        // Changes the event itself; the change shows up the next time that event is logged.
        event.properties.put(propertyName, propertyValue);
    }

    public void setEventProperties(Event event, Map<String, Object> properties) {
        event.properties.putAll(properties);
    }

    public Map<String, Object> getEventProperties(Event event) {
        // Returns the event's live map, not a copy.
        return event.properties;
    }
}
