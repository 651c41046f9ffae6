/*
 * Holds one request frame as given: mode, command byte and payload, with a null payload turned
 * into an empty array.
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;

/**
 * A request: frame mode, command and payload. Format 1 frames carry no payload.
 */
public class MtRequestFrame implements MtFrame {

    private final MtRequestFrameMode frameMode;
    private final byte command;
    private final byte[] payloadData;

    public MtRequestFrame(MtRequestFrameMode frameMode, byte command, byte[] payloadData) {
        this.frameMode = frameMode;
        this.command = command;
        this.payloadData = payloadData != null ? payloadData : new byte[0];
    }

    public MtRequestFrameMode getFrameMode() {
        return frameMode;
    }

    public byte getCommand() {
        return command;
    }

    /**
     * Returns the stored array itself, so writing into it changes this frame.
     */
    public byte[] getPayloadData() {
        return payloadData;
    }
}
