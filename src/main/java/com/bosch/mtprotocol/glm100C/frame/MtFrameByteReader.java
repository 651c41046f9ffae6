package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.util.CastUtil;
import com.bosch.mtprotocol.util.Crc;

import java.io.ByteArrayOutputStream;
import java.io.StreamCorruptedException;
import java.util.Arrays;

/**
 * MtFrameByteReader reads back one frame that MtFrameByteWriter wrote, byte by byte as it
 * arrives. A request names its own format in its mode byte; a response has the format that its
 * request asked for, so it is read with that request.
 */
public class MtFrameByteReader implements MtFrameConstants {

    private final MtRequestFrame request;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int format = -1;

    /**
     * A reader for a request frame.
     */
    public MtFrameByteReader() {
        this(null);
    }

    /**
     * A reader for the response to request.
     */
    public MtFrameByteReader(MtRequestFrame request) {
        this.request = request;
        if (request != null) {
            format = request.getFrameMode().ui2ResponseFrameFormat.getValue();
        }
    }

    /**
     * Takes the next byte. Returns the frame that this byte completes, or null while more bytes
     * are needed. A wrong checksum or an unknown frame format throws StreamCorruptedException and
     * the reader starts over with the next byte.
     */
    public MtFrame read(byte b) throws StreamCorruptedException {
        bytes.write(b);
        byte[] data = bytes.toByteArray();
        if (request == null && data.length == 1) {
            format = new MtRequestFrameMode(b).ui2RequestFrameFormat.getValue();
        }
        if (format > FRAME_FORMAT_LONG) {
            reset();
            throw new StreamCorruptedException("Unknown frame format");
        }
        int header = headerLength();
        if (data.length < header) {
            return null;
        }
        int payloadLength = 0;
        if (format == FRAME_FORMAT_SHORT) {
            payloadLength = CastUtil.uByteToInt(data[header - 1]);
        } else if (format == FRAME_FORMAT_LONG) {
            payloadLength = CastUtil.uByteToInt(data[header - 2]) | (CastUtil.uByteToInt(data[header - 1]) << 8);
        }
        int crcLength = format == FRAME_FORMAT_LONG ? 2 : 1;
        if (data.length < header + payloadLength + crcLength) {
            return null;
        }
        reset();
        byte[] covered = Arrays.copyOf(data, header + payloadLength);
        boolean crcOk;
        if (crcLength == 1) {
            crcOk = Crc.calcCrc8(covered) == data[covered.length];
        } else {
            short crc = (short) ((CastUtil.uByteToInt(data[covered.length]) << 8) | CastUtil.uByteToInt(data[covered.length + 1]));
            crcOk = Crc.calcCrc16(covered) == crc;
        }
        if (!crcOk) {
            throw new StreamCorruptedException("CRC mismatch");
        }
        byte[] payload = Arrays.copyOfRange(data, header, header + payloadLength);
        if (request == null) {
            return new MtRequestFrame(new MtRequestFrameMode(data[0]), data[1], payload);
        }
        byte command = format == FRAME_FORMAT_LONG ? data[1] : request.getCommand();
        return new MtResponseFrame(CastUtil.uByteToInt(data[0]), format, command, payload);
    }

    /**
     * Drops the bytes of a frame that has not been completed.
     */
    public void reset() {
        bytes.reset();
        if (request == null) {
            format = -1;
        }
    }

    /**
     * Bytes before the payload: mode and command (+ length) of a request, status (+ command and
     * length) of a response.
     */
    private int headerLength() {
        if (format < 0) {
            return 1;
        }
        int header = request == null ? 2 : 1;
        if (format == FRAME_FORMAT_SHORT) {
            return header + 1;
        } else if (format == FRAME_FORMAT_LONG) {
            return request == null ? header + 2 : header + 3;
        }
        return header;
    }
}
