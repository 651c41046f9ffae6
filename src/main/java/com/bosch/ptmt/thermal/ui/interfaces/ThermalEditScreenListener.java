package com.bosch.ptmt.thermal.ui.interfaces;

/**
 * Two switches that turn the temperature values off and on.
 */
public interface ThermalEditScreenListener {

     /*
     *Interface Screen Listener for thermal forward and backward motion
     * */
     void disableTempValues();
     void enableTempValues();
}
