package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.type.field.Field;

/**
 * The first byte of a request: bits 2-3 hold the format of the request itself, bits 0-1 the
 * format the response must have. The other bits are 0.
 */
public class MtRequestFrameMode {

    public final Field ui2RequestFrameFormat = new Field();
    public final Field ui2ResponseFrameFormat = new Field();

    public MtRequestFrameMode(int requestFrameFormat, int responseFrameFormat) {
        ui2RequestFrameFormat.setValue(requestFrameFormat & 0x03);
        ui2ResponseFrameFormat.setValue(responseFrameFormat & 0x03);
    }

    public MtRequestFrameMode(byte modeByte) {
        this((modeByte >> 2) & 0x03, modeByte & 0x03);
    }

    public byte getByte() {
        return (byte) ((ui2RequestFrameFormat.getValue() << 2) | ui2ResponseFrameFormat.getValue());
    }
}
