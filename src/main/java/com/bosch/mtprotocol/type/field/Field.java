package com.bosch.mtprotocol.type.field;

/**
 * One unsigned byte of a protocol value. Multi-byte types (UnionUint16, UnionUint32, UnionFloat)
 * are made of these, and the frame mode uses them for its bit groups.
 */
public class Field {

    private byte value;

    public void setValue(byte value) {
        this.value = value;
    }

    public void setValue(int value) {
        this.value = (byte) value;
    }

    public byte getByte() {
        return value;
    }

    /**
     * The byte read as unsigned, 0..255.
     */
    public int getValue() {
        return value & 0xFF;
    }
}
