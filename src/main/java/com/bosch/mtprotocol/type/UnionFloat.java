package com.bosch.mtprotocol.type;

import com.bosch.mtprotocol.type.field.Field;

import java.util.Iterator;

/**
 * An IEEE-754 single float seen as its four bytes, LSB first like UnionUint32.
 */
public class UnionFloat implements Iterable<Field> {

    private final UnionUint32 bits = new UnionUint32();

    public float getFloat() {
        return Float.intBitsToFloat(bits.getValue());
    }

    @Override
    public Iterator<Field> iterator() {
        return bits.iterator();
    }
}
