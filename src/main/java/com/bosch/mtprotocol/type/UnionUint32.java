package com.bosch.mtprotocol.type;

import com.bosch.mtprotocol.type.field.Field;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A 32-bit value seen as its four bytes. Iteration goes LSB first, the order of the bytes on the
 * wire, so a reader fills the fields in the order it pops them.
 */
public class UnionUint32 implements Iterable<Field> {

    private final Field[] fields = {new Field(), new Field(), new Field(), new Field()};

    public int getValue() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= fields[i].getValue() << (8 * i);
        }
        return value;
    }

    @Override
    public Iterator<Field> iterator() {
        return Arrays.asList(fields).iterator();
    }
}
