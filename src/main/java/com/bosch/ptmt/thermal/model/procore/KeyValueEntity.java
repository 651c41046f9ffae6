package com.bosch.ptmt.thermal.model.procore;

/**
 * A spinner entry of the target-folder screen: the id (key) and the display name (value) of a
 * company, project or folder.
 */
public class KeyValueEntity {

    private String key;
    private String value;

    public KeyValueEntity() {
    }

    public KeyValueEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The spinner's ArrayAdapter shows each entry through toString(), so this is the name.
     */
    @Override
    public String toString() {
        return value;
    }
}
