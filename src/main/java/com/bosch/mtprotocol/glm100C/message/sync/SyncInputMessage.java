/*
 * Decodes a 36-byte state report with a little-endian ByteBuffer whose fields are read in
 * sequence, so the order of the assignments is the byte layout. Single bytes are unsigned except
 * temperature, and 16-bit values are unsigned. The timestamp and the floats keep their raw signed
 * form.
 */
package com.bosch.mtprotocol.glm100C.message.sync;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * State and last measurement of a GLM. Payload (36 bytes, multi-byte values LSB first): mode,
 * calcIndicator, distReference, angleReference, configUnits, laserOn, soc (1 byte each),
 * temperature (signed byte), errors, measListIndex (2 bytes each), timestamp (4 bytes), result,
 * distance1, distance2, distance3, angle (float each).
 */
public class SyncInputMessage {

    private final int mode;
    private final int calcIndicator;
    private final int distReference;
    private final int angleReference;
    private final int configUnits;
    private final int laserOn;
    private final int soc;
    private final int temperature;
    private final int errors;
    private final int measListIndex;
    private final int timestamp;
    private final float result;
    private final float distance1;
    private final float distance2;
    private final float distance3;
    private final float angle;

    public SyncInputMessage(byte[] payload) {
        // Needs 36 bytes: a shorter payload throws BufferUnderflowException, and extra bytes are
        // ignored.
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        mode = buffer.get() & 0xFF;
        calcIndicator = buffer.get() & 0xFF;
        distReference = buffer.get() & 0xFF;
        angleReference = buffer.get() & 0xFF;
        configUnits = buffer.get() & 0xFF;
        laserOn = buffer.get() & 0xFF;
        soc = buffer.get() & 0xFF;
        // With no mask the sign is kept: byte 0xF6 gives -10.
        temperature = buffer.get();
        // Bytes 8-9 come LSB first, so 0x34 0x12 reads as 0x1234.
        errors = buffer.getShort() & 0xFFFF;
        measListIndex = buffer.getShort() & 0xFFFF;
        // Read as a signed int from bytes 12-15, so values above 0x7FFFFFFF come out negative.
        timestamp = buffer.getInt();
        // The five floats sit at bytes 16, 20, 24, 28 and 32, so angle fills bytes 32-35.
        result = buffer.getFloat();
        distance1 = buffer.getFloat();
        distance2 = buffer.getFloat();
        distance3 = buffer.getFloat();
        angle = buffer.getFloat();
    }

    public int getMode() {
        return mode;
    }

    public int getCalcIndicator() {
        return calcIndicator;
    }

    public int getDistReference() {
        return distReference;
    }

    public int getAngleReference() {
        return angleReference;
    }

    public int getConfigUnits() {
        return configUnits;
    }

    public int getLaserOn() {
        return laserOn;
    }

    public int getSoc() {
        return soc;
    }

    /**
     * Can be negative, unlike the other single-byte values.
     */
    public int getTemperature() {
        return temperature;
    }

    public int getErrors() {
        return errors;
    }

    public int getMeasListIndex() {
        return measListIndex;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public float getResult() {
        return result;
    }

    public float getDistance1() {
        return distance1;
    }

    public float getDistance2() {
        return distance2;
    }

    public float getDistance3() {
        return distance3;
    }

    public float getAngle() {
        return angle;
    }
}
