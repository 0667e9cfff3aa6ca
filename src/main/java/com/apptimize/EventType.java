package com.apptimize;

/**
 * Kinds of tracked entry; the constant's name is the second field of each queued line.
 */
public enum EventType {
    Event, Metric, Amount, Attribute, Access
}
