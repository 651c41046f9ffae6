package com.bosch.mtprotocol.type;

import com.bosch.mtprotocol.type.field.Field;

/**
 * An unsigned 16-bit value seen as its two bytes. On the wire the LSB comes first.
 */
public class UnionUint16 {

    public final Field ui8LSB = new Field();
    public final Field ui8MSB = new Field();

    public void setValue(int value) {
        ui8LSB.setValue(value & 0xFF);
        ui8MSB.setValue((value >> 8) & 0xFF);
    }

    public int getValue() {
        return (ui8MSB.getValue() << 8) | ui8LSB.getValue();
    }
}
