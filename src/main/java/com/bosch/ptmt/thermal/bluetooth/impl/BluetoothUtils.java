package com.bosch.ptmt.thermal.bluetooth.impl;

import java.util.Locale;

/**
 * Tells the measuring devices apart by their Bluetooth names, e.g. "Bosch GLM100C". Spaces and
 * case are ignored when the model is compared.
 */
public class BluetoothUtils {

    private BluetoothUtils() {
    }

    /**
     * A device of the maker: its name contains "bosch" in any case.
     */
    public static boolean validateDeviceName(String name) {
        return name != null && name.toLowerCase(Locale.getDefault()).contains("bosch");
    }

    public static boolean validateGLM50Name(MTBluetoothDevice device) {
        return hasModel(device, "GLM50");
    }

    public static boolean validateGLM100Name(MTBluetoothDevice device) {
        return hasModel(device, "GLM100");
    }

    /**
     * The GLM120 is the device that connects over Bluetooth Low Energy.
     */
    public static boolean validateGLM120Name(MTBluetoothDevice device) {
        return hasModel(device, "GLM120");
    }

    public static boolean validateGISName(MTBluetoothDevice device) {
        return hasModel(device, "GIS");
    }

    /**
     * Devices that speak the EDC messages (GLM50, GLM120); the GLM100 speaks the sync messages.
     */
    public static boolean validateEDCDevice(MTBluetoothDevice device) {
        return validateGLM50Name(device) || validateGLM120Name(device);
    }

    private static boolean hasModel(MTBluetoothDevice device, String model) {
        if (device == null || device.getDisplayName() == null) {
            return false;
        }
        return device.getDisplayName().replace(" ", "").toUpperCase(Locale.US).contains(model);
    }
}
