package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrameMode;
import com.bosch.mtprotocol.type.UnionUint16;

/**
 * A command with one 16-bit value (LSB first), e.g. the index of a history entry; as a reply it
 * carries a count or a status. The reply comes in a short frame.
 */
public class SimpleMessage implements OutputMessage {

    private final byte command;
    private final int value;

    public SimpleMessage(byte command, int value) {
        this.command = command;
        this.value = value;
    }

    /**
     * Reads the value of a reply to command; an empty payload gives 0.
     */
    public SimpleMessage(byte command, byte[] payload) {
        this.command = command;
        UnionUint16 ui16 = new UnionUint16();
        if (payload.length > 0) {
            ui16.ui8LSB.setValue(payload[0]);
        }
        if (payload.length > 1) {
            ui16.ui8MSB.setValue(payload[1]);
        }
        this.value = ui16.getValue();
    }

    public byte getCommand() {
        return command;
    }

    public int getValue() {
        return value;
    }

    @Override
    public MtRequestFrame toFrame() {
        UnionUint16 ui16 = new UnionUint16();
        ui16.setValue(value);
        return new MtRequestFrame(new MtRequestFrameMode(MtFrameConstants.FRAME_FORMAT_SHORT, MtFrameConstants.FRAME_FORMAT_SHORT),
                command, new byte[]{ui16.ui8LSB.getByte(), ui16.ui8MSB.getByte()});
    }
}
