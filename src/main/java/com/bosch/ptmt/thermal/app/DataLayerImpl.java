/*
 * Holds one analytics payload of action, label and value, fixed at construction. getData returns
 * it as a map keyed by the DataLayerEventKey strings.
 */
package com.bosch.ptmt.thermal.app;

import com.bosch.ptmt.thermal.ui.interfaces.DataLayer;

import java.util.HashMap;
import java.util.Map;

public class DataLayerImpl implements DataLayer {

    private final String action;
    private final String label;
    private final Object value;

    public DataLayerImpl(String action, String label, Object value) {
        this.action = action;
        this.label = label;
        this.value = value;
    }

    @Override
    public Map<String, Object> getData() {
        // Each call builds a new HashMap, so callers may change the result. A null field becomes a
        // null value under its key, not a missing key.
        Map<String, Object> data = new HashMap<>();
        data.put(DataLayerEventKey.ACTION.getEvent(), action);
        data.put(DataLayerEventKey.LABEL.getEvent(), label);
        data.put(DataLayerEventKey.VALUE.getEvent(), value);
        return data;
    }

}
