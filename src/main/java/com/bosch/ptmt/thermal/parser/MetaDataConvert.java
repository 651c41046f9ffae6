/*
 * Byte cursor over a fixed-size ByteBuffer. Callers push every byte with pushUint8ToData, call
 * reset to rewind to position 0, then pop fields in order, and each pop advances the shared
 * position. Pushing past the allocated size throws BufferOverflowException, and popping past it
 * throws BufferUnderflowException.
 */
package com.bosch.ptmt.thermal.parser;

import com.bosch.mtprotocol.type.UnionFloat;
import com.bosch.mtprotocol.type.UnionUint32;
import com.bosch.mtprotocol.type.field.Field;
import com.bosch.mtprotocol.util.CastUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MetaDataConvert {
    private ByteBuffer payloadData;

    public MetaDataConvert(int size) {
        payloadData = ByteBuffer.allocate(size);
    }

    public void pushUint8ToData(byte ui8Data) {
        payloadData.put(ui8Data);
    }

    public void reset() {
        ((Buffer) payloadData).position(0);
    }

    public byte popUint8FromPayloadData() {
        return payloadData.get();
    }

    public float popFloatFromPayloadData() {
        UnionFloat fl = new UnionFloat();

        for (Field field : fl) {
            field.setValue(payloadData.get());
        }

        return fl.getFloat();
    }

    public int popUint32FromPayloadData() {

        UnionUint32 ui32 = new UnionUint32();

        for (Field field : ui32) {
            field.setValue(payloadData.get());
        }

        return ui32.getValue();
    }

    /**
     * Reads the low byte first, then the high byte (little-endian). Example: 0x34 then 0x12 gives
     * 0x1234 = 4660.
     */
    public int popUint16FromPayloadData() {

        int i16 = 0;
        byte i16Low = payloadData.get();
        byte i16High = payloadData.get();
        i16 = CastUtil.uByteToInt(i16High) << 8;
        i16 = i16 | CastUtil.uByteToInt(i16Low);
        return i16;
    }

}
