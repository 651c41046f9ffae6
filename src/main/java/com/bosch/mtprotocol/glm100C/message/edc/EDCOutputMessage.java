package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrameMode;
import com.bosch.mtprotocol.glm100C.message.OutputMessage;

/**
 * Remote control of an EDC device. devMode 0 is normal operation, 60 sets the measurement mode
 * given in remoteCtrlData (EDC numbering), 62 sets the reference level given in remoteCtrlData.
 * syncControl 1 makes the device send each measurement as an EDCInputMessage. Payload, one byte
 * each: devMode, remoteCtrlData, keypadBypass, syncControl. The device answers with its state as
 * an EDCInputMessage in a short frame.
 */
public class EDCOutputMessage implements OutputMessage {

    private int devMode;
    private int remoteCtrlData;
    private int keypadBypass;
    private int syncControl;

    public void setDevMode(int devMode) {
        this.devMode = devMode;
    }

    public void setRemoteCtrlData(int remoteCtrlData) {
        this.remoteCtrlData = remoteCtrlData;
    }

    public void setKeypadBypass(int keypadBypass) {
        this.keypadBypass = keypadBypass;
    }

    public void setSyncControl(int syncControl) {
        this.syncControl = syncControl;
    }

    @Override
    public MtRequestFrame toFrame() {
        byte[] payload = {(byte) devMode, (byte) remoteCtrlData, (byte) keypadBypass, (byte) syncControl};
        return new MtRequestFrame(new MtRequestFrameMode(MtFrameConstants.FRAME_FORMAT_SHORT, MtFrameConstants.FRAME_FORMAT_SHORT),
                MtFrameConstants.CMD_EDC_OUTPUT, payload);
    }
}
