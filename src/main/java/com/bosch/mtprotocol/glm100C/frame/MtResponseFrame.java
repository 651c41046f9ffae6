package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.type.field.Field;

/**
 * A response: status byte, payload and the command it answers. Only format 2 carries the command
 * on the wire; for formats 0 and 1 it is the command of the request.
 */
public class MtResponseFrame implements MtFrame {

    private final Field statusByte = new Field();
    private final int frameFormat;
    private final byte command;
    private final byte[] payloadData;

    public MtResponseFrame(int status, int frameFormat, byte command, byte[] payloadData) {
        statusByte.setValue(status);
        this.frameFormat = frameFormat;
        this.command = command;
        this.payloadData = payloadData != null ? payloadData : new byte[0];
    }

    public Field getStatusByte() {
        return statusByte;
    }

    public int getFrameFormat() {
        return frameFormat;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getPayloadData() {
        return payloadData;
    }
}
