package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrameMode;
import com.bosch.mtprotocol.glm100C.message.OutputMessage;

/**
 * Sets the measurement mode and references of a GLM and switches its sync on or off
 * (syncControl 1: the device sends each measurement as a SyncInputMessage). Payload, one byte
 * each: mode, switchMode, syncControl, distReference, angleReference. The device answers with
 * its state as a SyncInputMessage in a short frame.
 */
public class SyncOutputMessage implements OutputMessage {

    private int mode;
    private int switchMode;
    private int syncControl;
    private int distReference;
    private int angleReference;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSwitchMode(int switchMode) {
        this.switchMode = switchMode;
    }

    public void setSyncControl(int syncControl) {
        this.syncControl = syncControl;
    }

    public void setDistReference(int distReference) {
        this.distReference = distReference;
    }

    public void setAngleReference(int angleReference) {
        this.angleReference = angleReference;
    }

    @Override
    public MtRequestFrame toFrame() {
        byte[] payload = {(byte) mode, (byte) switchMode, (byte) syncControl, (byte) distReference, (byte) angleReference};
        return new MtRequestFrame(new MtRequestFrameMode(MtFrameConstants.FRAME_FORMAT_SHORT, MtFrameConstants.FRAME_FORMAT_SHORT),
                MtFrameConstants.CMD_SYNC_OUTPUT, payload);
    }
}
