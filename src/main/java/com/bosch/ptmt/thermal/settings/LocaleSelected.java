/*
 * Callback that hands a chosen language label to its listener.
 */
package com.bosch.ptmt.thermal.settings;

public interface LocaleSelected {
    void onLocaleSelected(String language);
}
