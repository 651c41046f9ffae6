package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrameMode;
import com.bosch.mtprotocol.glm100C.message.OutputMessage;

/**
 * Presses a button of an EDC device remotely (0 = the measure button). Payload: the button
 * number. The device answers with an empty frame; the measurement follows as an EDCInputMessage.
 */
public class EDCDoRemoteTriggerButtonMessage implements OutputMessage {

    private int buttonNumber;

    public void setButtonNumber(int buttonNumber) {
        this.buttonNumber = buttonNumber;
    }

    @Override
    public MtRequestFrame toFrame() {
        return new MtRequestFrame(new MtRequestFrameMode(MtFrameConstants.FRAME_FORMAT_SHORT, MtFrameConstants.FRAME_FORMAT_EMPTY),
                MtFrameConstants.CMD_EDC_REMOTE_TRIGGER, new byte[]{(byte) buttonNumber});
    }
}
