/*
 * Decodes the seven one-byte fields of a settings reply, in payload order, each read as unsigned
 * 0..255.
 */
package com.bosch.mtprotocol.glm100C.message.settings;

/**
 * The settings of a device, the reply to CMD_GET_SETTINGS. Payload, one byte each:
 * measurementUnit, angleUnit, backlightMode, speakerEnabled, laserPointerEnabled,
 * spiritLevelEnabled, dispRotationEnabled.
 */
public class SettingsMessage {

    private final int measurementUnit;
    private final int angleUnit;
    private final int backlightMode;
    private final int speakerEnabled;
    private final int laserPointerEnabled;
    private final int spiritLevelEnabled;
    private final int dispRotationEnabled;

    /**
     * Needs at least 7 bytes: a shorter payload throws ArrayIndexOutOfBoundsException, and later
     * bytes are ignored. The & 0xFF masks turn a byte such as 0xFF into 255 instead of -1.
     */
    public SettingsMessage(byte[] payload) {
        measurementUnit = payload[0] & 0xFF;
        angleUnit = payload[1] & 0xFF;
        backlightMode = payload[2] & 0xFF;
        speakerEnabled = payload[3] & 0xFF;
        laserPointerEnabled = payload[4] & 0xFF;
        spiritLevelEnabled = payload[5] & 0xFF;
        dispRotationEnabled = payload[6] & 0xFF;
    }

    public int getMeasurementUnit() {
        return measurementUnit;
    }

    public int getAngleUnit() {
        return angleUnit;
    }

    public int getBacklightMode() {
        return backlightMode;
    }

    /**
     * Values are returned as sent; none is checked or turned into a boolean here.
     */
    public int getSpeakerEnabled() {
        return speakerEnabled;
    }

    public int getLaserPointerEnabled() {
        return laserPointerEnabled;
    }

    public int getSpiritLevelEnabled() {
        return spiritLevelEnabled;
    }

    public int getDispRotationEnabled() {
        return dispRotationEnabled;
    }
}
