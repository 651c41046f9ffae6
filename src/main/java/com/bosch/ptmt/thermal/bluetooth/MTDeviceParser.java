package com.bosch.ptmt.thermal.bluetooth;

import java.util.UUID;

/**
 * Defines methods to parse manufacturer specific data encoded in advertising packets.
 */
public interface MTDeviceParser {

    /**
     *
     * @return device advertising name
     */
	String getAdvertisingName();
	/**
	 * Each getter returns a value carried in the advertising data, not one queried from a
	 * connected device.
	 */
	String getMacAddress();
	String getDisplayName();
	String getBareToolNr();
	UUID getServiceUUID();
	String getSerialNr();
	boolean isBackupSupplyLow();
	int getMainSupplyChargeState();
	boolean isToolLocked();
	boolean isELOWakeUpAllowed();
    boolean isConnectable();

}
