package com.bosch.mtprotocol.glm100C.message.edc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * State or measurement of an EDC device. Payload (15 bytes): devMode, refEdge, laserOn (1 byte
 * each), result, comp1, comp2 (float each, LSB first).
 *
 * EDC modes number each step of a measurement; sync modes (as in SyncInputMessage) number the
 * measurement kind: 1 distance, 2 area, 3 volume, 4 angle, 6 min/max, 7 indirect length,
 * 8 indirect height, 9 double indirect, 10 wall area, 14 trapezoid, 22 inclination.
 */
public class EDCInputMessage {

    /** EDC mode to sync mode, indexed by the EDC mode 0..26. */
    private static final int[] EDC_TO_SYNC = {
            0, 1, 6, 2, 2, 3, 3, 3, 4, 4, 8, 7, 9, 9, 14, 14, 1, 1, 2, 2, 3, 3, 22, 0, 10, 10, 10};

    private final int devMode;
    private final int refEdge;
    private final int laserOn;
    private final float result;
    private final float comp1;
    private final float comp2;

    public EDCInputMessage(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        devMode = buffer.get() & 0xFF;
        refEdge = buffer.get() & 0xFF;
        laserOn = buffer.get() & 0xFF;
        result = buffer.getFloat();
        comp1 = buffer.getFloat();
        comp2 = buffer.getFloat();
    }

    public int getDevMode() {
        return devMode;
    }

    public int getRefEdge() {
        return refEdge;
    }

    public int getLaserOn() {
        return laserOn;
    }

    public float getResult() {
        return result;
    }

    public float getComp1() {
        return comp1;
    }

    public float getComp2() {
        return comp2;
    }

    /**
     * The measurement kind of an EDC mode; modes that are no measurement give 0.
     */
    public static int turnEDCModeToSyncMode(int edcMode) {
        if (edcMode < 0 || edcMode >= EDC_TO_SYNC.length) {
            return 0;
        }
        return EDC_TO_SYNC[edcMode];
    }

    /**
     * The EDC mode that starts a measurement of the given kind; unknown kinds give 0.
     */
    public static int turnSyncModeToEDCMode(int syncMode) {
        if (syncMode <= 0) {
            return 0;
        }
        for (int edcMode = 1; edcMode < EDC_TO_SYNC.length; edcMode++) {
            if (EDC_TO_SYNC[edcMode] == syncMode) {
                return edcMode;
            }
        }
        return 0;
    }

    /**
     * A device that sends an integer in a float field sends its bits unchanged; this reads them
     * back as the integer.
     */
    public static int mtCastFromFloatToInt(float value) {
        return Float.floatToRawIntBits(value);
    }
}
