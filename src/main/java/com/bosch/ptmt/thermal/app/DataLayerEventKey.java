/*
 * Maps each analytics field to the string key that DataLayerImpl uses for it in its data map.
 */
package com.bosch.ptmt.thermal.app;

public enum DataLayerEventKey {
    ACTION("event_action"),
    LABEL("event_label"),
    VALUE("event_value");
    private final String event;

    DataLayerEventKey(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

}
