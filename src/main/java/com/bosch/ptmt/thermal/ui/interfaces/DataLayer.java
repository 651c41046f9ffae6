package com.bosch.ptmt.thermal.ui.interfaces;

import java.util.Map;

/**
 * Exposes its data as a map with string keys.
 */
public interface DataLayer {

    /*
     * Retrieving Data.
     * @return Map<String, Object>
     * */
    Map<String, Object> getData();
}
