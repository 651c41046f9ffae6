/*
 * Serializes one request or response frame into a caller-supplied byte array. write picks the
 * layout from the frame's runtime type, and each layout writes a header, an optional length and
 * payload, and then a checksum over every byte already written from index 0.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.type.UnionUint16;
import com.bosch.mtprotocol.util.Crc;

import java.nio.ByteBuffer;

/**
 * MtFrameByteWriter writes MtFrame into byte array.
 */

public class MtFrameByteWriter implements MtFrameConstants{
    private MtFrame frame;
    public MtFrameByteWriter(MtFrame frame) {
        this.frame = frame;
    }

    /**
     * Returns the final position, which is the byte count because wrap starts at index 0; a frame
     * of neither type writes nothing and returns 0. The array must hold the whole frame, or put
     * throws BufferOverflowException part-way.
     */
    public int write(byte[] buffer) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        if (frame instanceof MtRequestFrame) {
            writeRequest(byteBuffer);
        } else if (frame instanceof MtResponseFrame) {
            writeResponse(byteBuffer);
        }
        return byteBuffer.position();
    }
    /**
     * With a 3-byte payload, SHORT writes mode, command, 0x03, the payload and a CRC8 over those 5
     * bytes, so write returns 7; LONG writes mode, command, 0x03, 0x00, the payload and a CRC16,
     * returning 9; EMPTY returns 3.
     */
    private void writeRequest(ByteBuffer buffer) {
        MtRequestFrame requestFrame = (MtRequestFrame)frame;
        buffer.put(requestFrame.getFrameMode().getByte());
        buffer.put(requestFrame.getCommand());
        switch (requestFrame.getFrameMode().ui2RequestFrameFormat.getValue()) {
            case FRAME_FORMAT_SHORT:
                // 8-bit length, payload, CRC8
                buffer.put((byte)requestFrame.getPayloadData().length);
                buffer.put(requestFrame.getPayloadData());
                buffer.put(Crc.calcCrc8(getBytes(buffer)));
                break;
            case FRAME_FORMAT_EMPTY:
                // no payload, CRC8 only
                buffer.put(Crc.calcCrc8(getBytes(buffer)));
                break;
            case FRAME_FORMAT_LONG:
                // 16-bit length (LSB first), payload, CRC16
                UnionUint16 ui16Len = new UnionUint16();
                ui16Len.setValue(requestFrame.getPayloadData().length);
                buffer.put(ui16Len.ui8LSB.getByte());
                buffer.put(ui16Len.ui8MSB.getByte());
                buffer.put(requestFrame.getPayloadData());
                // putShort uses the buffer's default big-endian order, so the checksum goes high
                // byte first while the length above went low byte first.
                buffer.putShort(Crc.calcCrc16(getBytes(buffer)));
                break;
        }
    }

    /**
     * Responses begin with the status byte instead of mode and command; only the LONG layout
     * carries the command, right after the status, so an EMPTY response is 2 bytes.
     */
    private void writeResponse(ByteBuffer buffer) {
        MtResponseFrame responseFrame = (MtResponseFrame)frame;
        buffer.put(responseFrame.getStatusByte().getByte());
        switch (responseFrame.getFrameFormat()) {
            case FRAME_FORMAT_SHORT:
                buffer.put((byte)responseFrame.getPayloadData().length);
                buffer.put(responseFrame.getPayloadData());
                buffer.put(Crc.calcCrc8(getBytes(buffer)));
                break;
            case FRAME_FORMAT_EMPTY:
                buffer.put(Crc.calcCrc8(getBytes(buffer)));
                break;
            case FRAME_FORMAT_LONG:
                buffer.put(responseFrame.getCommand());
                UnionUint16 ui16Len = new UnionUint16();
                ui16Len.setValue(responseFrame.getPayloadData().length);
                buffer.put(ui16Len.ui8LSB.getByte());
                buffer.put(ui16Len.ui8MSB.getByte());
                buffer.put(responseFrame.getPayloadData());
                buffer.putShort(Crc.calcCrc16(getBytes(buffer)));
                break;
        }
    }

    /**
     * Copies bytes 0 to position-1; get moves the position back to where it was, so the checksum
     * put next lands directly after the covered bytes.
     */
    private byte[] getBytes(ByteBuffer buffer) {
        int position = buffer.position();
        byte[] data = new byte[position];
        buffer.position(0);
        buffer.get(data, 0, position);
        return data;
    }
}
