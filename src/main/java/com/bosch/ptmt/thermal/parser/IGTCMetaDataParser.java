/*
 * Contract for cutting the metadata bytes out of raw device data and decoding them into a
 * GTCMetaDataContainer.
 */
package com.bosch.ptmt.thermal.parser;

import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;

public interface IGTCMetaDataParser {

    void setConnectedDevice(String deviceName);
    byte[] readMetaDataBytes(byte[] data);
    GTCMetaDataContainer parseMetaDataBytes(byte[] data);
}
